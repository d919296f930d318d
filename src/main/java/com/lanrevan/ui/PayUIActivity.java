package com.lanrevan.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanrevan.base.util.PayUtils2;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.MessageTable;
import com.lanrevan.data.PayEntry;
import com.lanrevan.interfaceClass.DebouncedClickListener;
import com.lanrevan.pay.Client;
import com.lanrevan.pay.IPayCallback;
import com.lanrevan.pay.LanreVan;
import com.lanrevan.pay.PublisherCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/**
 * The screen LanreVan.payByUI starts with the PayEntry extra "entry": it shows the item, its price
 * and a channel of the SIM's country, lets the user pick another channel, and pays with the
 * LanreVan method of that channel and the entry's values.
 */
public class PayUIActivity extends Activity {
	/** The channels payByCashcard takes. */
	private static final List<String> CARD_CHANNELS = Arrays.asList("12call", "truemoney", "dtac",
			"happy", "bluecoins", "mobifone", "vinaphone", "viettel", "vtc", "lytocard", "indomog");
	/** Card channels without a serial number, as in BlueManager's card dialog. */
	private static final List<String> CARD_ONLY_CHANNELS = Arrays.asList("12call", "truemoney",
			"bluecoins", "lytocard", "indomog");

	private PayEntry entry;
	private List<String> channels;
	private String channel;
	private ImageView channelIcon;
	private TextView channelName;
	private EditText cardInput;
	private EditText serialInput;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		entry = (PayEntry) getIntent().getSerializableExtra("entry");
		if (entry == null) {
			finish();
			return;
		}
		setContentView(PayUtils2.getResourceId(this, "layout", "bluep_activity_pay_ui"));
		((TextView) findViewById(viewId("tv_props_name"))).setText(entry.getPropsName());
		((TextView) findViewById(viewId("tv_price"))).setText(entry.getPrice() + " " + entry.getCurrency());
		channelIcon = (ImageView) findViewById(viewId("iv_channel_icon"));
		channelName = (TextView) findViewById(viewId("tv_channel_name"));
		cardInput = (EditText) findViewById(viewId("et_card_no"));
		serialInput = (EditText) findViewById(viewId("et_serial_no"));

		// Row 0 lists some channels twice; each is offered once.
		channels = new ArrayList<String>(new LinkedHashSet<String>(
				Arrays.asList(PublisherCode.PUBLISHERS_COUNTRY[countryRow()])));
		showChannel(channels.get(0));

		findViewById(viewId("ll_channel")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SelectChannelPop pop = new SelectChannelPop(PayUIActivity.this, channel, channels);
				pop.setOnSelectItemListener(new SelectChannelPop.OnSelectItemListener() {
					@Override
					public void onSelectItem(String select) {
						showChannel(select);
					}
				});
				pop.showPopupWindow(v);
			}
		});
		findViewById(viewId("btn_pay")).setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onNoDoubleClick(View v) {
				if (!pay()) {
					lastClickTime = 0;
				}
			}
		});
	}

	/** The row of PublisherCode.PUBLISHERS_COUNTRY for the SIM's country. */
	private static int countryRow() {
		switch (Client.CONTRY_CODE) {
		case 66:
			return 1;
		case 84:
			return 2;
		case 62:
			return 3;
		default:
			return 0;
		}
	}

	/** Shows the channel's icon and name, and the card fields it needs. */
	private void showChannel(String select) {
		channel = select;
		channelIcon.setImageResource(PayUtils2.getResourceId(this, "drawable", "bluep_icon_" + select.toLowerCase(Locale.ROOT)));
		channelName.setText(PayUtils2.getChannelDisplayName(select));
		boolean card = CARD_CHANNELS.contains(select);
		cardInput.setVisibility(card ? View.VISIBLE : View.GONE);
		serialInput.setVisibility(card && !CARD_ONLY_CHANNELS.contains(select) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Pays with the chosen channel. The screen stays open: the method's dialogs and its result
	 * dialog are shown on it. An empty card field shows a tip at that field instead, and false is
	 * returned.
	 */
	private boolean pay() {
		LanreVan lanreVan = LanreVan.getInstance();
		IPayCallback callback = BlueManager.getPayCallback();
		String tranId = entry.getTransactionId();
		if (CARD_CHANNELS.contains(channel)) {
			String card = cardInput.getText().toString().trim();
			String serial = serialInput.getText().toString().trim();
			if (card.length() == 0) {
				new ErrorTips(this).showTips(cardInput, MessageTable.getMessage((byte) 4));
				return false;
			}
			if (serialInput.getVisibility() == View.VISIBLE && serial.length() == 0) {
				new ErrorTips(this).showTips(serialInput, MessageTable.getMessage((byte) 4));
				return false;
			}
			lanreVan.payByCashcard(this, entry.getCustomId(), tranId, entry.getPropsName(), channel,
					card, serial, callback);
		} else if (channel.equals("SMS")) {
			lanreVan.payBySMS(this, tranId, entry.getCurrency(), entry.getPrice(), entry.getSmsId(),
					entry.getPropsName(), false, callback);
		} else if (channel.equals("SMSV2")) {
			lanreVan.payBySMSV2(this, tranId, entry.getCurrency(), entry.getPrice(), entry.getSmsId(),
					entry.getPropsName(), "", false, callback);
		} else if (channel.equals("bankcharge")) {
			lanreVan.payByBank(this, tranId, entry.getCurrency(), entry.getPrice(), entry.getPropsName(),
					channel, false, callback);
		} else if (channel.equals("line") || channel.equals("vnbank") || channel.equals("idbank")) {
			lanreVan.payByWallet(this, entry.getCustomId(), tranId, entry.getCurrency(), entry.getPrice(),
					entry.getPropsName(), channel, entry.scheme, false, callback);
		} else {
			// atm, atm_permata, atm_mandiri and otc
			lanreVan.payByOffline(this, tranId, entry.getCustomId(), entry.getCurrency(), entry.getPrice(),
					entry.getPropsName(), channel, false, callback);
		}
		return true;
	}

	private int viewId(String name) {
		return PayUtils2.getResourceId(this, "id", name);
	}
}
