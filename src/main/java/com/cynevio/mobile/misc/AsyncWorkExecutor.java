package com.cynevio.mobile.misc;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

/**
 * This class helps to execute async tasks in a simple way.
 *
 * It helps to write async/await-like code.
 */
public class AsyncWorkExecutor<T> {
    /**
     * Bound to the main looper, so every posted runnable runs on the main thread whatever thread
     * posted it.
     */
    private static Handler handler = new Handler(Looper.getMainLooper());
    private ExecutorService executorService;

    private AsyncTaskListener<T> asyncTaskListener;
    private AsyncResultListener<T> asyncResultListener;
    private T result;


    /**
     * Runs the runnable on a new background thread.
     */
    public static void async(BackgroundThreadRunnable backgroundThreadRunnable) {
        // Each call starts a new unmanaged thread, and no handle is returned to join or cancel it.
        final Runnable runnable = backgroundThreadRunnable::runOnBackgroundThread;
        new Thread(runnable).start();
    }

    /**
     * Run a composed runnable object on a background thread controlled by callers.
     */
    public static FutureTask async(
            BackgroundThreadRunnable backgroundThreadRunnable, ExecutorService executorService) {
        return (FutureTask) executorService.submit(backgroundThreadRunnable::runOnBackgroundThread);
    }

    /**
     * Posts the runnable to the main thread.
     */
    public static void await(MainThreadRunnable mainThreadRunnable) {
        handler.post(mainThreadRunnable::runOnMainThread);
    }

    /**
     * Async with result
     */
    public void asyncWithResult(AsyncTaskListener<T> asyncTaskListener) {
        this.asyncTaskListener = asyncTaskListener;
    }

    /**
     * Await with result
     */
    public void awaitWithResult(AsyncResultListener<T> actionOnMainThread) {
        asyncResultListener = actionOnMainThread;
    }

    /**
     * Execute method execute a task asynchronously.
     */
    public void execute() {
        // Without a task listener nothing runs and no result is posted. Both listeners are read
        // only when the job runs, so they should be set before calling this.
        if (asyncTaskListener != null) {
            Runnable jobToRun = () -> {
                result = asyncTaskListener.executeAsync();
                onResult();
            };

            // Uses the caller's executor when one is set, otherwise a new thread for each call.
            if (getExecutorService() != null) {
                getExecutorService().submit(jobToRun);
            } else {
                Thread asyncThread = new Thread(jobToRun);
                asyncThread.start();
            }
        }
    }

    /**
     * Handle result return from async task
     */
    private void onResult() {
        // With no result listener, the result is computed and then dropped.
        if (asyncResultListener != null) {
            handler.post(() -> asyncResultListener.onResult(result));
        }
    }

    /**
     * Listener for async task with result. This runs on the main thread.
     */
    public interface AsyncResultListener<T> {
        void onResult(T result);
    }

    /**
     * Listener for async task. This runs on a background thread.
     */
    public interface AsyncTaskListener<T> {
        T executeAsync();
    }

    /**
     * Listener for async task. This runs on the background thread.
     */
    public interface BackgroundThreadRunnable {
        void runOnBackgroundThread();
    }

    /**
     * Listener for async task. This runs on the main thread.
     */
    public interface MainThreadRunnable {
        void runOnMainThread();
    }

    public ExecutorService getExecutorService() {
        return executorService;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }
}
