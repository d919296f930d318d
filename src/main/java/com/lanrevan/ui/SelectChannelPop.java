/*
 * A centered popup list of payment channels that dims the activity window while it is open. The
 * constructor stores the publisher and channel list, inflates the layout, and restores full window
 * opacity on dismiss. initViews sizes the list, marks the current publisher (or row 0) through
 * ChannelAdapter.setSelectItem, and wires the row and close handlers. Tapping a row marks it,
 * passes its channel string to the OnSelectItemListener if one is set, and closes the popup.
 * showPopupWindow is a toggle.
 */
package com.lanrevan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanrevan.base.util.PayUtils2;
import com.lanrevan.data.MessageTable;

import java.util.List;
import java.util.Locale;

public class SelectChannelPop extends PopupWindow {

	private Context context;
	private View rootView;
	private ListView listView;
	private TextView titleText;
	private ImageView closeButton;
	/**
	 * The channel to mark as selected when the popup opens, if the list contains it.
	 */
	private String publisher;
	private List<String> channels;
	private OnSelectItemListener selectListener;
	private ChannelAdapter adapter;

	public SelectChannelPop(final Activity context, final String pub, List<String> channels) {
		this.context = context;
		this.publisher = pub;
		this.channels = channels;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(PayUtils2.getResourceId(context, "layout", "bluep_pay_list"), null);
		setContentView(rootView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		setFocusable(true);
		setOutsideTouchable(true);
		update();
		setBackgroundDrawable(new ColorDrawable(0));
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(context, 1f);
			}
		});
		initViews(context);
	}

	/**
	 * Sets the whole activity window's alpha: 0.5 while shown, 1 after dismissal.
	 */
	public void backgroundAlpha(Activity context, float bgAlpha) {
		WindowManager.LayoutParams lp = context.getWindow().getAttributes();
		lp.alpha = bgAlpha; //0.0-1.0
		context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		context.getWindow().setAttributes(lp);
	}

	private void initViews(final Activity context) {
		titleText = (TextView) rootView.findViewById(PayUtils2.getResourceId(context, "id", "tv_title"));
		closeButton = (ImageView) rootView.findViewById(PayUtils2.getResourceId(context, "id", "btn_close"));
		listView = (ListView) rootView.findViewById(PayUtils2.getResourceId(context, "id", "listview"));
		// The list is capped at two thirds of the screen height.
		int listViewHeight = PayUtils2.getScreenHeight(context) * 2/3;

		titleText.setText(MessageTable.getMessage((byte) 42));
		adapter = new ChannelAdapter(channels, context);
		listView.setAdapter(adapter);
		// Row 0 is measured to estimate the list height, so channels must not be empty. With 150
		// px rows, 10 channels give 1500 px, which is more than 1280 px (two thirds of 1920), so
		// the height is fixed at 1280 and the list scrolls.
		View listItem = adapter.getView(0, null, listView);
		listItem.measure(0, 0);
		if(listItem.getMeasuredHeight() * channels.size() > listViewHeight){
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height =listViewHeight;
			listView.setLayoutParams(params);
		}else{
			ViewGroup.LayoutParams params = listView.getLayoutParams();
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			params.height =ViewGroup.LayoutParams.WRAP_CONTENT;
			listView.setLayoutParams(params);
		}

		// An unknown publisher falls back to marking the first row.
		if(channels.contains(publisher)){
			adapter.setSelectItem(channels.indexOf(publisher));
			// Redraws the rows so that the check mark follows selectedIndex.
			adapter.notifyDataSetInvalidated();
		}else{
			adapter.setSelectItem(0);
			adapter.notifyDataSetInvalidated();
		}
		// Marks the tapped row and sends its channel string to the listener. Closing the popup
		// then restores the window alpha through the dismiss listener.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setSelectItem(position);
				adapter.notifyDataSetInvalidated();
				if(selectListener != null){
					selectListener.onSelectItem((String) adapter.getItem(position));
				}
				dismiss();
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	/**
	 * A second call while the popup is showing dismisses it instead of showing it again.
	 */
	public void showPopupWindow(View parent) {
		if (!isShowing()) {
			backgroundAlpha((Activity) context, 0.5f);
			showAtLocation(parent, Gravity.CENTER, 0, 0);
		} else {
			dismiss();
		}
	}

	public void setOnSelectItemListener(OnSelectItemListener listener){
		selectListener = listener;
	}

	/**
	 * Builds one row per channel string. Rows reuse their view holder, and each row shows its
	 * icon, display name, check mark and divider.
	 */
	class ChannelAdapter extends BaseAdapter {
		private Context context;
		private List<String> channels;

		public ChannelAdapter(List<String> channels, Context context) {
			this.channels = channels;
			this.context = context;
		}

		@Override
		public int getCount() {
			return channels.size();
		}

		@Override
		public Object getItem(int position) {
			return channels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("DefaultLocale")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(PayUtils2.getResourceId(context, "layout", "bluep_item_channel2"), null);
				holder.iv_channel_icon = (ImageView) convertView.findViewById(PayUtils2.getResourceId(context, "id", "iv_channel_icon"));
				holder.tv_channel_name = (TextView) convertView.findViewById(PayUtils2.getResourceId(context, "id", "tv_channel_name"));
				holder.iv_selected = (ImageView) convertView.findViewById(PayUtils2.getResourceId(context, "id", "iv_selected"));
				holder.divider = convertView.findViewById(PayUtils2.getResourceId(context, "id", "divider"));
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}
			
			String channel_name = channels.get(position);
			// The icon resource name comes from the channel, so "VNBank" looks up
			// "bluep_icon_vnbank". Locale.ROOT keeps the lowercasing the same in every device
			// locale.
			holder.iv_channel_icon.setImageResource(PayUtils2.getResourceId(context, "drawable", "bluep_icon_" + channel_name.toLowerCase(Locale.ROOT)));
			holder.tv_channel_name.setText(PayUtils2.getChannelDisplayName(channel_name));
			
			// Only the row equal to selectedIndex shows the check mark.
			if(position == selectedIndex){
				holder.iv_selected.setVisibility(View.VISIBLE);
			}else{
				holder.iv_selected.setVisibility(View.GONE);
			}
			// The last row hides its divider.
			if(position == channels.size() -1){
				holder.divider.setVisibility(View.GONE);
			} else{
				holder.divider.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
		
		class ViewHolder{
			public ImageView iv_channel_icon;
			public TextView tv_channel_name;
			public ImageView iv_selected;
			public View divider;
		}
		
		public void setSelectItem(int selectItem) {
			this.selectedIndex = selectItem;
		}
		/**
		 * Starts at -1, so no row is marked until setSelectItem is called.
		 */
		private int selectedIndex = -1;
	}

	 /**
	  * Receives the channel string of the tapped row.
	  */
	 interface OnSelectItemListener{
		abstract void onSelectItem(String select);
	}

}
