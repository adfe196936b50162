/*
 * SplaySession.deserialize: the session inside a reply's data object, with its optional fields
 * defaulted; no session when the required part is missing.
 */
package com.valraren.gamesdk.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplaySessionTest {
    @Test
    public void deserializeReadsTheDataObject() throws Exception {
        // A full success reply in which every session field sits inside the nested data object,
        // not beside status and error_code.
        SplaySession s = SplaySession.Companion.deserialize(new JSONObject("{\"status\":true,\"error_code\":0,\"data\":"
                + "{\"access_token\":\"t1\",\"refresh_token\":\"r1\",\"expire_date\":\"2030-01-01 00:00:00\","
                + "\"user_id\":\"7\",\"user_name\":\"ann\",\"email\":\"a@x.example\",\"account_type\":1}}"));
        assertEquals("t1|r1|2030-01-01 00:00:00|7|ann|a@x.example|1", s.accessToken + "|" + s.refreshToken + "|"
                + s.expireDate + "|" + s.userId + "|" + s.userName + "|" + s.email + "|" + s.accountType);
        // With only token, user id and user name given, email defaults to an empty string and
        // account type to 0, so the join is "|0".
        s = SplaySession.Companion.deserialize(new JSONObject("{\"data\":{\"access_token\":\"t1\",\"user_id\":\"7\",\"user_name\":\"ann\"}}"));
        assertEquals("|0", s.email + "|" + s.accountType);
        // Dropping user_name alone makes deserialize return null, so the user name is one of the
        // required fields.
        assertNull(SplaySession.Companion.deserialize(new JSONObject("{\"data\":{\"access_token\":\"t1\",\"user_id\":\"7\"}}")));
        // A failure reply with no data object also yields null rather than throwing.
        assertNull(SplaySession.Companion.deserialize(new JSONObject("{\"status\":false,\"error_code\":-53}")));
    }
}
