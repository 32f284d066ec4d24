/*
 * Drives the background profile screen against the test server: it seeds the account's school and
 * SAT parts, waits for the profile to load, then edits the GPA in the modify screen. That screen
 * is built by hand from the intent the profile started, and its result is passed back with
 * receiveResult. Confirming then starts the school list in recommend mode. The last checks read
 * the server's meta, so the save must have reached the server by the time the list is started.
 */
package com.zaldalix.xiliuji.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.processor.UserProcessor;
import com.zaldalix.xiliuji.ui.activities.ModifyProfileActivity;
import com.zaldalix.xiliuji.ui.activities.SchoolListActivity;
import com.zaldalix.xiliuji.ui.activities.UserProfileActivity;
import com.zaltador.helper.customview.SubTitleBar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import xiliuji.server.Store;

/** The background profile loads from the server, a score is edited, saved, and the recommendations open. */
public class BackgroundProfileTest extends UserTestCase {

    /**
     * Reads a label's current text; the view must be a TextView or the cast throws.
     */
    private static String text(UserProfileActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void editGpaSaveAndRecommend() throws Exception {
        Store.User me = loggedIn("13300000008", "pass123");
        // Seeds the server-side meta before the screen opens, because the profile reads it when it
        // loads; 700 + 650 + 640 gives the 1990 total the SAT label shows.
        me.meta.put("hs", "北京四中").put("sat_m", 700).put("sat_r", 650).put("sat_w", 640);
        UserProfileActivity a = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
        // Loading is asynchronous; the checks below hold only once the loading view is gone.
        waitFor(() -> a.findViewById(R.id.loading_content).getVisibility() == View.GONE);
        assertEquals("北京四中", text(a, R.id.high_school_label));
        assertEquals("1990", text(a, R.id.sat_label));
        // No GPA was seeded, so the label shows the not-filled text.
        assertEquals("未填写", text(a, R.id.gpa_label));

        click(a, R.id.condition_gpa);
        ShadowActivity sa = shadowOf(a);
        Intent edit = sa.getNextStartedActivity();
        ModifyProfileActivity m = Robolectric.buildActivity(ModifyProfileActivity.class, edit).setup().get();
        assertEquals(View.VISIBLE, m.findViewById(R.id.gpa_content).getVisibility());
        // 4.5 is above the limit of 4, so saving is refused with a toast and the screen stays open
        // for a second try.
        type(m, R.id.gpa_edit, "4.5");
        ((SubTitleBar) m.findViewById(R.id.user_profile_title)).getRight_button().performClick();
        assertEquals("GPA最高为4", toast());
        type(m, R.id.gpa_edit, "3.8");
        ((SubTitleBar) m.findViewById(R.id.user_profile_title)).getRight_button().performClick();
        assertTrue(m.isFinishing());
        // Only the editor's result code is handed back, with null data, so the profile must get
        // the new GPA from somewhere other than the result intent.
        sa.receiveResult(edit, shadowOf(m).getResultCode(), null);
        assertEquals("3.8", text(a, R.id.gpa_label));

        click(a, R.id.profile_confirm_btn);
        // The list is started asynchronously after confirming, so the test waits for it before
        // reading the intent.
        waitFor(() -> sa.peekNextStartedActivity() != null);
        Intent next = sa.getNextStartedActivity();
        assertEquals(SchoolListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("KEY_startRecommend", false));
        // The saved meta still holds the seeded school and SAT parts beside the new GPA, so the
        // save does not drop them.
        assertEquals(3.8, me.meta.getDouble("hs_gpa"), 0.001);
        assertEquals("北京四中", me.meta.getString("hs"));
        assertEquals(700, me.meta.getInt("sat_m"));
        assertNotNull(UserProcessor.getInstance().getUserMetaObject());
    }
}
