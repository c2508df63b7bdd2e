/*
 * Checks which saved report ids DatabaseManager.getReportsByStatusAndCode returns for each colour
 * mask, kind of user and report code. Five reports are saved before every test. ids() turns each
 * query into a sorted id list, so no check depends on row order.
 */
package com.evrafen.celreport;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import com.evrafen.celreport.database.DatabaseManager;
import com.evrafen.celreport.pojos.Report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ReportHelper's WHERE run by DatabaseManager.getReportsByStatusAndCode on the reports table. The
 * saved reports have status and universal status apart, so a mask read on the wrong column or
 * mapped to the wrong status picks other ids.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportHelperTest {

    private DatabaseManager mDatabase;

    @Before
    public void saveReports() {
        // The application's shared DatabaseManager, which the saved rows and the queries both use.
        mDatabase = ApplicationCelreport.getDatabaseManager();
        // id, status, universal status, code; id 0 is a report not sent yet
        save(0, 0, 0, "1");
        save(11, 1, 2, "5");
        save(12, 2, 1, "1");
        save(13, 3, 1, "5");
        // The apostrophe in this code lets a test check that a quote in the filter value is
        // matched literally.
        save(14, 3, 2, "it's");
    }

    @Test
    public void masksPickTheStatusesOfTheUser() {
        // advanced: red 1, yellow 2, green 4 are status 1, 2, 3
        assertEquals("[0]", ids(null, 0, true));
        assertEquals("[0, 11]", ids(null, 1, true));
        assertEquals("[0, 12]", ids(null, 2, true));
        assertEquals("[0, 13, 14]", ids(null, 4, true));
        assertEquals("[0, 11, 12, 13, 14]", ids(null, 7, true));
        // the others: red 1 and green 4 are universal status 1 and 2; no yellow
        assertEquals("[0, 12, 13]", ids(null, 1, false));
        assertEquals("[0]", ids(null, 2, false));
        assertEquals("[0, 11, 14]", ids(null, 4, false));
    }

    @Test
    public void codeNarrowsAndIsEscaped() {
        // Code 5 keeps only ids 11 and 13 and drops id 0, whose code is 1.
        assertEquals("[11, 13]", ids("5", 7, true));
        assertEquals("[13]", ids("5", 1, false));
        assertEquals("[14]", ids("it's", 7, true));
        // The injected quotes stay part of the code value, so no row matches, instead of every
        // row.
        assertEquals("[]", ids("5' OR '1'='1", 7, true));
    }

    private void save(int id, int status, int universalStatus, String code) {
        Report report = new Report();
        report.setId(id);
        report.setStatus(status);
        report.setUniversalStatus(universalStatus);
        report.setCode(code);
        mDatabase.saveReport(report);
    }

    /** The sorted ids the reports list would show. */
    private String ids(String code, int mask, boolean advanced) {
        Cursor cursor = mDatabase.getReportsByStatusAndCode(code, mask, 0, advanced, null);
        List<Integer> ids = new ArrayList<Integer>();
        while (cursor.moveToNext()) {
            // Column 0 of the returned cursor is read as the report id.
            ids.add(cursor.getInt(0));
        }
        cursor.close();
        Collections.sort(ids);
        return ids.toString();
    }
}
