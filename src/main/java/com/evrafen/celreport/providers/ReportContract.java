/*
 * Builds the content URIs that ReportProvider matches, from one authority and four path names it
 * shares with the provider through package-private constants. Callers outside the package build
 * report URIs only through the Reports helpers, and take list URIs from the public CONTENT_URI
 * fields.
 */
package com.evrafen.celreport.providers;

import android.net.Uri;

/**
 * The URIs of ReportProvider. Rows and columns are those of DatabaseHelper's tables.
 */
public class ReportContract {

    /**
     * ReportProvider registers all its patterns under this authority, so a URI built with any
     * other authority matches nothing there.
     */
    static final String CONTENT_AUTHORITY = "com.evrafen.celreport.provider";

    private static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    static final String PATH_REPORTS = "reports";

    static final String PATH_COMMENTS = "comments";

    static final String PATH_NEIGHBOR_CELLS = "neighborcells";

    static final String PATH_NOTIFICATIONS = "notifications";

    /**
     * Reports by server _id, with their comments and neighbour cells.
     */
    public static class Reports {

        private static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_REPORTS).build();

        /**
         * The report whose _id is reportId.
         */
        public static Uri buildReportUri(String reportId) {
            // The provider's pattern takes only digits here, so a reportId that is not a number
            // gives a URI it rejects as unknown.
            return CONTENT_URI.buildUpon().appendPath(reportId).build();
        }

        /**
         * The comments of the report whose _id is reportId (comments.report_id).
         */
        public static Uri buildCommentsUriDir(String reportId) {
            return CONTENT_URI.buildUpon().appendPath(reportId).appendPath(PATH_COMMENTS).build();
        }

        /**
         * The neighbour cells of a report. Unlike the URIs above this one takes the report's
         * tempID, which is the key reports_neighborcells.report_id refers to.
         */
        public static Uri buildNeighborCellsUriDir(String tempId) {
            return CONTENT_URI.buildUpon().appendPath(tempId).appendPath(PATH_NEIGHBOR_CELLS)
                    .build();
        }

        /**
         * The id segment of any of the URIs above.
         */
        public static String getReportId(Uri uri) {
            // The segments of reports/12/comments are "reports", "12" and "comments", so index 1
            // is the id; a URI with fewer segments throws IndexOutOfBoundsException.
            return uri.getPathSegments().get(1);
        }
    }

    /**
     * All the comments, for the read state sent by SyncService.
     */
    public static class Comments {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_COMMENTS).build();
    }

    /**
     * The notifications, as a list and one by _id.
     */
    public static class Notifications {

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(PATH_NOTIFICATIONS).build();

        /**
         * Only a numeric id matches the provider's notifications/# pattern.
         */
        public static Uri buildNotificationUri(String notificationId) {
            return CONTENT_URI.buildUpon().appendPath(notificationId).build();
        }
    }
}
