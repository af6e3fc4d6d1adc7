/*
 * Checks that the log header, status lines and data lines of the formatter always have the same
 * number of columns, in both the short and the detailed layout, and how missing signal values are
 * written.
 */
package com.beltarex.gsmlib.logging;

import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogFormatterTest {

    private static int columns(String line) {
        // The limit of -1 keeps trailing empty fields, so "a;b;" counts 3 columns.
        return line.split(";", -1).length;
    }

    @Test
    public void statusAndDataLinesHaveTheHeadersColumns() {
        for (boolean detailed : new boolean[]{false, true}) {
            int header = columns(LogFormatter.formatHeader(detailed, ";"));
            // The detailed layout adds three columns: 8 against 5.
            assertEquals(detailed ? 8 : 5, header);
            assertEquals(header, columns(LogFormatter.formatStatusLine(0, -1, detailed, ";")));
            assertEquals(header, columns(LogFormatter.formatCsvLine(0, "Op", 7, 1234,
                    TelephonyManager.NETWORK_TYPE_LTE, -70, -95, "here", detailed, false, ";")));
        }
    }

    @Test
    public void missingSignalsAreDashes() {
        String line = LogFormatter.formatCsvLine(0, "Op", 7, 1234, TelephonyManager.NETWORK_TYPE_LTE,
                0, Integer.MAX_VALUE, null, false, false, ",");
        // With LTE, an RSSI of 0 and an RSRP of Integer.MAX_VALUE both print as "-", and the line
        // ends in CRLF.
        assertTrue(line, line.endsWith(",-,-\r\n"));
        String gsm = LogFormatter.formatCsvLine(0, "Op", 7, 1234, TelephonyManager.NETWORK_TYPE_GPRS,
                -80, -90, null, false, false, ",");
        // For GPRS the RSSI prints and the RSRP field stays empty, even though -90 was passed.
        assertTrue(gsm, gsm.endsWith(",-80,\r\n"));
    }
}
