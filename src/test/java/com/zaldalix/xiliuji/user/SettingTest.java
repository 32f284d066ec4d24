/*
 * Walks the settings menu while logged out. The user-settings row first opens the login screen for
 * a result, and result code 1 then opens user settings. The about row opens a page, built here
 * from its intent, that shows the version.
 */
package com.zaldalix.xiliuji.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.AboutUsActivity;
import com.zaldalix.xiliuji.ui.activities.SettingActivity;
import com.zaldalix.xiliuji.ui.activities.UserCenterActivity;
import com.zaldalix.xiliuji.ui.activities.UserSettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** The settings menu: user settings after a login, and the about page with the version. */
public class SettingTest extends UserTestCase {

    @Test
    public void settingsMenu() {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowActivity sa = shadowOf(a);

        click(a, R.id.user_setting_content);
        ShadowActivity.IntentForResult login = sa.getNextStartedActivityForResult();
        assertEquals(UserCenterActivity.class.getName(), login.intent.getComponent().getClassName());
        // Result code 1 is what the login screen returns on success; no account is signed in, so
        // only the code drives the next step.
        sa.receiveResult(login.intent, 1, null);
        assertEquals(UserSettingActivity.class.getName(), sa.getNextStartedActivity().getComponent().getClassName());

        click(a, R.id.about_us_content);
        Intent about = sa.getNextStartedActivity();
        // The about page is built from the intent the menu started, so it gets the same extras.
        AboutUsActivity page = Robolectric.buildActivity(AboutUsActivity.class, about).setup().get();
        assertEquals("版本 1.0", ((TextView) page.findViewById(R.id.about_version)).getText().toString());
    }
}
