/*
 * Checks the undergraduate admissions page that is reached from a school's overview screen. A user
 * is logged in so that the favourite buttons reach the test server. The Intent the overview starts
 * is given to UnderGradActivity, whose page receives its data through an initData JavaScript call
 * and answers favourite toggles with setFavorite.
 */
package com.zaldalix.xiliuji.schools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.SchoolMetaActivity;
import com.zaldalix.xiliuji.ui.activities.UnderGradActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Arrays;

import xiliuji.server.Store;

/** The undergraduate page shows the school's admission data and its favourite button works. */
public class UnderGradPageTest extends SchoolsTestCase {

    @Test
    public void undergradPageShowsAdmissionsAndAddsFavourite() throws Exception {
        // The returned user's id is what the favourites list is checked against below.
        Store.User u = login("dan");
        // The 5 here must match the id expected in the favourites list.
        SchoolMetaActivity overview = open(5);
        js(loaded(overview), "startUnderGradInfo");

        UnderGradActivity a = Robolectric.buildActivity(UnderGradActivity.class,
                shadowOf(overview).getNextStartedActivity()).setup().get();
        WebView page = a.findViewById(R.id.school_undergrad_web);
        assertEquals("file:///android_asset/web/template/activity_under_grad.html", lastUrl(page));
        pageFinished(page);
        assertTrue(lastUrl(page).startsWith("javascript:initData({"));
        // A TOEFL value of 100 in the JSON shows that the school's admission data reached the
        // page.
        assertTrue(lastUrl(page).contains("\"toefl\":100"));

        js(page, "addFavorite");
        // The favourite state arrives asynchronously, passed to the page as the string 'true' or
        // 'false'.
        waitFor(() -> "javascript:setFavorite('true')".equals(lastUrl(page)));
        assertEquals(Arrays.asList(5), server.store.schools.favorites(u.id));
        // The loading overlay must be hidden once the favourite request has completed.
        assertEquals(View.GONE, a.findViewById(R.id.list_loading_content).getVisibility());
        js(page, "deleteFavorite");
        waitFor(() -> "javascript:setFavorite('false')".equals(lastUrl(page)));
    }
}
