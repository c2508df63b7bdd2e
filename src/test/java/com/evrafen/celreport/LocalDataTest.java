/*
 * Checks DatabaseManager against real SQLite under Robolectric. It covers the catalogue that
 * GetUpdates stores, read by language and type; upgrades from hand-built schema versions 1 to 4;
 * the fallback to en-US when a language lacks rows; and how saveReport treats drafts, server ids
 * and status 4. The helpers at the end build minimal reports and reduce cursors to lists, closing
 * each cursor.
 */
package com.evrafen.celreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.evrafen.celreport.database.DatabaseHelper;
import com.evrafen.celreport.database.DatabaseManager;
import com.evrafen.celreport.network.JsonManager;
import com.evrafen.celreport.pojos.Comment;
import com.evrafen.celreport.pojos.Incidence;
import com.evrafen.celreport.pojos.Report;
import com.evrafen.celreport.pojos.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;

/**
 * Local data: the schema, GetUpdates' catalogue looked up as the screens do, the upgrades
 * from each old database version, the language fallbacks and saveReport's rules.
 */
public class LocalDataTest extends AppTestBase {

    /** The reports table of versions 3 and 4: today's without id_customer. */
    private static final String OLD_REPORTS = "create table reports (_id integer, status integer,universal_status integer DEFAULT 0,datetime text,code text,horizontal_accuracy double,lat double,lon double,location text,cid integer,lac integer,mcc integer,mnc integer,psc integer,pci integer,tac integer,stationId integer,stationLat double,stationLon double,networkId integer,systemId integer,signal_strength integer,timingAdvance integer,wifi integer DEFAULT 0,networkType text,phoneType text,tempID INTEGER PRIMARY KEY AUTOINCREMENT)";

    /**
     * The catalogue comes from the in-process service's GetUpdates, so the expected texts are that
     * service's data.
     */
    @Test
    public void catalogueIsStoredAndLookedUpByLanguage() throws Exception {
        new JsonManager().getUpdates(app);
        DatabaseManager db = ApplicationCelreport.getDatabaseManager();

        // the "all" filter of the new schema, then the tiles and the drawer in their order
        assertEquals(Arrays.asList("TODOS"), descriptions(db.getIncidencesByLang("pt-PT", "T")));
        assertEquals(Arrays.asList("Sem rede", "Sinal fraco", "Chamada caiu", "Chamada falhada",
                "Internet lenta", "Sem Internet", "Voz com ruído", "Outros"),
                descriptions(db.getIncidencesByLang("pt-PT", "D")));
        assertEquals(Arrays.asList("Sms niet afgeleverd", "Voicemail", "Roaming"),
                descriptions(db.getIncidencesByLang("nl-NL", "O")));
        assertEquals("Chamada caiu", db.getReportTypeNameByLang("pt-PT", "3"));
        assertEquals("Enviar reporte", db.getResourcesByLang("pt-PT", "BTN_sendreport"));
        assertEquals("Overige", db.getResourcesByLang("nl-NL", "LBL_others"));
        // a code the catalogue lacks shows as itself
        assertEquals("LBL_missing", db.getResourcesByLang("pt-PT", "LBL_missing"));
    }

    @Test
    public void upgradesKeepTheUserDataOfEachOldVersion() throws Exception {
        // The app's shared DatabaseManager holds the file open, so it is closed before the file is
        // deleted and rebuilt for each version.
        ApplicationCelreport.getDatabaseManager().close();
        File file = app.getDatabasePath("celreport");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        for (int version = 1; version <= 4; version++) {
            // Every pass starts from an empty file, so one version's upgrade cannot leak into the
            // next.
            SQLiteDatabase.deleteDatabase(file);
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
            String reports = OLD_REPORTS;
            // Older versions are derived by removing columns from the version 3 and 4 reports
            // table: below 3 the tempID key goes, and below 2 universal_status goes too.
            if (version < 3) {
                reports = reports.replace(",tempID INTEGER PRIMARY KEY AUTOINCREMENT", "");
            }
            if (version < 2) {
                reports = reports.replace("universal_status integer DEFAULT 0,", "");
            }
            // Only version 4 has the read and dirty flags on comments and notifications, and the
            // type column on notifications. For versions 1 to 3 the upgrade must therefore add
            // them.
            String flags = version == 4 ? ",read integer DEFAULT 0,dirty integer DEFAULT 0" : "";
            old.execSQL(reports);
            old.execSQL("create table comments (_id integer, report_id integer,own integer,timestamp text,text text,isnew text" + flags + ")");
            old.execSQL("create table notifications (_id integer primary key, datetime text,text text,isnew text"
                    + (version == 4 ? ",type integer DEFAULT 0" : "") + flags + ")");
            old.execSQL("create table incidences (_id integer primary key autoincrement ,code text , description text,icon text,lang text,order_value integer,type text)");
            old.execSQL("create table reports_neighborcells (_id integer primary key autoincrement, report_id integer,type text,cid integer,lac integer,psc integer,rssi integer)");
            old.execSQL("create table resources (code text, description text,lang text, UNIQUE (code, lang) ON CONFLICT REPLACE)");
            // The isnew value 'yes' on the old comment and notification is what makes each of them
            // count as new after the upgrade.
            old.execSQL("insert into reports (_id, status, code) values (100, 2, '1')");
            old.execSQL("insert into comments (_id, report_id, own, timestamp, text, isnew) values (7, 100, 0, '20120101000000', 'Kept', 'yes')");
            old.execSQL("insert into notifications (_id, datetime, text, isnew) values (3, '20120101000000', 'Kept', 'yes')");
            old.execSQL("insert into incidences (code, description, icon, lang, order_value, type) values ('1', 'No coverage', 'icon_01', 'en-US', 1, 'D')");
            old.execSQL("insert into resources (code, description, lang) values ('LBL_yes', 'Yes', 'en-US')");
            // Reopening compares this stored schema version with the current one, so the upgrade
            // runs from exactly this version.
            old.setVersion(version);
            old.close();
            // The fetch timestamp is set before every open, and the assertion below shows that
            // each upgrade removes it, whatever the starting version.
            prefs.edit().putString("server_timestamp_get_user_reports", "20120101000000").commit();

            DatabaseManager db = new DatabaseManager(app).open();
            String from = "from version " + version;
            // version 4's reports stay and get an empty id_customer; older tables are rebuilt empty
            Cursor kept = db.getReportsByStatusAndCode(null, 7, 0, true, null);
            // These arguments are the same query reportIds uses to list all stored reports, so a
            // count of 0 means the old reports table was emptied.
            assertEquals(from, version == 4 ? 1 : 0, kept.getCount());
            if (kept.moveToFirst()) {
                assertEquals(from, "", kept.getString(kept.getColumnIndex("id_customer")));
            }
            kept.close();
            assertNull(from, prefs.getString("server_timestamp_get_user_reports", null));
            // comments, notifications and the catalogue are kept; the new flags start at 0
            assertEquals(from, "Kept", db.getCommentsListById(100).get(0).getText());
            // The isnew flags written by the old schema still count after the upgrade, for report
            // 100's comment and for the notification.
            assertEquals(from, 1, db.getNumberNewComments(100));
            assertEquals(from, 1, db.getNumberNewNotifications());
            assertEquals(from, Arrays.asList("No coverage"), descriptions(db.getIncidencesByLang("en-US", "D")));
            assertEquals(from, "Yes", db.getResourcesByLang("en-US", "LBL_yes"));
            // A separate DatabaseHelper reads the raw tables so the new flag columns can be
            // checked with plain SQL selections.
            DatabaseHelper helper = new DatabaseHelper(app);
            SQLiteDatabase check = helper.getReadableDatabase();
            // Each count of 1 means the single old row got 0 rather than NULL in the new columns,
            // since "= 0" never matches NULL.
            assertEquals(from, 1, DatabaseUtils.queryNumEntries(check, "comments", "dirty = 0"));
            assertEquals(from, 1, DatabaseUtils.queryNumEntries(check, "notifications", "type = 0 AND dirty = 0"));
            // Both handles are closed before the next pass deletes the file.
            helper.close();
            db.close();
        }
    }

    @Test
    public void lookupsFallBackToTheDefaultLanguage() throws Exception {
        DatabaseManager db = ApplicationCelreport.getDatabaseManager();
        Incidence incidence = new Incidence();
        incidence.setCode("3");
        incidence.setDescription("Dropped call");
        incidence.setIcon("icon_03");
        incidence.setLang("en-US");
        incidence.setOrder(3);
        incidence.setType("D");
        db.saveIncidences(new LinkedList<Incidence>(Arrays.asList(incidence)));
        Resource resource = new Resource();
        resource.setCode("LBL_yes");
        resource.setDescription("Yes");
        resource.setLang("en-US");
        db.saveResources(new LinkedList<Resource>(Arrays.asList(resource)));

        // pt-PT has the "all" filter only: per type it falls back, the full list does not
        assertEquals(Arrays.asList("Dropped call"), descriptions(db.getIncidencesByLang("pt-PT", "D")));
        assertEquals(Arrays.asList("TODOS"), descriptions(db.getAllIncidencesByLang("pt-PT")));
        // a language with no rows at all gets the default language's
        assertEquals(Arrays.asList("ALL", "Dropped call"), descriptions(db.getAllIncidencesByLang("fr-FR")));
        assertEquals("Dropped call", db.getReportTypeNameByLang("fr-FR", "3"));
        assertEquals("Yes", db.getResourcesByLang("fr-FR", "LBL_yes"));
        // in neither language
        assertNull(db.getReportTypeNameByLang("fr-FR", "99"));
        // When neither the language nor en-US has a row, the type-name lookup returns null, unlike
        // getResourcesByLang, which returns the code itself. An empty type yields an empty cursor.
        assertEquals(0, db.getIncidencesByLang("fr-FR", "O").getCount());
    }

    @Test
    public void saveReportKeepsDraftsByTempIdAndDropsStatusFour() throws Exception {
        DatabaseManager db = ApplicationCelreport.getDatabaseManager();
        // two drafts not sent yet: each row's id becomes its tempID
        Report first = db.saveReport(report(0, 0, 0));
        Report second = db.saveReport(report(0, 0, 0));
        assertTrue(first.getTempId() > 0);
        assertTrue(second.getTempId() > first.getTempId());
        // the server's id for the first draft lands on that row
        db.saveReport(report(41, first.getTempId(), 1));
        // Looked up by server id 41, the row still holds the first draft's tempID, so the draft
        // row was updated and no second row was added.
        Cursor sent = db.getReportById(41);
        assertTrue(sent.moveToFirst());
        assertEquals(first.getTempId(), sent.getInt(sent.getColumnIndex("tempID")));
        sent.close();
        // a tempID with no draft is a new row; saving a known id again updates it
        db.saveReport(report(42, 999, 1));
        db.saveReport(report(42, 999, 3));
        // Id 0 here is the second draft, still unsent, and 41 is the first draft after the
        // server's id was saved.
        assertEquals(Arrays.asList(0, 41, 42), reportIds(db));
        assertEquals(1, db.getReportsStatusCount(null, 3, true));

        // status 4 removes a stored report and stores nothing, comments included, of a new one
        db.saveReport(report(41, first.getTempId(), 4));
        // The save above, with status 4 and draft 41's tempID, deleted that row. Report 43 arrives
        // already at status 4, so neither it nor its comment 8 is written.
        Report removed = report(43, 0, 4);
        Comment comment = new Comment();
        comment.setId(8);
        comment.setText("Closed");
        removed.getComments().add(comment);
        db.saveReport(removed);
        assertEquals(Arrays.asList(0, 42), reportIds(db));
        assertEquals(0, db.getCommentsListById(43).size());
    }

    /**
     * Builds the smallest report these tests need: a server id, a tempID, a status, and report
     * type code "1".
     */
    private static Report report(int id, int tempId, int status) {
        Report report = new Report();
        report.setId(id);
        report.setTempId(tempId);
        report.setStatus(status);
        report.setCode("1");
        return report;
    }

    /** The server ids of all stored reports, sorted. */
    private static List<Integer> reportIds(DatabaseManager db) {
        // Sorting makes the comparison independent of the order in which the query returns rows.
        List<Integer> ids = new ArrayList<Integer>();
        Cursor cursor = db.getReportsByStatusAndCode(null, 7, 0, true, null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getInt(cursor.getColumnIndex("_id")));
        }
        cursor.close();
        Collections.sort(ids);
        return ids;
    }

    /**
     * Keeps the cursor's row order, which the tests compare as the display order, and closes the
     * cursor so callers need not.
     */
    private static List<String> descriptions(Cursor cursor) {
        List<String> list = new ArrayList<String>();
        while (cursor.moveToNext()) {
            list.add(cursor.getString(cursor.getColumnIndex("description")));
        }
        cursor.close();
        return list;
    }
}
