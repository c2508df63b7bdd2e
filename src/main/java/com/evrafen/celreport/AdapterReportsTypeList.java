/*
 * Lists report types from a cursor in the platform's select_dialog_item layout, showing the
 * description column. getItem turns the row at a position into an Incidence filled from
 * order_value, type, description and code, so callers receive an object instead of the positioned
 * cursor.
 */
package com.evrafen.celreport;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.TextView;

import com.evrafen.celreport.pojos.Incidence;

public class AdapterReportsTypeList extends ResourceCursorAdapter {

	// Constructor //

	public AdapterReportsTypeList(Context context, Cursor c) {
		super(context, android.R.layout.select_dialog_item, c, 0);
	}

	// Methods //

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		final String type = cursor.getString(cursor.getColumnIndex("description"));

		final TextView reportTextView = (TextView) view.findViewById(android.R.id.text1);
		reportTextView.setText(type);
	}

	@Override
	public Object getItem(int position) {

		final Cursor cursor = getCursor();
		// Moves the adapter's own cursor, so after this call it points at the requested row. A new
		// Incidence is built on every call.
		cursor.moveToPosition(position);
		final Incidence incidence = new Incidence();
		incidence.setOrder(cursor.getInt(cursor.getColumnIndex("order_value")));
		incidence.setType(cursor.getString(cursor.getColumnIndex("type")));
		incidence.setDescription(cursor.getString(cursor.getColumnIndex("description")));
		incidence.setCode(cursor.getString(cursor.getColumnIndex("code")));
		return incidence;
		
	}
}
