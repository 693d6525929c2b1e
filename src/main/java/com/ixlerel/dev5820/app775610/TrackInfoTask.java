package com.ixlerel.dev5820.app775610;

import android.os.AsyncTask;

/**
 * Looks up a track's info in the background and hands the result to its listener.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    protected final TrackInfoTaskListener listener;

    protected TrackInfoTask(TrackInfoTaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPreExecute() {
        listener.onPreExecute();
    }
}
