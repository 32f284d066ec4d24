/*
 * Walks SchoolListActivity's recommendation mode, started with KEY_startRecommend, through three
 * stages: no login, no scores, then the list. For each other screen the activity opens, the test
 * does that screen's work itself through UserProcessor and then delivers RESULT_OK with
 * receiveResult. The activity then reacts as it would after a real return. With SAT 2070 and TOEFL
 * 100 saved, the first gear lists 9 schools, the safe gear 7 and the match gear 10. Tapping the
 * first match row opens school 21.
 */
package com.zaldalix.xiliuji.schools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.UserProcessor;
import com.zaldalix.xiliuji.ui.activities.SchoolListActivity;
import com.zaldalix.xiliuji.ui.activities.SchoolMetaActivity;
import com.zaldalix.xiliuji.ui.activities.UserCenterActivity;
import com.zaldalix.xiliuji.ui.activities.UserProfileActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Recommendations ask for a login, then for scores, then list reach / match / safe schools from the scores. */
public class RecommendationsTest extends SchoolsTestCase {

    @Test
    public void loginThenScoresThenThreeGears() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SchoolListActivity.class);
        start.putExtra("KEY_startRecommend", true);
        SchoolListActivity a = Robolectric.buildActivity(SchoolListActivity.class, start).setup().get();
        // Signed out, so the login prompt is shown instead of a list.
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_login_content).getVisibility());

        a.findViewById(R.id.login_btn).performClick();
        ShadowActivity.IntentForResult toLogin = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(UserCenterActivity.class.getName(), toLogin.intent.getComponent().getClassName());
        login("amy");
        final boolean[] fetched = {false};
        // Loads the signed-in user's saved profile into UserInfo before the activity is told that
        // login finished, so it finds no scores and asks for them.
        UserProcessor.getInstance().fetchUserMeta(listener(fetched));
        waitFor(() -> fetched[0]);
        shadowOf(a).receiveResult(toLogin.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.no_login_content).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.no_profile_content).getVisibility());

        // the profile screen saves SAT 2070 and TOEFL 100
        a.findViewById(R.id.edit_profile_btn).performClick();
        ShadowActivity.IntentForResult toProfile = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(UserProfileActivity.class.getName(), toProfile.intent.getComponent().getClassName());
        // The scores go into the current user's in-memory meta, and updateMeta then sends them to
        // the server.
        UserInfo.Meta m = UserInfo.getCurrentUserInfo().mMeta;
        // 700 + 680 + 690 gives SAT 2070, and four TOEFL sections of 25 give 100.
        m.sat_m = 700; m.sat_r = 680; m.sat_w = 690;
        m.tf_l = 25; m.tf_r = 25; m.tf_s = 25; m.tf_w = 25;
        final boolean[] saved = {false};
        // The listener also sets the flag on failure, so the wait ends either way and a failed
        // save only shows up in the list assertions.
        UserProcessor.getInstance().updateMeta(listener(saved), null);
        waitFor(() -> saved[0]);
        shadowOf(a).receiveResult(toProfile.intent, Activity.RESULT_OK, null);

        ListView list = a.findViewById(R.id.school_list);
        // The gear shown first lists 9 schools; index 8 is the last of them.
        waitFor(() -> count(list) == 9);
        assertEquals(View.GONE, a.findViewById(R.id.no_profile_content).getVisibility());
        assertEquals("普林斯顿大学", row(list, 0, R.id.school_name_zh));
        assertEquals("加州理工学院", row(list, 8, R.id.school_name_zh));

        a.findViewById(R.id.safe_btn).performClick();
        waitFor(() -> count(list) == 7);
        assertEquals("伊隆大学", row(list, 0, R.id.school_name_zh));
        assertEquals("地区1", row(list, 0, R.id.school_rank));
        assertEquals("$31,291/年  |  51%全校录取率", row(list, 0, R.id.school_attrs));

        a.findViewById(R.id.match_btn).performClick();
        waitFor(() -> count(list) == 10);
        // In the match gear, the first row is school 21.
        list.performItemClick(null, 0, 0);
        Intent meta = shadowOf(a).getNextStartedActivity();
        assertEquals(SchoolMetaActivity.class.getName(), meta.getComponent().getClassName());
        assertEquals(21, meta.getIntExtra(SchoolMetaActivity.KEY_SCHOOL_ID, 0));
    }
}
