/*
 * Calls the overview page's script bridge the way the page script would, then checks both the
 * server's favourites and the call the activity makes back into the page. A signed-in user adds
 * and then removes school 3, and the page receives setFavorite with 'true' and then 'false'. When
 * signed out, adding only shows a toast.
 */
package com.zaldalix.xiliuji.schools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.zaldalix.xiliuji.ui.activities.SchoolMetaActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import xiliuji.server.Store;

/** The overview page's favourite button adds and removes the school on the server and tells the page. */
public class FavoriteAddRemoveTest extends SchoolsTestCase {

    @Test
    public void addThenRemoveFavourite() throws Exception {
        Store.User u = login("cat");
        SchoolMetaActivity a = open(3);
        WebView page = loaded(a);

        js(page, "addFavorite");
        waitFor(() -> "javascript:setFavorite('true')".equals(lastUrl(page)));
        // By the time the page is told, the server's store already holds school 3 for this user.
        assertEquals(Arrays.asList(3), server.store.schools.favorites(u.id));

        js(page, "deleteFavorite");
        waitFor(() -> "javascript:setFavorite('false')".equals(lastUrl(page)));
        assertEquals(Collections.emptyList(), server.store.schools.favorites(u.id));
    }

    @Test
    public void signedOutCannotAddFavourite() throws Exception {
        SchoolMetaActivity a = open(3);
        WebView page = loaded(a);
        js(page, "addFavorite");
        assertEquals("请您先登录，才能收藏", ShadowToast.getTextOfLatestToast());
        // No setFavorite call was made: the last URL is still the initData call that loaded()
        // waited for.
        assertTrue(lastUrl(page).startsWith("javascript:initData("));
    }
}
