/*
 * Signs in through the login screen against a server account. A wrong password shows the error
 * toast, keeps the screen open and leaves the user logged out. The right password then finishes
 * the screen with result 1, copies the account's id and key into the current UserInfo, sends the
 * login broadcast and saves the user in shared preferences.
 */
package com.zaldalix.xiliuji.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.UserProcessor;
import com.zaldalix.xiliuji.ui.activities.UserCenterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import xiliuji.server.Store;

/** The login screen signs in with the right password only, and keeps the user signed in. */
public class LoginTest extends UserTestCase {

    @Test
    public void loginWithWrongThenRightPassword() {
        // addUser only creates the server account; unlike loggedIn, it leaves the app logged out.
        Store.User account = server.store.addUser("13800000001", "secret1");
        UserCenterActivity a = Robolectric.buildActivity(UserCenterActivity.class).setup().get();

        type(a, R.id.user_name_edit, "13800000001");
        type(a, R.id.user_pwd_edit, "wrong");
        click(a, R.id.user_login_btn);
        String wrong = RuntimeEnvironment.getApplication().getString(R.string.error_login_invalid_password);
        waitFor(() -> wrong.equals(toast()));
        assertFalse(UserInfo.getCurrentUserInfo().isLogin());
        assertFalse(a.isFinishing());

        type(a, R.id.user_pwd_edit, "secret1");
        click(a, R.id.user_login_btn);
        // Login finishes asynchronously, so the test waits for the screen to close.
        waitFor(a::isFinishing);
        assertEquals(1, shadowOf(a).getResultCode());
        UserInfo user = UserInfo.getCurrentUserInfo();
        assertEquals(account.id, user.xlj_uid);
        assertEquals(account.key, user.xlj_ukey);
        // The list is filled by the receiver that the base class registers before each test.
        assertTrue(broadcasts.contains(UserProcessor.ACTION_USER_LOGIN));
        // persisted: a fresh read of the saved user holds the key
        assertTrue(com.zaltador.android.Configuration.sharedPreferences
                .getString(UserInfo.PKEY_USER_INFO, "").contains(account.key));
    }
}
