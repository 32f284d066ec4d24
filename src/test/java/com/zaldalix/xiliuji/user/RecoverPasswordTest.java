/*
 * Recovers a password through the forget-password screen. A code is sent to the mobile number on
 * the server account, the code the server recorded is typed in with a new password, and the
 * server's password changes.
 */
package com.zaldalix.xiliuji.user;

import static org.junit.Assert.assertEquals;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.ui.activities.ForgetPasswordActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import xiliuji.server.Store;

/** A code sent to the account's mobile lets the user set a new password. */
public class RecoverPasswordTest extends UserTestCase {

    @Test
    public void recoverWithMobileCode() {
        Store.User u = server.store.addUser("13900000002", "oldpass");
        // Gives the account a mobile number that matches the one typed below.
        u.mobile = "13900000002";
        ForgetPasswordActivity a = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(a, R.id.mail_phone_input_edit, "13900000002");
        click(a, R.id.code_send_btn);
        waitFor(() -> a.getString(R.string.msg_send_code_success).equals(toast()));

        // The code is read straight from the server's record for that number.
        type(a, R.id.code_input_edit, server.store.userData.code("13900000002"));
        type(a, R.id.password_input_edit, "newpass");
        click(a, R.id.user_recover_btn);
        waitFor(() -> "密码重置成功，请使用新密码登录".equals(toast()));
        assertEquals("newpass", u.password);
    }
}
