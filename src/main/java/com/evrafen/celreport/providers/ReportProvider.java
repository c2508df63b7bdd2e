/*
 * Maps each URI to a table and a narrowed selection through one UriMatcher and the Selection
 * helper, then runs the query, update or delete on DatabaseHelper's database. Every operation goes
 * from URI to match code to Selection (table, selection, args) to the SQLiteDatabase call. Adding
 * a URI therefore means a constant, an addURI line, a Selection case, a getType case and, where
 * writes are allowed, an entry in the update or delete check. Inserts are refused for every URI.
 */
package com.evrafen.celreport.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import com.evrafen.celreport.database.DatabaseHelper;
import com.evrafen.celreport.database.DatabaseManager;

/**
 * Serves ReportContract's URIs from DatabaseHelper's tables: a report by _id (query), a report's
 * comments by report_id (query, update), a report's neighbour cells by tempID (query), all
 * comments (query, update) and the notifications as a list and one by _id (query, update,
 * delete). Projection, selection and sort order are passed through; cursors watch their URI and
 * changes notify it.
 */
public class ReportProvider extends ContentProvider {

    /**
     * Match codes returned by sUriMatcher; the same numbers drive the allow lists in update and
     * delete and the cases in Selection and getType.
     */
    private static final int REPORT = 1;
    private static final int REPORT_COMMENTS = 2;
    private static final int REPORT_NEIGHBOR_CELLS = 3;
    private static final int COMMENTS = 4;
    private static final int NOTIFICATIONS = 5;
    private static final int NOTIFICATION = 6;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String authority = ReportContract.CONTENT_AUTHORITY;
        sUriMatcher.addURI(authority, ReportContract.PATH_REPORTS + "/#", REPORT);
        sUriMatcher.addURI(authority, ReportContract.PATH_REPORTS + "/#/"
                + ReportContract.PATH_COMMENTS, REPORT_COMMENTS);
        sUriMatcher.addURI(authority, ReportContract.PATH_REPORTS + "/#/"
                + ReportContract.PATH_NEIGHBOR_CELLS, REPORT_NEIGHBOR_CELLS);
        sUriMatcher.addURI(authority, ReportContract.PATH_COMMENTS, COMMENTS);
        sUriMatcher.addURI(authority, ReportContract.PATH_NOTIFICATIONS, NOTIFICATIONS);
        sUriMatcher.addURI(authority, ReportContract.PATH_NOTIFICATIONS + "/#", NOTIFICATION);
    }

    private DatabaseHelper mDBHelper;

    @Override
    public boolean onCreate() {
        // The helper is the provider's only state and every call below shares it.
        mDBHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // There is no match check here: every known URI can be queried, and an unknown one throws
        // from the Selection constructor.
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        Selection s = new Selection(uri, selection, selectionArgs);
        Cursor cursor = db.query(s.table, projection, s.selection, s.selectionArgs, null, null,
                sortOrder);
        // Ties the cursor to the URI it came from, so the notifyChange in update and delete can
        // reach whoever watches it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);
        // Reports and neighbour cells are read-only through the provider; only comments and
        // notifications take updates.
        if (match != REPORT_COMMENTS && match != COMMENTS && match != NOTIFICATIONS
                && match != NOTIFICATION) {
            throw new UnsupportedOperationException("Unsupported update: " + uri);
        }
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        Selection s = new Selection(uri, selection, selectionArgs);
        int count = db.update(s.table, values, s.selection, s.selectionArgs);
        // The written URI is notified even when count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);
        // Deletes reach only notifications; with the list URI and no selection, every notification
        // row goes.
        if (match != NOTIFICATIONS && match != NOTIFICATION) {
            throw new UnsupportedOperationException("Unsupported delete: " + uri);
        }
        SQLiteDatabase db = mDBHelper.getWritableDatabase();
        Selection s = new Selection(uri, selection, selectionArgs);
        int count = db.delete(s.table, s.selection, s.selectionArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Since insert always throws, rows must reach these tables by some route other than this
        // provider.
        throw new UnsupportedOperationException("Unsupported insert: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Single reports and notifications get .item types and lists get .dir types; both comment
        // URIs share one type.
        switch (sUriMatcher.match(uri)) {
        case REPORT:
            return "vnd.android.cursor.item/vnd.celreport.report";
        case REPORT_COMMENTS:
        case COMMENTS:
            return "vnd.android.cursor.dir/vnd.celreport.comment";
        case REPORT_NEIGHBOR_CELLS:
            return "vnd.android.cursor.dir/vnd.celreport.neighborcell";
        case NOTIFICATIONS:
            return "vnd.android.cursor.dir/vnd.celreport.notification";
        case NOTIFICATION:
            return "vnd.android.cursor.item/vnd.celreport.notification";
        default:
            throw new IllegalArgumentException("Unknown uri: " + uri);
        }
    }

    /**
     * The table of a URI and the caller's selection narrowed to the row or rows the URI names,
     * for example reports/12/comments gives "(caller's selection) AND report_id = ?" with "12"
     * appended to the arguments.
     */
    private static class Selection {
        String table;
        String selection;
        String[] selectionArgs;

        /**
         * The caller's selection and args are taken first, so the narrowing added by where sits on
         * top of them.
         */
        Selection(Uri uri, String selection, String[] selectionArgs) {
            this.selection = selection;
            this.selectionArgs = selectionArgs;
            switch (sUriMatcher.match(uri)) {
            case REPORT:
                table = DatabaseManager.DATABASE_TABLE_REPORTS;
                where(DatabaseManager.KEY_REPORTS_ID, ReportContract.Reports.getReportId(uri));
                break;
            case REPORT_COMMENTS:
                table = DatabaseManager.DATABASE_TABLE_COMMENTS;
                where(DatabaseManager.KEY_COMMENTS_REPORT_ID,
                        ReportContract.Reports.getReportId(uri));
                break;
            case REPORT_NEIGHBOR_CELLS:
                // The id in this URI is the report's tempID, as ReportContract states, not its
                // _id.
                table = DatabaseManager.DATABASE_TABLE_REPORTS_NEIGHBORCELLS;
                where(DatabaseManager.KEY_REPORTS_NEIGHBOR_REPORT_ID,
                        ReportContract.Reports.getReportId(uri));
                break;
            case COMMENTS:
                // The comments and notifications list URIs add no clause, so the caller's
                // selection reaches SQL unchanged.
                table = DatabaseManager.DATABASE_TABLE_COMMENTS;
                break;
            case NOTIFICATIONS:
                table = DatabaseManager.DATABASE_TABLE_NOTIFICATIONS;
                break;
            case NOTIFICATION:
                table = DatabaseManager.DATABASE_TABLE_NOTIFICATIONS;
                where(DatabaseManager.KEY_NOTIFICATIONS_ID, uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown uri: " + uri);
            }
        }

        private void where(String column, String value) {
            String clause = column + " = ?";
            // The parentheses keep a caller's OR inside its own group: "a = 1 OR b = 2" becomes
            // "(a = 1 OR b = 2) AND col = ?", so it cannot widen to rows the URI does not name.
            selection = TextUtils.isEmpty(selection) ? clause : "(" + selection + ") AND "
                    + clause;
            int count = selectionArgs == null ? 0 : selectionArgs.length;
            String[] args = new String[count + 1];
            // The URI's value always goes last, to match the "?" added at the end of the clause;
            // with null args the new array holds only that value.
            if (count > 0) {
                System.arraycopy(selectionArgs, 0, args, 0, count);
            }
            args[count] = value;
            selectionArgs = args;
        }
    }
}
