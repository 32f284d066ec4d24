/*
 * Registers a new account by mail. The mail option is picked and a code is requested. A wrong code
 * is refused and no account is created. The server's real code then creates the account with the
 * typed nickname, mail and password and signs it in, finishing with result 1 and the login
 * broadcast.
 */
package com.zaldalix.xiliuji.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.processor.UserProcessor;
import com.zaldalix.xiliuji.ui.activities.RegitsterActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import xiliuji.server.Store;

/** Registering with a mail and the code the server sent to it creates the account and signs in. */
public class RegisterTest extends UserTestCase {

    @Test
    public void registerWithEmailCode() {
        RegitsterActivity a = Robolectric.buildActivity(RegitsterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RegitsterActivity.class)).setup().get();
        // Switches the form to mail before the address is typed.
        click(a, R.id.register_email);
        type(a, R.id.mail_phone_input_edit, "new.user@example.com");
        click(a, R.id.code_send_btn);
        String sent = a.getString(R.string.msg_send_code_success);
        waitFor(() -> sent.equals(toast()));
        String code = server.store.userData.code("new.user@example.com");

        // Chooses a code that is sure to differ from the real one: 111111 if the real one is
        // 000000, otherwise 000000.
        type(a, R.id.code_input_edit, "000000".equals(code) ? "111111" : "000000");
        type(a, R.id.password_input_edit, "pass123");
        type(a, R.id.name_input_edit, "小明");
        click(a, R.id.user_register_btn);
        String wrongCode = a.getString(R.string.error_reg_code_error);
        waitFor(() -> wrongCode.equals(toast()));
        // The mail is the new account's name, and a refused code leaves no account under it.
        assertNull(server.store.userByName("new.user@example.com"));

        // Only the code is retyped; the password and nickname fields keep their values.
        type(a, R.id.code_input_edit, code);
        click(a, R.id.user_register_btn);
        waitFor(a::isFinishing);
        assertEquals(1, shadowOf(a).getResultCode());
        Store.User made = server.store.userByName("new.user@example.com");
        assertNotNull(made);
        assertEquals("小明", made.nickName);
        assertEquals("new.user@example.com", made.email);
        assertEquals("pass123", made.password);
        // The new account becomes the app's current user.
        assertEquals(made.id, UserInfo.getCurrentUserInfo().xlj_uid);
        assertTrue(broadcasts.contains(UserProcessor.ACTION_USER_LOGIN));
    }
}
