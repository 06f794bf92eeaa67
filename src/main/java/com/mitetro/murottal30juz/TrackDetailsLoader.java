package com.mitetro.murottal30juz;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a track's server for its size with an HTTP HEAD request. On the main thread it reports an
 * error first (-1 offline, -3 the server answered with an error or could not be reached) and then
 * always ends with onTrackDetails, given null after an error.
 */
public class TrackDetailsLoader extends AsyncTask<String, Void, TrackDetails> {

    public interface TrackCallback {
        void onTrackDetails(TrackDetails details);

        void onError(String message, int code);
    }

    private final Context context;
    private final TrackCallback callback;
    private String errorMessage;
    private int errorCode;

    public TrackDetailsLoader(Context context, TrackCallback callback) {
        // The application context keeps the task from holding on to the activity that started it.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected TrackDetails doInBackground(String... urls) {
        // Offline, no connection is opened, and the result is error -1.
        if (!ConnectivityChecker.isConnected()) {
            errorCode = -1;
            errorMessage = context.getString(R.string.no_connection);
            return null;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // A HEAD request gets the headers and length without downloading the track.
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            // Any 4xx or 5xx status is an error, and its message carries the URL and status line.
            if (code >= 400) {
                errorCode = -3;
                errorMessage = context.getString(R.string.unable_to_get_track_details, urls[0],
                        "HTTP " + code + " " + connection.getResponseMessage());
                return null;
            }
            // The length comes from the header alone, so it may be -1.
            return new TrackDetails(connection.getContentLength());
        } catch (IOException e) {
            errorCode = -3;
            errorMessage = context.getString(R.string.unable_to_get_track_details, urls[0], e.toString());
            return null;
        } finally {
            // Connection is still null when the URL cannot be built or opened.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackDetails details) {
        // An errorCode of 0 means no error was recorded, so onError is skipped.
        if (errorCode != 0) {
            callback.onError(errorMessage, errorCode);
        }
        // Always called, even after an error, so the caller can finish waiting for the item.
        callback.onTrackDetails(details);
    }
}
