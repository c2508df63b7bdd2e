package com.evrafen.celreport;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pt.vodafone.netreport.R;

/**
 * Balloon content for one item: title, snippet and comment count.
 */
public class BalloonOverlayView<Item extends ActivityReportsList.MyOverlayItem> extends FrameLayout {

	private LinearLayout layout;
	private TextView title;
	private TextView report_hour;
	private TextView comments;
	/**
	 * Create a new BalloonOverlayView
	 * @param context - The activity context.
	 * @param balloonBottomOffset - The bottom padding (in pixels) to be applied 
	 * when rendering this view.
	 */
	public BalloonOverlayView(Context context, int balloonBottomOffset) {
		super(context);
		// Side padding is 10 pixels. The bottom padding lifts the balloon by the marker offset.
		setPadding(10, 0, 10, balloonBottomOffset);
		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// When a root is given, inflate attaches the layout to it and returns that root, so
		// lookups on v search the inner layout.
		View v = inflater.inflate(R.layout.balloon_layout, layout);

		title = (TextView) v.findViewById(R.id.report_type);
		report_hour = (TextView) v.findViewById(R.id.report_hour);
		comments = (TextView) v.findViewById(R.id.report_balloon_text);
		
		RelativeLayout close = (RelativeLayout) v.findViewById(R.id.info_container);
		close.setOnClickListener(new OnClickListener(){
			
			@Override
			public void onClick(View v) {
				// Only the inner layout is hidden. setData makes it visible again for the next
				// item.
				layout.setVisibility(View.GONE);
			}
		});
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;
		addView(layout, params);
	}

	/**
	 * Sets the view data from a given overlay item
	 * @param item - The overlay item containing the relevant view data 
	 * (title, snippet and number of comments)
	 */
	public void setData(Item item) {
		layout.setVisibility(VISIBLE);
		if (item.getTitle() != null) {
			title.setVisibility(VISIBLE);
			title.setText(item.getTitle());
		} else {
			title.setVisibility(GONE);
		}
		if (item.getSnippet() != null) {
			report_hour.setVisibility(VISIBLE);
			report_hour.setText(item.getSnippet());
		} else {
			report_hour.setVisibility(GONE);
		}
		
		
		// A count of 0 or less shows "0", and the view's visibility is left unchanged in that
		// case.
		if(item.getNComments() > 0){
			comments.setVisibility(VISIBLE);
			comments.setText(String.valueOf(item.getNComments()));
		} else {
			comments.setText("0");
		}
	}
}
