/*
 * Sends a batch of stored records as one JSON array in a POST request on a background AsyncTask,
 * which the constructor starts immediately. Connections from ConnectionIterator are tried in turn
 * until one answers HTTP 200. The outcome reaches the main thread as onUploadSuccess or
 * onUploadFailure.
 */
package com.obletia.telemetry;

import android.os.AsyncTask;

import com.obletia.util.ConnectionIterator;
import com.obletia.util.HttpHelper;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public abstract class RecordUploader {
    final AppConfig config;
    final ArrayList<MeasRecord> records;

    abstract void onUploadFailure();

    abstract void onUploadSuccess();

    RecordUploader(AppConfig appConfig, ArrayList<MeasRecord> records) {
        this.config = appConfig;
        this.records = records;
        new SendTask().execute(new Void[0]);
    }

    private final class SendTask extends AsyncTask<Void, Void, Boolean> {
        private SendTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            String payload;
            // An empty batch counts as a failure without any network request.
            if (RecordUploader.this.records.isEmpty()) {
                payload = null;
            } else {
                payload = "";
                // Each record's JSON is placed unchanged between the brackets. Two records {"a":1}
                // and {"b":2} give [{"a":1}, followed by a newline and {"b":2}].
                payload = (payload + "[");
                for (int i = 0; i < RecordUploader.this.records.size(); i++) {
                    payload = (payload + (i == 0 ? "" : ", \n")) + RecordUploader.this.records.get(i).json;
                }
                payload = payload + "]";
            }
            if (payload == null) {
                return Boolean.valueOf(false);
            }
            ConnectionIterator connections = new ConnectionIterator();
            connections.open(RecordUploader.this.config.baseUrl, "send");
            while (connections.next()) {
                try {
                    HttpURLConnection httpURLConnection = (HttpURLConnection) connections.connection;
                    httpURLConnection.setConnectTimeout(RecordUploader.this.config.connectTimeout);
                    httpURLConnection.setReadTimeout(RecordUploader.this.config.readTimeout);
                    // The response body is ignored; only the status code decides success.
                    HttpHelper.request(httpURLConnection, RecordUploader.this.config.sdkKey, RecordUploader.this.config.appVersion, "POST", RecordUploader.this.config.headers(), payload);
                    if (httpURLConnection.getResponseCode() == 200) {
                        return Boolean.valueOf(true);
                    }
                } catch (Exception e) {
                    // try the next connection
                }
            }
            // This is reached only after every connection failed or answered with a non-200 code.
            return Boolean.valueOf(false);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            if (result == null || !result) {
                RecordUploader.this.onUploadFailure();
            } else {
                RecordUploader.this.onUploadSuccess();
            }
        }
    }
}
