/*
 * Binds a mail to a signed-in account through the bind screen opened with type 1. A code is
 * requested, a wrong code is tried and refused, and then the code the server recorded is entered.
 * Afterwards both the server's user and the app's current UserInfo must hold the mail.
 */
package com.zaldalix.xiliuji.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zaldalix.xiliuji.R;
import com.zaldalix.xiliuji.data.model.UserInfo;
import com.zaldalix.xiliuji.ui.activities.UserBindAccountActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import xiliuji.server.Store;

/** A mail is bound with the code the server sent to it; a wrong code binds nothing. */
public class BindAccountTest extends UserTestCase {

    @Test
    public void bindEmail() {
        Store.User me = loggedIn("13500000005", "pass123");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserBindAccountActivity.class).putExtra("type", 1);
        UserBindAccountActivity a = Robolectric.buildActivity(UserBindAccountActivity.class, intent).setup().get();
        type(a, R.id.target_account, "bound@example.com");
        click(a, R.id.btn_send_code);
        waitFor(() -> a.getString(R.string.msg_send_code_success).equals(toast()));
        // Reads the code the server issued for that address.
        String code = server.store.userData.code("bound@example.com");

        // Picks a code that is sure to differ from the real one: 111111 when the real one happens
        // to be 000000, otherwise 000000.
        type(a, R.id.code, code.equals("000000") ? "111111" : "000000");
        click(a, R.id.btn_bind);
        waitFor(() -> a.getString(R.string.error_bind_invalid).equals(toast()));
        // The refused code leaves the server's user with no mail.
        assertEquals(null, me.email);

        type(a, R.id.code, code);
        click(a, R.id.btn_bind);
        // Binding finishes asynchronously; the screen closes with result code 1.
        waitFor(a::isFinishing);
        assertEquals(1, shadowOf(a).getResultCode());
        assertEquals("bound@example.com", me.email);
        assertEquals("bound@example.com", UserInfo.getCurrentUserInfo().mEmail);
    }
}
