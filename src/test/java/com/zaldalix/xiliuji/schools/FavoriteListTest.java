/*
 * Opens SchoolListActivity's favourites view, first signed out, where a login prompt shows, and
 * then after signing in and favouriting schools 7 and 21 on the server. Both tests take the
 * activity through pause, stop, restart, start and resume to make it load again after the server
 * changes. The first test also checks the contrast of the unselected tab button and that tapping a
 * row starts SchoolMetaActivity with the school's id. The second removes the only favourite
 * through FavoriteProcessor and expects the empty view.
 */
package com.zaldalix.xiliuji.schools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.processor.FavoriteProcessor;
import com.zaldalix.xiliuji.ui.activities.SchoolListActivity;
import com.zaldalix.xiliuji.ui.activities.SchoolMetaActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import xiliuji.server.Store;

/** The favourites tab asks for a login, then lists the schools the server holds for the user. */
public class FavoriteListTest extends SchoolsTestCase {

    @Test
    public void favouritesListTheUsersSchoolsAfterLogin() {
        ActivityController<SchoolListActivity> c = Robolectric.buildActivity(SchoolListActivity.class).setup();
        SchoolListActivity a = c.get();
        a.findViewById(R.id.favorite_btn).performClick();
        // The no-login view may not exist right after the click, so the wait checks for null
        // before reading its visibility.
        waitFor(() -> a.findViewById(R.id.no_login_content) != null
                && a.findViewById(R.id.no_login_content).getVisibility() == View.VISIBLE);
        // the unselected buttons' text reads clearly on a colour apart from the selected one's
        TextView other = a.findViewById(R.id.school_list_btn);
        int bg = ((GradientDrawable) other.getBackground()).getColor().getDefaultColor();
        float text = Color.luminance(other.getCurrentTextColor()), back = Color.luminance(bg);
        // The contrast ratio of the two relative luminances, (lighter + 0.05) / (darker + 0.05),
        // must reach 4.5; for example, luminances 1.0 and 0.18 give 1.05 / 0.23 ≈ 4.57, which
        // passes.
        assertTrue((Math.max(text, back) + 0.05) / (Math.min(text, back) + 0.05) >= 4.5);
        // The selected button's background must differ from the unselected one's, so the two
        // states can be told apart.
        assertNotEquals(bg, ((GradientDrawable) a.findViewById(R.id.favorite_btn).getBackground()).getColor().getDefaultColor());

        Store.User u = login("bob");
        server.store.schools.setFavorite(u.id, 7, true);
        server.store.schools.setFavorite(u.id, 21, true);
        // Login and favourites were set after the activity started, so it is taken through a stop
        // and restart to load them.
        c.pause().stop().restart().start().resume();

        ListView list = a.findViewById(R.id.school_list);
        waitFor(() -> count(list) == 2);
        assertEquals(View.GONE, a.findViewById(R.id.no_login_content).getVisibility());
        assertEquals("麻省理工学院", row(list, 0, R.id.school_name_zh));
        assertEquals("截止日期: 1月1日", row(list, 0, R.id.school_attrs));
        assertEquals("文理1", row(list, 1, R.id.school_rank));

        // The intent carries the tapped school's numeric id under KEY_SCHOOL_ID, here 21, the
        // second favourite.
        list.performItemClick(null, 1, 1);
        Intent meta = shadowOf(a).getNextStartedActivity();
        assertEquals(SchoolMetaActivity.class.getName(), meta.getComponent().getClassName());
        assertEquals(21, meta.getIntExtra(SchoolMetaActivity.KEY_SCHOOL_ID, 0));
    }

    @Test
    public void removingTheLastFavouriteEmptiesTheList() {
        Store.User u = login("bob");
        server.store.schools.setFavorite(u.id, 7, true);
        ActivityController<SchoolListActivity> c = Robolectric.buildActivity(SchoolListActivity.class).setup();
        SchoolListActivity a = c.get();
        a.findViewById(R.id.favorite_btn).performClick();
        // Runs the work the tab click posted to the main looper before the list is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ListView list = a.findViewById(R.id.school_list);
        waitFor(() -> count(list) == 1);

        boolean[] removed = new boolean[1];
        // Only code 0 counts as success; any other code leaves removed false, so the wait does not
        // end on a failed delete.
        FavoriteProcessor.getInstance().deleteFavorite(a, 7, code -> removed[0] = code == 0);
        waitFor(() -> removed[0]);
        c.pause().stop().restart().start().resume();
        waitFor(() -> a.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(0, count(list));
    }
}
