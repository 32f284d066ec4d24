/*
 * Opens school 7's overview, triggers startSchoolDetail, and builds SchoolDetailActivity from the
 * recorded intent. Its WebView first loads the detail template from assets. Only after
 * pageFinished does the activity push the school's data, including the address, as a
 * javascript:initData call. The bridge's startMapActivity must then start BingMapActivity with
 * that address.
 */
package com.zaldalix.xiliuji.schools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.BingMapActivity;
import com.zaldalix.xiliuji.ui.activities.SchoolDetailActivity;
import com.zaldalix.xiliuji.ui.activities.SchoolMetaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The introduction page, opened from the overview, shows the school's data and opens its map. */
public class SchoolIntroductionTest extends SchoolsTestCase {

    @Test
    public void introductionShowsTheSchoolAndOpensTheMap() throws Exception {
        SchoolMetaActivity overview = open(7);
        js(loaded(overview), "startSchoolDetail");
        Intent intent = shadowOf(overview).getNextStartedActivity();

        SchoolDetailActivity a = Robolectric.buildActivity(SchoolDetailActivity.class, intent).setup().get();
        WebView page = a.findViewById(R.id.school_detail_web);
        assertEquals("file:///android_asset/web/template/activity_school_detail.html", lastUrl(page));
        // The data is pushed only after the page loads, so the test reports completion to the
        // WebViewClient before checking the last URL.
        pageFinished(page);
        assertTrue(lastUrl(page).startsWith("javascript:initData({"));
        assertTrue(lastUrl(page).contains("\"address\":\"77 Massachusetts Ave, Cambridge, MA 02139\""));

        js(page, "startMapActivity", "77 Massachusetts Ave, Cambridge, MA 02139");
        Intent map = shadowOf(a).getNextStartedActivity();
        assertEquals(BingMapActivity.class.getName(), map.getComponent().getClassName());
        assertEquals("77 Massachusetts Ave, Cambridge, MA 02139", map.getStringExtra("KEY_SCHOOL_ADDRESS"));
    }
}
