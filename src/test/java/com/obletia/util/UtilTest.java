/*
 * Checks three helpers on Robolectric: Clock's format and parseTime round trip, JsonUtils.parse
 * falling back to an empty object, and MessageFactory.copy giving a Message that owns its data
 * Bundle.
 */
package com.obletia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilTest {
    @Test
    public void formatAndParseTimeRoundTrip() {
        long time = 1717171717123L;
        // The value has millisecond digits (123), so an equal result shows that format keeps the
        // milliseconds.
        assertEquals(time, Clock.parseTime(Clock.format(time)));
        // Empty text, and a time of day with no date, both parse to 0 rather than throwing.
        assertEquals(0L, Clock.parseTime(""));
        assertEquals(0L, Clock.parseTime("12:00"));
    }

    @Test
    public void parseGivesAnEmptyObjectForBadInput() {
        for (String bad : new String[]{null, "", "{\"a\":", "[1,2]", "text"}) {
            // null, truncated JSON, a top-level array and plain text all give an object with no
            // keys.
            assertEquals(0, JsonUtils.parse(bad).length());
        }
        assertEquals(0, JsonUtils.parse(JsonUtils.DEFAULT_JSON).length());
        assertEquals(3, JsonUtils.parse("{\"a\":3}").optInt("a"));
    }

    @Test
    public void copyKeepsReplyToAndOwnsItsData() {
        Messenger client = new Messenger(new Handler(Looper.getMainLooper()));
        Message message = MessageFactory.create(3);
        message.replyTo = client;
        message.getData().putString("user_data", "x");
        Message copy = MessageFactory.copy(message);
        assertEquals(3, copy.what);
        assertSame(client, copy.replyTo);
        assertEquals("x", copy.getData().getString("user_data"));
        // The two Bundles are distinct, so the next write goes into the copy only and the original
        // still reads x.
        assertNotSame(message.getData(), copy.getData());
        copy.getData().putString("user_data", "y");
        assertEquals("x", message.getData().getString("user_data"));
    }
}
