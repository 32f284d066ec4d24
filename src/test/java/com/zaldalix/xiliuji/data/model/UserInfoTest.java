/*
 * Checks that the current user's uid, key and nickname survive a round trip through shared
 * preferences: persist stores them, the in-memory copy is then blanked, and loadFromJson rebuilds
 * it from the string stored under PKEY_USER_INFO.
 */
package com.zaldalix.xiliuji.data.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zaldalix.xiliuji.MegaApplication;
import com.zaltador.android.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserInfoTest {

    @Test
    public void currentUserIsKeptInPreferencesAcrossAReload() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MegaApplication);
        UserInfo user = UserInfo.getCurrentUserInfo();
        user.xlj_uid = 42;
        user.xlj_ukey = "key-42";
        user.mNickName = "小明";
        user.persist();

        // Blanking uid, key and nickname makes isLogin false, so the true after reloading can only
        // come from the stored copy.
        user.xlj_uid = 0;
        user.xlj_ukey = null;
        user.mNickName = "";
        assertFalse(user.isLogin());
        user.loadFromJson(Configuration.sharedPreferences.getString(UserInfo.PKEY_USER_INFO, ""));

        assertTrue(user.isLogin());
        assertEquals(42, user.xlj_uid);
        assertEquals("小明", user.mNickName);
        user.remove();
    }
}
