/*
 * Checks that Logger skips messages below its level, formats only when given arguments, and keeps
 * just the newest hundred messages, oldest first.
 */
package com.dorvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    @Test
    public void keepsTheLatestMessagesAtOrAboveItsLevel() {
        Logger.setLevel(Logger.LoggerLevel.INFO);
        Logger.debug("below the level");
        // Without arguments the text skips String.format, so the '%' stays as written.
        Logger.info("100% kept");
        Logger.warn("%d of %s", 2, "args");
        String latest = Logger.getLatestMessages();
        assertFalse(latest.contains("below the level"));
        assertTrue(latest.endsWith("INFO 100% kept\nWARN 2 of args\n"));

        for (int i = 0; i < 150; i++) {
            Logger.error("line %d", i);
        }
        String[] lines = Logger.getLatestMessages().split("\n");
        assertEquals(100, lines.length);
        assertEquals("ERROR line 50", lines[0]);
        assertEquals("ERROR line 149", lines[99]);
    }
}
