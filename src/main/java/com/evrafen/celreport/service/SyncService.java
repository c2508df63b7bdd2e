/*
 * Runs two write-backs to the web service: deleting notifications through an IntentService
 * request, and sending read flags through a background task. Both read row ids through
 * ReportProvider and call JsonManager. Local rows change only after the server answers true, so a
 * failed or refused call leaves local data as it was and a later run can retry. Network and server
 * errors are logged and never rethrown.
 */
package com.evrafen.celreport.service;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.util.Log;

import com.evrafen.celreport.ApplicationCelreport;
import com.evrafen.celreport.exceptions.ErrorException;
import com.evrafen.celreport.network.JsonManager;
import com.evrafen.celreport.providers.ReportContract;

import java.io.IOException;

/**
 * Sends the user's changes to notifications and comments to the web service. The intent action
 * DELETE_NOTIFICATION with Notifications.CONTENT_URI deletes every notification, with one
 * notification's URI that one: first on the server (DeleteNotifications), then locally through
 * the provider. sendReadState sends what was read since the last time (SetRead).
 */
public class SyncService extends IntentService {
    private static final String TAG = "SyncService";

    public static final String ACTION_DELETE_NOTIFICATION = "com.evrafen.celreport.DELETE_NOTIFICATION";

    /** Column set to 1 on rows read locally and not yet reported with SetRead. */
    private static final String KEY_DIRTY = "dirty";

    public SyncService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents with another action or with no data URI are dropped silently.
        if (intent == null || !ACTION_DELETE_NOTIFICATION.equals(intent.getAction())
                || intent.getData() == null) {
            return;
        }
        Uri uri = intent.getData();
        ContentResolver resolver = getContentResolver();
        // With no selection this is every notification for the list URI, or the single one for an
        // item URI; an id already gone locally gives an empty array and no request.
        int[] ids = getIds(resolver, uri, null);
        if (ids.length == 0) {
            return;
        }
        try {
            boolean deleted = new JsonManager().deleteNotifications(
                    (ApplicationCelreport) getApplication(), ids);
            // A false answer from the server leaves the local rows in place.
            if (deleted) {
                resolver.delete(uri, null, null);
            }
        } catch (IOException e) {
            Log.e(TAG, "DeleteNotifications failed", e);
        } catch (ErrorException e) {
            Log.e(TAG, "DeleteNotifications failed: " + e.getCode(), e);
        }
    }

    /**
     * Sends the ids of the notifications and comments marked dirty with SetRead and clears their
     * flag once the server took them. The work runs in the background, so this may be called on
     * the UI thread; calls run one after the other.
     */
    public static void sendReadState(Context context) {
        // The task keeps only the application object, not the caller's context.
        final ApplicationCelreport app = (ApplicationCelreport) context.getApplicationContext();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                sendReadStateNow(app);
                return null;
            }
        }.execute();
    }

    private static void sendReadStateNow(ApplicationCelreport app) {
        ContentResolver resolver = app.getContentResolver();
        String dirty = KEY_DIRTY + " = 1";
        int[] notificationsIds = getIds(resolver, ReportContract.Notifications.CONTENT_URI, dirty);
        // comments not sent yet have _id 0 and wait until they get their id
        int[] commentsIds = getIds(resolver, ReportContract.Comments.CONTENT_URI, dirty + " AND "
                + BaseColumns._ID + " != 0");
        // No request is sent when nothing is dirty.
        if (notificationsIds.length == 0 && commentsIds.length == 0) {
            return;
        }
        try {
            // Both lists go in one request, so a single refusal keeps both sets dirty for the next
            // call.
            if (new JsonManager().setRead(app, notificationsIds, commentsIds)) {
                clearDirty(resolver, ReportContract.Notifications.CONTENT_URI, notificationsIds);
                clearDirty(resolver, ReportContract.Comments.CONTENT_URI, commentsIds);
            }
        } catch (IOException e) {
            Log.e(TAG, "SetRead failed", e);
        } catch (ErrorException e) {
            Log.e(TAG, "SetRead failed: " + e.getCode(), e);
        }
    }

    /**
     * The _id of every row of the uri that matches the selection.
     */
    private static int[] getIds(ContentResolver resolver, Uri uri, String selection) {
        Cursor cursor = resolver.query(uri, new String[] { BaseColumns._ID }, selection, null,
                null);
        if (cursor == null) {
            // A null cursor is treated as no rows.
            return new int[0];
        }
        try {
            // The array is sized from getCount and filled in cursor order, one id per row.
            int[] ids = new int[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); i++) {
                ids[i] = cursor.getInt(0);
            }
            return ids;
        } finally {
            cursor.close();
        }
    }

    /**
     * Sets dirty back to 0 on the rows with these ids.
     */
    private static void clearDirty(ContentResolver resolver, Uri uri, int[] ids) {
        if (ids.length == 0) {
            return;
        }
        // For ids {4, 9} the clause becomes "_id IN (?,?)" with args "4" and "9"; the ids travel
        // as arguments, not as SQL text.
        StringBuilder where = new StringBuilder(BaseColumns._ID + " IN (");
        String[] args = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            where.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids[i]);
        }
        where.append(")");
        ContentValues values = new ContentValues();
        values.put(KEY_DIRTY, 0);
        // This goes through the provider's list URIs, which add no clause of their own, so only
        // these ids change.
        resolver.update(uri, values, where.toString(), args);
    }
}
