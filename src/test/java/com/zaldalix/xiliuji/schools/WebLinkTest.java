/*
 * Follows a web link in post text, from the clickable span that EmojiConversionUtil builds to the
 * app's own web screen. Clicking the span starts CommonWebActivity from the application context.
 * That Intent is then used to build the activity, so the test can check the loaded URL, the title
 * taken from the WebChromeClient, and that back closes the screen.
 */
package com.zaldalix.xiliuji.schools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.webkit.WebView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.processor.chat.EmojiConversionUtil;
import com.zaldalix.xiliuji.ui.activities.CommonWebActivity;
import com.zaltador.helper.customview.SubTitleBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** A link in a timeline text opens in the app's web screen, titled by its page. */
public class WebLinkTest extends SchoolsTestCase {

    @Test
    public void linkInTextOpensInAppWebScreen() {
        Application app = RuntimeEnvironment.getApplication();
        String url = "http://news.schoolapp.example/apply?year=2016";
        // The URL sits between other words, so only the link part may become a clickable span, and
        // exactly one span is expected.
        SpannableString text = EmojiConversionUtil.getInstance(app).getWebLinkString(app, "申请季 " + url + " 看看");
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // A null widget is passed, and the check falls on the Intent the application records next.
        links[0].onClick(null);

        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(CommonWebActivity.class.getName(), open.getComponent().getClassName());
        // A start from the application context rather than from an activity needs
        // FLAG_ACTIVITY_NEW_TASK, so the flag is checked.
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        ActivityController<CommonWebActivity> c = Robolectric.buildActivity(CommonWebActivity.class, open).setup();
        WebView web = c.get().findViewById(R.id.common_web_webview);
        assertEquals(url, lastUrl(web));

        // This simulates the page reporting its title, which the title bar must then show.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "申请指南");
        assertEquals("申请指南", ((SubTitleBar) c.get().findViewById(R.id.common_web_title)).getTitleText());
        // Here back ends the screen, as isFinishing confirms.
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
    }
}
