/*
 * Robolectric tests of PayUIActivity. The first test drives a whole payment through a Phone
 * started from key=value arguments, and the other two build the screen directly and work its
 * views. screen sets the static Client.CONTRY_CODE before the activity is built, so the country it
 * gives decides which channel rows appear. channels opens the channel popup and reads its rows,
 * and pick relies on that popup being the latest one. tapPay idles the main looper and then
 * expects an ErrorTips popup to be showing.
 */
package com.lanrevan.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.MessageTable;
import com.lanrevan.data.PayEntry;
import com.lanrevan.example.Phone;
import com.lanrevan.pay.BlueMessage;
import com.lanrevan.pay.Client;
import com.lanrevan.pay.IPayCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 10: the pay screen payByUI starts, its channel list and its card-field check. */
@RunWith(RobolectricTestRunner.class)
public class PayUIActivityTest {

	@Test
	public void payByUIPaysWithTheChannelPickedOnTheScreen() throws Exception {
		Phone p = new Phone(Phone.parse(new String[] { "imsi=520011000000001", "channel=truemoney", "card=12345678901234" }));
		try {
			p.start();
			// With paid set, charge queries report success, so the first payment is expected to
			// finish with 200.
			p.server.setPaid(true);
			p.pay("ui");
			// settle takes the number of results expected so far, which is why the second call
			// passes 2.
			p.settle(1);
			assertEquals(1, p.host.payResults.size());
			BlueMessage m = p.host.payResults.get(0);
			assertEquals(200, m.getCode());
			assertEquals("truemoney", m.getPublisher());
			assertEquals("1", m.getTransactionId());

			// Changing args after the first payment makes the next payment go out with price 0,
			// and that one must come back as 402 with the given text.
			p.args.put("price", "0");
			p.pay("ui");
			p.settle(2);
			assertEquals(402, p.host.payResults.get(1).getCode());
			assertEquals("price can not be 0", p.host.payResults.get(1).getDesc());
		} finally {
			p.stop();
		}
	}

	@Test
	public void channelListFollowsTheSimCountry() {
		assertEquals(Arrays.asList("SMS", "SMSV2", "bankcharge", "line", "bluecoins", "12call", "truemoney", "dtac", "happy"),
				channels(screen(66)));
		assertEquals(Arrays.asList("SMS", "SMSV2", "idbank", "lytocard", "indomog", "atm", "atm_permata", "atm_mandiri", "otc"),
				channels(screen(62)));
		// any other country: every channel of row 0, each once
		List<Object> all = channels(screen(86));
		// Country 86 has no list of its own. Comparing the list size with the size of a HashSet of
		// the rows shows that none of the 20 rows repeats.
		assertEquals(20, all.size());
		assertEquals(20, new java.util.HashSet<Object>(all).size());

		PayUIActivity vn = screen(84);
		assertEquals(Arrays.asList("SMS", "SMSV2", "vnbank", "viettel", "mobifone", "vinaphone", "vtc"), channels(vn));
		PopupWindow pop = latestPopup();
		ListView list = (ListView) pop.getContentView().findViewById(id("listview"));
		// Position 3 of the Vietnamese list is "viettel". Picking it closes the popup, shows the
		// name "Viettel" and makes both the card and serial fields visible.
		list.performItemClick(null, 3, 3);
		assertFalse(pop.isShowing());
		assertEquals("Viettel", ((TextView) vn.findViewById(id("tv_channel_name"))).getText().toString());
		assertEquals(View.VISIBLE, vn.findViewById(id("et_card_no")).getVisibility());
		assertEquals(View.VISIBLE, vn.findViewById(id("et_serial_no")).getVisibility());
	}

	@Test
	public void emptyCardFieldShowsATipAndPaysNothing() {
		final List<BlueMessage> results = new ArrayList<BlueMessage>();
		BlueManager.setPayCallback(new IPayCallback() {
			@Override
			public String onPrepared() {
				return null;
			}

			@Override
			public void onFinished(BlueMessage message) {
				results.add(message);
			}
		});
		PayUIActivity ui = screen(66);
		View card = ui.findViewById(id("et_card_no"));
		View serial = ui.findViewById(id("et_serial_no"));
		// On the Thai screen both input fields stay hidden until a channel that needs them is
		// picked.
		assertEquals(View.GONE, card.getVisibility());
		assertEquals(View.GONE, serial.getVisibility());

		// truemoney shows only the card field. Tapping pay with that field empty brings up the tip
		// with MessageTable message 4.
		pick(ui, "truemoney");
		assertEquals(View.VISIBLE, card.getVisibility());
		assertEquals(View.GONE, serial.getVisibility());
		PopupWindow tip = tapPay(ui);
		assertEquals(MessageTable.getMessage((byte) 4), text(tip.getContentView().findViewById(id("tv_error_msg"))));
		// a rejected tap doesn't hold back the next one
		PopupWindow again = tapPay(ui);
		assertNotSame(tip, again);

		// dtac also shows the serial field. With a card number entered but the serial still empty,
		// the tap still gives a new tip, and results stays empty, so nothing was paid.
		pick(ui, "dtac");
		assertEquals(View.VISIBLE, serial.getVisibility());
		((TextView) card).setText("123");
		assertNotSame(again, tapPay(ui));
		assertEquals(0, results.size());
	}

	private static PayUIActivity screen(int country) {
		// The activity picks up the country from this static when it is built, so it must be set
		// before buildActivity. The value stays set after this call returns.
		Client.CONTRY_CODE = country;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayUIActivity.class);
		intent.putExtra("entry", new PayEntry(101, "2001", "1", "c1", "1000", 1, "gems", "THB", 0));
		// setup takes the activity through create, start and resume, so its views can be found.
		return Robolectric.buildActivity(PayUIActivity.class, intent).setup().get();
	}

	private static List<Object> channels(PayUIActivity ui) {
		// The click opens the channel popup, and latestPopup must be read after it so that it
		// returns this popup.
		ui.findViewById(id("ll_channel")).performClick();
		ListView list = Phone.laidOut((ListView) latestPopup().getContentView().findViewById(id("listview")));
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < list.getCount(); i++) {
			rows.add(list.getItemAtPosition(i));
		}
		return rows;
	}

	private static void pick(PayUIActivity ui, String channel) {
		int row = channels(ui).indexOf(channel);
		((ListView) latestPopup().getContentView().findViewById(id("listview"))).performItemClick(null, row, row);
	}

	/** Taps pay and returns the tip it shows. */
	private static PopupWindow tapPay(PayUIActivity ui) {
		ui.findViewById(id("btn_pay")).performClick();
		// Idling the main looper runs the work that was posted, so the tip exists before
		// latestPopup is read.
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow tip = latestPopup();
		assertTrue(tip instanceof ErrorTips && tip.isShowing());
		return tip;
	}

	private static PopupWindow latestPopup() {
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static String text(View v) {
		return ((TextView) v).getText().toString();
	}

	/**
	 * The view id is looked up by name in the application's package; getIdentifier gives 0 for an
	 * unknown name.
	 */
	private static int id(String name) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
				RuntimeEnvironment.getApplication().getPackageName());
	}
}
