/*
 * Fetches the measurement profile in the background, in two steps. It first asks for the current
 * version, and downloads the profile data only when none is stored or the version differs. Each
 * request walks the connections from ConnectionIterator until one answers HTTP 200 with a parsable
 * body. The result arrives on the main thread through onPostExecute: null means failure, otherwise
 * it is the version plus the data, which is null when unchanged. Creating an instance starts the
 * fetch immediately.
 */
package com.obletia.telemetry;

import android.os.AsyncTask;

import com.obletia.util.ConnectionIterator;
import com.obletia.util.HttpHelper;

import java.net.HttpURLConnection;

public abstract class ProfileFetcher {
    final AppConfig config;
    final ProfileConfig profile;

    abstract void onFetchFailed();

    abstract void onProfileFetched(String version, String data);

    ProfileFetcher(AppConfig appConfig, ProfileConfig profileConfig) {
        this.config = appConfig;
        this.profile = profileConfig;
        // Execution starts inside the constructor, so building the object is what triggers the
        // network request.
        new FetchTask().execute(new String[0]);
    }

    private final class FetchTask extends AsyncTask<String, Void, String[]> {
        private FetchTask() {
        }

        @Override
        protected final String[] doInBackground(String... params) {
            ConnectionIterator versionConnections = new ConnectionIterator();
            versionConnections.open(ProfileFetcher.this.config.baseUrl, "profile/version");
            String version = null;
            while (versionConnections.next()) {
                try {
                    HttpURLConnection httpURLConnection = (HttpURLConnection) versionConnections.connection;
                    httpURLConnection.setConnectTimeout(ProfileFetcher.this.config.connectTimeout);
                    httpURLConnection.setReadTimeout(ProfileFetcher.this.config.readTimeout);
                    String response = HttpHelper.request(httpURLConnection, ProfileFetcher.this.config.sdkKey, ProfileFetcher.this.config.appVersion, "GET", ProfileFetcher.this.config.headers(), "");
                    // A non-200 answer or any exception moves on to the next connection instead of
                    // ending the fetch.
                    if (httpURLConnection.getResponseCode() != 200) {
                        continue;
                    }
                    version = (String) HttpHelper.parseJson(response).get("version");
                    break;
                } catch (Exception e) {
                    // try the next connection
                }
            }
            // When no connection gave a version, null reaches onPostExecute and becomes
            // onFetchFailed.
            if (version == null) {
                return null;
            }
            String data;
            // the data is only downloaded when none is stored or the version differs
            if (ProfileFetcher.this.profile.data.isEmpty() || !version.equals(ProfileFetcher.this.profile.version)) {
                data = null;
                ConnectionIterator dataConnections = new ConnectionIterator();
                dataConnections.open(ProfileFetcher.this.config.baseUrl, "profile/data");
                while (dataConnections.next()) {
                    try {
                        HttpURLConnection httpURLConnection = (HttpURLConnection) dataConnections.connection;
                        httpURLConnection.setConnectTimeout(ProfileFetcher.this.config.connectTimeout);
                        httpURLConnection.setReadTimeout(ProfileFetcher.this.config.readTimeout);
                        String response = HttpHelper.request(httpURLConnection, ProfileFetcher.this.config.sdkKey, ProfileFetcher.this.config.appVersion, "GET", ProfileFetcher.this.config.headers(), "");
                        if (httpURLConnection.getResponseCode() != 200) {
                            continue;
                        }
                        data = (String) HttpHelper.parseJson(response).get("data");
                        break;
                    } catch (Exception e) {
                        // try the next connection
                    }
                }
                // If the version arrived but the data could not be downloaded, the whole fetch
                // fails, so the stored version is not replaced.
                if (data == null) {
                    return null;
                }
            } else {
                // An unchanged version returns null data, which ProfileConfig treats as nothing to
                // apply.
                data = null;
            }
            return new String[]{version, data};
        }

        @Override
        protected final void onPostExecute(String[] result) {
            if (result == null) {
                ProfileFetcher.this.onFetchFailed();
            } else {
                ProfileFetcher.this.onProfileFetched(result[0], result[1]);
            }
        }
    }
}
