/*
 * Turns a report-type code and a three-bit colour filter into an SQL selection for the reports
 * list. Each set bit adds one inlined status number to an IN list. The column tested depends on
 * whether the user is advanced, and the code filter is appended as a quoted literal.
 */
package com.evrafen.celreport.utils;

import android.database.DatabaseUtils;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.database.DatabaseManager;

/**
 * Builds the WHERE of the reports list.
 */
public class ReportHelper {

    /** Filter bit of red: status open, or universal status open. */
    private static final int FILTER_RED = 1;

    /** Filter bit of yellow: status in progress, advanced users only. */
    private static final int FILTER_YELLOW = 2;

    /** Filter bit of green: status closed, or universal status logo. */
    private static final int FILTER_GREEN = 4;

    /**
     * The WHERE for the statuses of the filter mask and, when code is not null, that report type.
     * Advanced users filter on status (red 1, yellow 2, green 3), the others on universal_status
     * (red 1, green 2). Reports not sent yet (status 0) are always kept. For example, mask 5 for
     * an advanced user and code "3" give "(status = 0 OR status IN (1,3)) AND code = '3'". The
     * values are inlined, so the query takes no arguments.
     */
    public static String buildWhere(String code, int statusMask, boolean isPremium) {
        StringBuilder statuses = new StringBuilder();
        if ((statusMask & FILTER_RED) != 0) {
            append(statuses, isPremium ? ConstantsApplication.REPORT_STATUS_OPEN
                    : ConstantsApplication.UNIVERSAL_STATUS_OPEN);
        }
        // Yellow has no universal status, so for basic users bit 2 adds nothing; mask 2 alone then
        // yields just the pending test "(status = 0)".
        if (isPremium && (statusMask & FILTER_YELLOW) != 0) {
            append(statuses, ConstantsApplication.REPORT_STATUS_PROGRESS);
        }
        if ((statusMask & FILTER_GREEN) != 0) {
            append(statuses, isPremium ? ConstantsApplication.REPORT_STATUS_CLOSED
                    : ConstantsApplication.UNIVERSAL_STATUS_LOGO);
        }

        // Only the IN list switches column: the pending test below always uses the status column,
        // even for basic users.
        String column = isPremium ? DatabaseManager.KEY_REPORTS_STATUS
                : DatabaseManager.KEY_REPORTS_USTATUS;
        StringBuilder where = new StringBuilder("(");
        where.append(DatabaseManager.KEY_REPORTS_STATUS).append(" = ")
                .append(ConstantsApplication.REPORT_STATUS_PENDING);
        // With no bit set, for example mask 0, the selection is only the pending test and no IN
        // clause is written.
        if (statuses.length() > 0) {
            where.append(" OR ").append(column).append(" IN (").append(statuses).append(")");
        }
        where.append(")");

        // sqlEscapeString wraps the code in single quotes and doubles any quote inside it, so a
        // code like O'1 becomes 'O''1' and cannot end the literal early.
        if (code != null) {
            where.append(" AND ").append(DatabaseManager.KEY_REPORTS_CODE).append(" = ")
                    .append(DatabaseUtils.sqlEscapeString(code));
        }
        return where.toString();
    }

    /**
     * Puts a comma before every entry but the first, so appending 1 and then 3 gives "1,3".
     */
    private static void append(StringBuilder list, int status) {
        if (list.length() > 0) {
            list.append(",");
        }
        list.append(status);
    }
}
