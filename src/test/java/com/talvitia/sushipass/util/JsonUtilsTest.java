/*
 * Checks JsonUtils.jsonValidationIsOk on raw response text: an object with an error code and
 * message fails, and so does a status of "500", while a JSON array or an object of ticket and
 * reservation lists passes.
 */
package com.talvitia.sushipass.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilsTest {

    @Test
    public void responseTextIsCheckedAsTheServerSentIt() {
        assertFalse(JsonUtils.jsonValidationIsOk("{\"code\":\"E002\",\"message\":\"The server could not answer.\"}"));
        assertFalse(JsonUtils.jsonValidationIsOk("{\"status\":\"500\"}"));
        assertTrue(JsonUtils.jsonValidationIsOk("[{\"id\":\"101\"}]"));
        assertTrue(JsonUtils.jsonValidationIsOk("{\"TICKETS\":[],\"RESERVATIONS\":[]}"));
    }
}
