/*
 * A popup with a fixed width of 200 dp that shows one error message next to an anchor view. The
 * constructor inflates the layout and binds its text view. showTips works as a toggle: it shows
 * the message when the popup is hidden and dismisses it when it is showing.
 */
package com.lanrevan.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanrevan.base.util.PayUtils2;

public class ErrorTips extends PopupWindow {
	
	private Context context;
	private TextView tipText;
	private View rootView;

	public ErrorTips(Activity context) {
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(PayUtils2.getResourceId(context, "layout", "bluep_error_tips"), null);
		setContentView(rootView);
		setWidth(PayUtils2.dip2px(context, 200.0F));
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		update();
		// A transparent background drawable is set so that touches outside the popup dismiss it.
		setBackgroundDrawable(new ColorDrawable(0));
		bindViews();
	}

	private void bindViews() {
		tipText = (TextView) rootView.findViewById(PayUtils2.getResourceId(context, "id", "tv_error_msg"));
	}

	public void showTips(View anchor, String msg){
		if(!isShowing()){
			tipText.setText(msg);
			
			// Measuring with UNSPECIFIED gives the text's natural height before the popup is
			// placed.
			int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
	        tipText.measure(w, h);
	        int height = anchor.getMeasuredHeight();  
	        int tipHeight = tipText.getMeasuredHeight();
	        int padding = PayUtils2.dip2px(context, 35.0F);
			// x lines up the right edges, anchor width minus 200 dp. y lifts the popup above the
			// anchor. At 3x density with a 100 px anchor and a 40 px tip, y = -100 - 40 - 105 =
			// -245. The anchor must already have been measured.
			showAsDropDown(anchor, anchor.getMeasuredWidth()-getWidth(), -height-tipHeight-padding);
		} else {
			dismiss();
		}
	}
}
