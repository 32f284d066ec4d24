/*
 * Starts BingMapActivity with an address that contains &, < and >, then checks what the activity
 * puts into its WebView. The page is loaded with loadDataWithBaseURL from the asset template
 * folder, and the address must appear HTML-escaped inside the address paragraph.
 */
package com.zaldalix.xiliuji.schools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.BingMapActivity;
import com.zaltador.helper.customview.SubTitleBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The campus map page shows the school's address, escaped, in its template. */
public class CampusMapTest extends SchoolsTestCase {

    @Test
    public void mapPageShowsTheAddress() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BingMapActivity.class);
        // Unescaped, the ampersand and angle brackets would be read as markup, so they are what
        // the escaping check relies on.
        intent.putExtra("KEY_SCHOOL_ADDRESS", "1 College St & <Main> Ave, Boston, MA");
        BingMapActivity a = Robolectric.buildActivity(BingMapActivity.class, intent).setup().get();
        assertEquals("校园位置", ((SubTitleBar) a.findViewById(R.id.bing_map_title)).getTitleText());
        ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) a.findViewById(R.id.bing_map_webview)).getLastLoadDataWithBaseURL();
        // With this base URL, the template's relative asset paths resolve inside the app's assets.
        assertEquals("file:///android_asset/web/template/", page.baseUrl);
        assertTrue(page.data.contains("<p id=\"address\">1 College St &amp; &lt;Main&gt; Ave, Boston, MA</p>"));
    }
}
