/*
 * Binds each report row. The title is the report type name for the row's code and locale, prefixed
 * with id_customer when present. A balloon shows the total comment count and turns active when
 * DatabaseManager reports new comments. Users whose permissions equal PERMISSIONS_ADVANCED get
 * icon backgrounds coloured by status; everyone else gets operator styling driven by
 * universal_status. The hour and location text come last, with localised fallbacks when no
 * location is stored. Each bound row runs three lookups on the shared DatabaseManager.
 */
package com.evrafen.celreport;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.database.DatabaseManager;
import com.evrafen.celreport.pojos.Comment;
import com.evrafen.celreport.utils.TimeUtils;

import java.util.LinkedList;

import pt.vodafone.netreport.R;

public class AdapterReportsList extends ResourceCursorAdapter {

	// Variables //

	private DatabaseManager mDatabaseManager;
	private String mLocale;
	private ApplicationCelreport mAppContext;

	// Constructor //

	public AdapterReportsList(Context context, Cursor c,
			DatabaseManager databaseManager) {
		super(context, R.layout.report_list_cell, c);
		mDatabaseManager = ApplicationCelreport.getDatabaseManager();
		mLocale = ApplicationCelreport.getLocale();
		// The cast means the app must run with ApplicationCelreport as its Application class,
		// because permissions are read from it.
		mAppContext = (ApplicationCelreport) context.getApplicationContext();
	}

	// Methods //

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		final String code = cursor.getString(cursor.getColumnIndex("code"));
		final String reportType = mDatabaseManager.getReportTypeNameByLang(
				mLocale, code);
		final String idCustomer = cursor.getString(cursor.getColumnIndex("id_customer"));

		final TextView reportTypeTextView = (TextView) view.findViewById(R.id.report_type);
		final TextView balloonTextView = (TextView) view.findViewById(R.id.report_balloon_text);
		final TextView reportHour = (TextView) view.findViewById(R.id.report_hour);
		final TextView reportLocal = (TextView) view.findViewById(R.id.report_local);
		final ImageView img = (ImageView) view.findViewById(R.id.icon);
		final RelativeLayout bgBalloon = (RelativeLayout) view.findViewById(R.id.report_balloon);
		final RelativeLayout iconContainer = (RelativeLayout) view.findViewById(R.id.icon_container);

		String finalReportType = reportType;
		if (!TextUtils.isEmpty(idCustomer)) {
			// For example, id_customer 12 and a type name Coverage give the title "12 Coverage".
			finalReportType = idCustomer + " " + finalReportType;
		}

		reportTypeTextView.setText(finalReportType);

		// The drawable name is built from the code read as an int: code 5 gives icon_28_005 and
		// code 12 gives icon_28_0012.
		final String iconName = "icon_28" + "_00"
				+ cursor.getInt(cursor.getColumnIndex("code"));
		final int id = cursor.getInt(cursor.getColumnIndex("_id"));
		final LinkedList<Comment> commentList = mDatabaseManager
				.getCommentsListById(id);
		// Any count above zero switches to the active balloon, but the number shown below is the
		// total comment count, not the new ones.
		final int numberNewComments = mDatabaseManager.getNumberNewComments(id);
		if (numberNewComments > 0) {
			bgBalloon.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.cell_balloon_active));
		} else {
			bgBalloon.setBackgroundDrawable(context.getResources().getDrawable(
					R.drawable.cell_balloon));
		}
		// A null list from getCommentsListById shows as zero comments.
		if (commentList != null) {
			balloonTextView.setText(commentList.size() + "");
		} else {
			balloonTextView.setText("0");
		}

		int universalStatus = cursor.getInt(cursor.getColumnIndex("universal_status"));
		int status = cursor.getInt(cursor.getColumnIndex("status"));

		// getPermissions must already be set and non-null here, because equals is called on it.
		final boolean isVip = mAppContext.getPermissions().equals(ConstantsApplication.PERMISSIONS_ADVANCED);
		// Non-advanced users see the operator logo for UNIVERSAL_STATUS_LOGO; every other case
		// looks up the per-code icon.
		if (!isVip && universalStatus == ConstantsApplication.UNIVERSAL_STATUS_LOGO) {
			img.setImageResource(R.drawable.state_cell_operator_logo_icon);
		} else {
			final int drawableID = context.getResources().getIdentifier(
					iconName, "drawable", context.getPackageName());
			// getIdentifier returns 0 when no drawable has that name, so the image is cleared.
			if (drawableID == 0) {
				img.setImageBitmap(null);
			} else {
				img.setImageResource(drawableID);
			}
		}

		// A status outside the four listed sets no background, so a recycled row keeps the one set
		// for its previous report. The same holds in the else branch for other universal_status
		// values.
		if (isVip) {
			if (status == ConstantsApplication.REPORT_STATUS_CLOSED) {
				iconContainer
						.setBackgroundResource(R.drawable.state_cell_green);
			} else if (status == ConstantsApplication.REPORT_STATUS_PROGRESS) {
				iconContainer
						.setBackgroundResource(R.drawable.state_cell_yellow);
			} else if (status == ConstantsApplication.REPORT_STATUS_OPEN) {
				iconContainer.setBackgroundResource(R.drawable.state_cell_red);
			} else if (status == ConstantsApplication.REPORT_STATUS_PENDING) {
				iconContainer.setBackgroundResource(R.drawable.state_cell_gray);
			}
		} else {
			if (universalStatus == ConstantsApplication.UNIVERSAL_STATUS_OPEN) {
				iconContainer
						.setBackgroundResource(R.drawable.state_cell_operator_neutral);
			} else if (universalStatus == ConstantsApplication.UNIVERSAL_STATUS_LOGO) {
				iconContainer
						.setBackgroundResource(R.drawable.state_cell_operator);
			} else if (universalStatus == 0) {
				iconContainer.setBackgroundResource(R.drawable.state_cell_gray);
			}
		}

		String hour = cursor.getString(cursor.getColumnIndex("datetime"));
		hour = TimeUtils.getTimeFromTimestamp(hour);
		reportHour.setText(hour);

		final String location = cursor.getString(cursor.getColumnIndex("location"));
		// The literal string "null" is treated like a missing value and gets the unknown-location
		// text. An empty string gets the no-position text instead.
		if (location == null || location.compareTo("null") == 0) {

			reportLocal.setText(", "
					+ mDatabaseManager.getResourcesByLang(mLocale,
							ConstantsApplication.RESOURCE_UNKNOWN_LOCATION));
		} else {
			if (location.length() == 0) {

				reportLocal.setText(", "
						+ mDatabaseManager.getResourcesByLang(mLocale,
								ConstantsApplication.RESOURCE_NO_POSITION));
			} else {
				reportLocal.setText(", " + location);
			}
		}
	}
}
