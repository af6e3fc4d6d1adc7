/*
 * Writes a bitmap as a PNG into the export folder under external storage and returns the file it
 * wrote. It returns null when storage is not writable or any step throws. The file name joins the
 * monitoring site with the current date and minute. A counter suffix stops it from overwriting an
 * earlier capture taken in the same minute. Failures are reported to Crashlytics instead of being
 * thrown, so callers must check for null.
 */
package com.beltarex.gsmlib.util;

import android.graphics.Bitmap;
import android.os.Environment;
import android.text.format.DateFormat;

import com.crashlytics.android.Crashlytics;
import com.beltarex.gsmlib.app.MonitoringApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public final class BitmapSaver {
    public static File saveBitmap(Bitmap bitmap, String monitoringSite) {
        File fileSaved = null;
        File externalRoot = Environment.getExternalStorageDirectory();
        if (externalRoot.canWrite()) {
            FileOutputStream fOut = null;

            try {
                String folder = MonitoringApplication.getPreferences().getExportFolder();

                File root = new File(externalRoot.getPath() + "/" + folder);
                if (!root.exists()) {
                    root.mkdir();
                }

                // kk is the 24-hour hour field of android.text.format.DateFormat, so captures from
                // the morning and the evening never share a name.
                final String filename = monitoringSite + "_" + DateFormat.format("yyyy-MM-dd_kk-mm", new Date());

                fileSaved = new File(root, filename + ".png");
                int counter = 2;
                // If "A_<time>.png" exists, the loop tries "A_<time> (2).png", then " (3)", and so
                // on, stopping at the first unused name.
                while (fileSaved.exists()) {
                    fileSaved = new File(root, filename + " (" + counter + ").png");
                    counter++;
                }

                fOut = new FileOutputStream(fileSaved);

                bitmap.compress(Bitmap.CompressFormat.PNG, 95, fOut);
                fOut.flush();
                fOut.close();
            } catch (Exception e) {
                Crashlytics.logException(e);
                fileSaved = null;
            } finally {
                try {
                    if (fOut != null) {
                        fOut.flush();
                        fOut.close();
                    }
                } catch (IOException e) {
                }
            }
        } else {
            Crashlytics.logException(new Exception("Root folder is not allowed to write files"));
        }

        return fileSaved;
    }
}
