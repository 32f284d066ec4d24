/*
 * Opens SchoolDetailWebActivity for the URI harvard and checks what it loads: a header WebView at
 * the school's /header URL, and pager fragments whose WebViews load the overview and undergrad
 * pages with ?a=1. fetch() reads those pages, and the promote page, straight from the test server
 * to check their content. The test then drives the header's bridge to switch to tab 2 and checks
 * that the activity reports the tab back through xlj.selectTab. Last, it shares through the title
 * bar's menu with a queued answer and expects the success toast.
 */
package com.zaldalix.xiliuji.schools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.SchoolDetailWebActivity;
import com.zaltador.helper.customview.ExViewPager;
import com.zaltador.helper.customview.SubTitleBar;
import com.tencent.tauth.Tencent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** A school's detail screen: the header strip and its three pages from the server, tabs both ways, sharing. */
public class SchoolDetailTest extends SchoolsTestCase {

    @Test
    public void headerAndPagesShowTheSchoolAndShareGoesOut() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SchoolDetailWebActivity.class);
        intent.putExtra(SchoolDetailWebActivity.KEY_SCHOOL_URI, "harvard");
        SchoolDetailWebActivity a = Robolectric.buildActivity(SchoolDetailWebActivity.class, intent).setup().get();

        WebView header = a.findViewById(R.id.school_detail_header_webview);
        String base = server.base() + "/m.schoolapp.example/harvard";
        assertEquals(base + "/header", lastUrl(header));
        assertTrue(fetch(lastUrl(header)).contains("哈佛大学"));
        ExViewPager pager = a.findViewById(R.id.school_detail_view_pager);
        // The pager's fragments are created asynchronously; this waits until the second one is
        // attached under its tag.
        waitFor(() -> page(a, pager, 1) != null);
        assertEquals(base + "?a=1", lastUrl(web(page(a, pager, 0))));
        assertEquals(base + "/undergrad?a=1", lastUrl(web(page(a, pager, 1))));
        assertTrue(fetch(base + "?a=1").contains("Massachusetts Hall"));
        assertTrue(fetch(base + "/undergrad?a=1").contains("托福最低分"));
        assertTrue(fetch(base + "/promote?a=1").contains("$45,278/年"));

        // the header's tab calls the page's bridge; swiping tells the header which tab is shown
        js(header, "changeCurrentPage", 2);
        waitFor(() -> pager.getCurrentItem() == 2);
        // After the page change, the activity reports the shown tab back to the header's script.
        assertEquals("javascript:xlj.selectTab(2)", lastUrl(header));

        // Queues an empty JSON object as the answer to the next share; the test then expects the
        // success toast.
        Tencent.answerNextShare(new JSONObject());
        ((SubTitleBar) a.findViewById(R.id.school_detail_title)).getRight_button().performClick();
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(menu.isShowing());
        menu.getContentView().findViewById(R.id.share_qq).performClick();
        waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        // Choosing the share item closes the menu.
        assertTrue(!menu.isShowing());
    }

    private static WebView web(Fragment f) {
        // Requires the fragment's root view to be a ViewGroup whose first child is the WebView.
        return (WebView) ((android.view.ViewGroup) f.getView()).getChildAt(0);
    }

    private static Fragment page(SchoolDetailWebActivity a, ExViewPager pager, int i) {
        // Builds the tag that FragmentPagerAdapter gives its fragments, android:switcher:<pager
        // id>:<position>, which is how a page is found without the adapter.
        return a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pager.getId() + ":" + i);
    }
}
