package com.cynevio.mobile.misc;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A cursor loader that runs a subclass's query instead of a ContentResolver query. Subclasses
 * only return an open cursor from loadInBackground; this class owns it from then on and closes it
 * when it is replaced, when the load is cancelled and when the loader is reset.
 */
public abstract class SimpleCursorLoader extends AsyncTaskLoader<Cursor> {
    private Cursor mCursor;

    public SimpleCursorLoader(Context context) {
        super(context);
    }

    /**
     * Runs on a worker thread. Returns an open cursor, or null.
     */
    @Override
    public abstract Cursor loadInBackground();

    /**
     * Fills the cursor window while still on the worker thread, so the UI thread does not pay for
     * the query when it first reads the cursor.
     */
    @Override
    protected Cursor onLoadInBackground() {
        Cursor cursor = super.onLoadInBackground();
        if (cursor != null) {
            cursor.getCount();
        }
        return cursor;
    }

    /**
     * Runs on the UI thread.
     */
    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            // An async query came in while the loader is stopped
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            super.deliverResult(cursor);
        }

        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    /**
     * Delivers the cursor already loaded, if any, and starts a load when there is none yet or the
     * content changed while the loader was stopped.
     */
    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            deliverResult(mCursor);
        }
        if (takeContentChanged() || mCursor == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override
    public void onCanceled(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }
        mCursor = null;
    }
}
