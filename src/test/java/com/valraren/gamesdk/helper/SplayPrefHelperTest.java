/*
 * The SDK's preference store: a session written by one process is read back by the next, stored
 * encrypted, and clear() blanks it.
 */
package com.valraren.gamesdk.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import com.valraren.gamesdk.models.SplaySession;
import com.valraren.testing.GameRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplayPrefHelperTest {
    @Test
    public void sessionRoundTripsEncryptedAndClears() {
        Application app = GameRun.app();
        // GameRun.newProcess clears SplayPrefHelper's defaultInstance, so the getInstance call
        // below builds a new helper on this test's Application rather than reusing an earlier
        // test's.
        GameRun.newProcess();
        SplaySession session = new SplaySession();
        session.accessToken = "token-4711";
        session.userId = "7";
        session.userName = "ann";
        session.accountType = 1;
        SplayPrefHelper.Companion.getInstance(app).setSession(session);

        // Clearing the singleton again drops the helper that wrote the session, so the getters
        // below must read the values back from storage.
        GameRun.newProcess();
        SplayPrefHelper prefs = SplayPrefHelper.Companion.getInstance(app);
        // The four getters are joined with "|" so one assertion checks them all, with account type
        // 1 read back as "1".
        assertEquals("token-4711|7|ann|1", prefs.getAccessToken() + "|" + prefs.getUserId() + "|" + prefs.getUserName() + "|" + prefs.getAccountType());
        // The whole secured preference file is rendered as a map string, and the plain token must
        // appear in no key or value, so it is stored encoded.
        assertFalse(app.getSharedPreferences("com.valraren.gamesdk.secured", Context.MODE_PRIVATE).getAll().toString().contains("token-4711"));
        prefs.clear();
        // After clear, the token and user id read as empty strings and the account type as -1,
        // which joins to "||-1".
        assertEquals("||-1", prefs.getAccessToken() + "|" + prefs.getUserId() + "|" + prefs.getAccountType());
    }
}
