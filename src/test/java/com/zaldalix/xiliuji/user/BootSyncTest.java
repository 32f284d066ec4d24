/*
 * Checks that the application starts BootService at launch. The service is then run by hand with
 * that same intent; it stores the signed-in user's favourite school ids in shared preferences and
 * starts the letter service for that user.
 */
package com.zaldalix.xiliuji.user;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.zaldalix.xiliuji.processor.BootService;
import com.zaldalix.xiliuji.processor.chat.ICometLetterService;
import com.zaltador.android.Configuration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import xiliuji.server.Store;

/** The application starts BootService, which keeps the user's favourite schools and starts the letter service. */
public class BootSyncTest extends UserTestCase {

    @Test
    public void bootSyncsFavourites() {
        Application app = RuntimeEnvironment.getApplication();
        // The first started service is BootService, queued before the test body runs and before
        // anyone signs in.
        Intent boot = shadowOf(app).getNextStartedService();
        assertEquals(BootService.class.getName(), boot.getComponent().getClassName());

        Store.User me = loggedIn("13200000009", "pass123");
        server.store.schools.setFavorite(me.id, 3, true);
        server.store.schools.setFavorite(me.id, 17, true);
        // Creates the service and starts it with the boot intent, with flags 0 and start id 1.
        Robolectric.buildService(BootService.class, boot).create().startCommand(0, 1);
        // Favourites 3 and 17 are stored as ids each followed by &, which gives 3&17&.
        waitFor(() -> "3&17&".equals(Configuration.sharedPreferences.getString(BootService.SP_KEY_FAVORITE_LIST, "")));
        waitFor(() -> {
            Intent next = shadowOf(app).peekNextStartedService();
            return next != null && ICometLetterService.class.getName().equals(next.getComponent().getClassName());
        });
        // The user id travels as a string extra, hence the concatenation.
        assertEquals("" + me.id, shadowOf(app).getNextStartedService().getStringExtra("userId"));
    }
}
