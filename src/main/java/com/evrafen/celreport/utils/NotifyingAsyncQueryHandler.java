/*
 * Runs content-provider queries and updates off the calling thread and forwards each completion to
 * a listener that may disappear in the meantime. Callers start work with the two short methods,
 * and the base class runs it in the background. The base class then calls back the overridden
 * completion methods, which look up the weak listener afresh each time before passing results on.
 */
package com.evrafen.celreport.utils;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.lang.ref.WeakReference;

/**
 * An AsyncQueryHandler that hands its results to an AsyncQueryListener. The listener is held
 * weakly, so a finished activity is not kept alive by a pending query; a query that completes
 * after its listener is gone has its cursor closed.
 */
public class NotifyingAsyncQueryHandler extends AsyncQueryHandler {

    /**
     * The garbage collector clears this once nothing else refers to the listener, which is why it
     * is read again on every completion.
     */
    private WeakReference<AsyncQueryListener> mListener;

    /**
     * Receives the results on the thread that created the handler.
     */
    public interface AsyncQueryListener {
        void onQueryComplete(int token, Object cookie, Cursor cursor);

        void onUpdateComplete(int token, Object cookie, int result);
    }

    public NotifyingAsyncQueryHandler(ContentResolver resolver, AsyncQueryListener listener) {
        super(resolver);
        mListener = new WeakReference<AsyncQueryListener>(listener);
    }

    /**
     * Queries the whole uri in the background.
     */
    public void startQuery(Uri uri, String[] projection, String sortOrder) {
        // Token 0 and a null cookie are fixed here, so a listener that uses these shortcuts cannot
        // tell several outstanding requests apart by token or cookie.
        startQuery(0, null, uri, projection, null, null, sortOrder);
    }

    /**
     * Updates the whole uri in the background.
     */
    public void startUpdate(Uri uri, ContentValues values) {
        startUpdate(0, null, uri, values, null, null);
    }

    @Override
    protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
        AsyncQueryListener listener = mListener.get();
        if (listener != null) {
            listener.onQueryComplete(token, cookie, cursor);
        } else if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    protected void onUpdateComplete(int token, Object cookie, int result) {
        AsyncQueryListener listener = mListener.get();
        if (listener != null) {
            listener.onUpdateComplete(token, cookie, result);
        }
    }
}
