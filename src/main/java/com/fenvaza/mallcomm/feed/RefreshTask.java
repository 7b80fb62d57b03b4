/*
 * Runs a list screen's refresh in the background, and cancel interrupts it if it is running.
 */
package com.fenvaza.mallcomm.feed;

import android.os.AsyncTask;

/** A refresh of a list screen that runs in the background and can be stopped. */
public abstract class RefreshTask extends AsyncTask<Void, Void, Void> {

    public void cancel() {
        // true lets a running refresh be interrupted.
        cancel(true);
    }
}
