/*
 * Drives the change-password screen twice on one signed-in account. A wrong old password leaves
 * the server's password alone, and the right one replaces it both on the server and in the current
 * UserInfo.
 */
package com.zaldalix.xiliuji.user;

import static org.junit.Assert.assertEquals;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.ui.activities.ModifyPasswordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import xiliuji.server.Store;

/** The password changes only with the right old password. */
public class ChangePasswordTest extends UserTestCase {

    @Test
    public void changePassword() {
        Store.User u = loggedIn("13700000003", "oldpass");
        ModifyPasswordActivity a = Robolectric.buildActivity(ModifyPasswordActivity.class).setup().get();
        type(a, R.id.password_input_edit, "notmine");
        type(a, R.id.new_password_input_edit, "newpass");
        type(a, R.id.renew_password_input_edit, "newpass");
        click(a, R.id.user_repasswd_btn);
        // The refusal comes back asynchronously as a toast.
        waitFor(() -> "旧密码错误".equals(toast()));
        assertEquals("oldpass", u.password);

        // Only the old password is retyped; both new-password fields still hold newpass from the
        // first attempt.
        type(a, R.id.password_input_edit, "oldpass");
        click(a, R.id.user_repasswd_btn);
        waitFor(() -> "密码重置成功，下次请使用新密码登录".equals(toast()));
        assertEquals("newpass", u.password);
        assertEquals("newpass", UserInfo.getCurrentUserInfo().mPassword);
    }
}
