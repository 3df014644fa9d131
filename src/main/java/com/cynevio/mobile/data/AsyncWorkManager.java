/*
 * Fluent wrapper that hands background work and a follow-up step to AsyncWorkExecutor. Each static
 * factory makes a fresh AsyncWorkManager and returns an inner builder whose setters write into
 * that outer instance's fields. build then submits whatever was set and returns the outer
 * instance. The results variant pairs a typed producer with a typed consumer on one
 * AsyncWorkExecutor object.
 */
package com.cynevio.mobile.data;

import com.cynevio.mobile.misc.AsyncWorkExecutor;
import com.cynevio.mobile.misc.AsyncWorkExecutor.AsyncResultListener;
import com.cynevio.mobile.misc.AsyncWorkExecutor.AsyncTaskListener;
import com.cynevio.mobile.misc.AsyncWorkExecutor.BackgroundThreadRunnable;
import com.cynevio.mobile.misc.AsyncWorkExecutor.MainThreadRunnable;

public class AsyncWorkManager {

    private AsyncTaskListener asyncTaskListener;
    private AsyncResultListener asyncResultListener;

    private BackgroundThreadRunnable backgroundThreadRunnable;
    private MainThreadRunnable mainThreadRunnable;

    private AsyncWorkManager () {}

    /**
     * Each call creates a new outer instance, so separate builders never share listeners.
     */
    public static <T> BuilderWithResults<T> withResults() {
        return new AsyncWorkManager().new BuilderWithResults<T>();
    }

    public static BuilderWithOutResults withOutResults() {
        return new AsyncWorkManager().new BuilderWithOutResults();
    }

    public class BuilderWithOutResults {
        private BuilderWithOutResults () {}

        public BuilderWithOutResults setAsyncWork(BackgroundThreadRunnable backgroundThreadRunnable) {
            AsyncWorkManager.this.backgroundThreadRunnable = backgroundThreadRunnable;
            return this;
        }

        public BuilderWithOutResults setAsyncResult(MainThreadRunnable mainThreadRunnable) {
            AsyncWorkManager.this.mainThreadRunnable = mainThreadRunnable;
            return this;
        }

        /**
         * Either runnable may be left unset; a null one is simply skipped. The two go to separate
         * static calls: async for the background runnable and await for the main-thread runnable.
         */
        public AsyncWorkManager build() {
            if (backgroundThreadRunnable != null) {
                AsyncWorkExecutor.async(backgroundThreadRunnable);
            }
            if (mainThreadRunnable != null) {
                AsyncWorkExecutor.await(mainThreadRunnable);
            }
            return AsyncWorkManager.this;
        }
    }

    public class BuilderWithResults<T> {
        private BuilderWithResults () {}

        public BuilderWithResults<T> setAsyncWork(AsyncTaskListener<T> asyncTaskListener) {
            AsyncWorkManager.this.asyncTaskListener = asyncTaskListener;
            return this;
        }

        public BuilderWithResults<T> setAsyncResult(AsyncResultListener<T> asyncResultListener) {
            AsyncWorkManager.this.asyncResultListener = asyncResultListener;
            return this;
        }

        /**
         * Both listeners are registered before execute is called, so execute sees the pair. Unlike
         * the no-results builder, unset listeners are passed on without a null check.
         */
        public AsyncWorkManager build() {
            AsyncWorkExecutor asyncWorkExecutor = new AsyncWorkExecutor();
            asyncWorkExecutor.asyncWithResult(asyncTaskListener);
            asyncWorkExecutor.awaitWithResult(asyncResultListener);
            asyncWorkExecutor.execute();
            return AsyncWorkManager.this;
        }
    }
}
