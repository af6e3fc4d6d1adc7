/*
 * Reads cumulative mobile received and transmitted byte counts from the sysfs statistics file for
 * rmnet0, then for ppp0. When neither file yields a number, it falls back to
 * TrafficStats.getMobileRxBytes or getMobileTxBytes. readByteCounter returns -1 for a missing,
 * empty, unreadable or non-numeric file, and that -1 is what moves the read on to the next source.
 */
package com.beltarex.gsmlib.util;

import android.net.TrafficStats;
import android.text.TextUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class TrafficStatsReader {
    private static final String TAG = TrafficStatsReader.class.getSimpleName();


    public static long getRxBytes() {
        long rxBytes = readBytesWithFallback("/sys/class/net/rmnet0/statistics/rx_bytes", "/sys/class/net/ppp0/statistics/rx_bytes");
        // Only the receive path wraps the TrafficStats call. If it throws, the -1 from the files
        // is returned.
        if(rxBytes == -1)
        {
            try {
                rxBytes = TrafficStats.getMobileRxBytes();
            }
            catch(Exception e) {

            }
        }

        return rxBytes;
    }

    public static long getTxBytes() {
        long txBytes = readBytesWithFallback("/sys/class/net/rmnet0/statistics/tx_bytes", "/sys/class/net/ppp0/statistics/tx_bytes");
        if(txBytes == -1)
        {
            txBytes = TrafficStats.getMobileTxBytes();
        }

        return txBytes;
    }

    private static long readBytesWithFallback(String path, String altPath) {
        long bytes = readByteCounter(path);
        // Any negative result, not just -1, sends the read on to the second path.
        if(bytes < 0) {
            bytes = readByteCounter(altPath);
        }

        return bytes;
    }

    private static long readByteCounter(String path) {
        RandomAccessFile r = null;
        try {
            r = new RandomAccessFile(path, "r");
        } catch (FileNotFoundException e) {
            return -1;
        }

        try {
            String text = r.readLine();
            // Only the first line is parsed, so "123456" gives 123456. A non-numeric line skips
            // the return, closes the file and ends with -1.
            if(text != null && !TextUtils.isEmpty(text)) {
                try {
                    r.close();
                    return Long.parseLong(text);
                } catch (NumberFormatException e) {
                    //ignore
                }
            }
            r.close();
        } catch (FileNotFoundException e) {
            return -1;
        } catch (IOException e) {
            try {
                r.close();
            } catch (IOException ignore) {
                // the counter is unreadable either way
            }
            return -1;
        }

        return -1;
    }

}
