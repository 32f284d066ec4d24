/*
 * Opens SchoolMetaActivity for school 2. It checks that the activity loads its template and, once
 * the page finishes, pushes the school's JSON and a favourite flag through initData and hides the
 * loading view. Bridge calls then start the detail, undergrad and graduate screens; the detail
 * intent carries the id and the school's detail text. A second test opens id 0, which shows the
 * empty view, and id 999, which ends in the error view.
 */
package com.zaldalix.xiliuji.schools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.GraduateActivity;
import com.zaldalix.xiliuji.ui.activities.SchoolDetailActivity;
import com.zaldalix.xiliuji.ui.activities.SchoolMetaActivity;
import com.zaldalix.xiliuji.ui.activities.UnderGradActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The school overview page gets the school's data from the server and opens the school's other pages. */
public class SchoolOverviewTest extends SchoolsTestCase {

    @Test
    public void overviewShowsTheSchoolAndOpensItsPages() throws Exception {
        SchoolMetaActivity a = open(2);
        WebView page = a.findViewById(R.id.school_meta_web);
        assertEquals("file:///android_asset/web/template/activity_school_meta.html", lastUrl(page));
        loaded(a);
        assertTrue(lastUrl(page), lastUrl(page).contains("\"zh\":\"哈佛大学\""));
        // The last initData argument is the favourite flag as a quoted string, and it is 'false'
        // while signed out.
        assertTrue(lastUrl(page).endsWith(", 'false')"));
        assertEquals(View.GONE, a.findViewById(R.id.list_loading_content).getVisibility());

        js(page, "startSchoolDetail");
        Intent detail = shadowOf(a).getNextStartedActivity();
        assertEquals(SchoolDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the id as an int under KEY_SCHOOL_URI and the school data as
        // a string under KEY_SCHOOL_DETAIL.
        assertEquals(2, detail.getIntExtra("KEY_SCHOOL_URI", 0));
        assertTrue(detail.getStringExtra("KEY_SCHOOL_DETAIL").contains("Massachusetts Hall"));
        js(page, "startUnderGradInfo");
        assertEquals(UnderGradActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        js(page, "startGraduateInfo");
        assertEquals(GraduateActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noSchoolShowsEmptyAndUnknownSchoolShowsError() {
        SchoolMetaActivity none = open(0);
        // For id 0 the empty view shows at once and the web page is hidden.
        assertEquals(View.VISIBLE, none.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, none.findViewById(R.id.school_meta_web).getVisibility());

        SchoolMetaActivity unknown = open(999);
        // For an unknown id the error view shows only after the page finishes and the data request
        // fails, so both steps must come before the wait.
        pageFinished(unknown.findViewById(R.id.school_meta_web));
        waitFor(() -> unknown.findViewById(R.id.list_error_content).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, unknown.findViewById(R.id.school_meta_web).getVisibility());
    }
}
