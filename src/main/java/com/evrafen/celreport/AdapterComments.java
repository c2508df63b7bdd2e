/*
 * Binds each comment row from a cursor into comment_layout. Own comments get one background colour
 * and all others another. The stored timestamp is formatted by TimeUtils before it is shown. The
 * cursor must provide own, timestamp and text columns.
 */
package com.evrafen.celreport;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evrafen.celreport.constants.ConstantsApplication;
import com.evrafen.celreport.utils.TimeUtils;

import pt.vodafone.netreport.R;

public class AdapterComments extends ResourceCursorAdapter {

	public AdapterComments(Context context, Cursor c) {
		// Flags of 0 register no content observer, so rows refresh only when the caller swaps or
		// changes the cursor.
		super(context, R.layout.comment_layout, c, 0);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		final String owner = cursor.getString(cursor.getColumnIndex("own"));

		final RelativeLayout commentContainer = (RelativeLayout) view.findViewById(R.id.comment_layout);
		
		// The own value is compared as a string, ignoring case, so it must be non-null in every
		// row.
		if(owner.equalsIgnoreCase(ConstantsApplication.COMMENT_IS_OWNER)){
			commentContainer.setBackgroundColor(context.getResources().getColor(R.color.report_comment_bg_color_own));
		}else{
			commentContainer.setBackgroundColor(context.getResources().getColor(R.color.report_comment_color));
		}
		String time = cursor.getString(cursor.getColumnIndex("timestamp"));
		time = TimeUtils.getTimeFromTimestamp(time);

		final TextView timestamp = (TextView) view.findViewById(R.id.date_info);
		timestamp.setText(time);

		final TextView textView = (TextView) view.findViewById(R.id.comments_text);
		textView.setText(cursor.getString(cursor.getColumnIndex("text")));
	}
}
