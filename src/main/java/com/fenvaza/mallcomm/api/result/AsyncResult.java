/*
 * Wraps a Callable that makes a Response so it can run on the caller's thread or on a shared pool
 * with its result posted to the main thread. Both ways turn any exception into an Unknown
 * Response, so callers always get a Response.
 */
package com.fenvaza.mallcomm.api.result;

import android.os.Handler;
import android.os.Looper;

import com.fenvaza.mallcomm.MallcommApplication;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** A piece of work that gives a Response: run in place, or off the main thread with a callback. */
public class AsyncResult {

    public interface Callback {
        void onResult(Response response);
    }

    /**
     * A cached pool makes threads as needed and reuses idle ones, so concurrent calls never wait
     * for each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Callable<Response> work;

    public AsyncResult(Callable<Response> work) {
        this.work = work;
    }

    /** Runs the work on this thread. */
    public Response execute() {
        try {
            // The work runs again on every call; nothing is cached. Any Exception, runtime ones
            // too, becomes an Unknown Response, so this never throws.
            return work.call();
        } catch (Exception e) {
            MallcommApplication.logException(e);
            return ResultCode.Unknown.toResponse();
        }
    }

    /** Runs the work off the main thread and hands its Response to callback on the main thread. */
    public void execute(Callback callback) {
        // Bound to the main looper, not the caller's, so execute(callback) may be called from any
        // thread.
        Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            Response response = execute();
            // The callback always runs on the main thread, even when the work failed.
            main.post(() -> callback.onResult(response));
        });
    }
}
