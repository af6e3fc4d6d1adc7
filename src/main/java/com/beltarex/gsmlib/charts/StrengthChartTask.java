/*
 * Saves a strength-chart bitmap to a file in the background and hands the file to a listener. A
 * listener set after completion is called at once with the stored file; onPostExecute notifies any
 * listener set by then and drops it, and cancellation drops it as well.
 */
package com.beltarex.gsmlib.charts;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.beltarex.gsmlib.util.BitmapSaver;

import java.io.File;

public class StrengthChartTask extends AsyncTask<Void, Void, File> {

    private final Bitmap bitmap;
    private StrengthChartCallback listener;
    private File file;

    public StrengthChartTask(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setListener(StrengthChartCallback callback) {
        this.listener = callback;
        if (this.listener != null && file != null) {
            this.listener.onChartReady(file);
        }
    }

    @Override
    protected void onCancelled() {
        this.listener = null;
    }

    protected File doInBackground(Void... params) {
        return BitmapSaver.saveBitmap(bitmap, "chart-strength");
    }

    protected void onPostExecute(File file) {
        this.file = file;
        if (listener != null) {
            listener.onChartReady(file);
        }
        listener = null;
    }

}
