/*
 * Writes a chart bitmap to a file off the main thread and reports the file to a callback. The file
 * is kept after completion, so a callback set later is called at once with it; onPostExecute
 * reports to any callback already set and then drops it, as cancellation does.
 */
package com.beltarex.gsmlib.charts;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.beltarex.gsmlib.util.BitmapSaver;

import java.io.File;

public class SpeedChartTask extends AsyncTask<Void, Void, File> {

    private final Bitmap bitmap;
    private SpeedChartCallback callback;
    private File file;

    public SpeedChartTask(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setCallback(SpeedChartCallback callback) {
        this.callback = callback;
        if (this.callback != null && this.file != null) {
            this.callback.onChartReady(file);
        }
    }

    @Override
    protected void onCancelled() {
        this.callback = null;
    }

    @Override
    protected File doInBackground(Void... voids) {
        return BitmapSaver.saveBitmap(bitmap, "chart-speed");
    }

    @Override
    protected void onPostExecute(File file) {
        this.file = file;
        if (callback != null) {
            callback.onChartReady(file);
        }
        callback = null;
    }

}
