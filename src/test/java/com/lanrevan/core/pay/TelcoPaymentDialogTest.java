package com.lanrevan.core.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanrevan.base.util.PayUtils2;
import com.lanrevan.data.MessageTable;
import com.lanrevan.data.PriceNode;
import com.lanrevan.example.Phone;
import com.lanrevan.pay.BlueMessage;
import com.lanrevan.pay.Client;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

/** Job 4: the Indonesian telco dialog (pay type 11), from the host's call to onFinished. */
@RunWith(RobolectricTestRunner.class)
public class TelcoPaymentDialogTest {
	private Phone p;

	private Phone start(String... args) throws Exception {
		if (p != null) {
			p.stop();
		}
		p = new Phone(Phone.parse(args));
		p.start();
		return p;
	}

	@After
	public void tearDown() {
		if (p != null) {
			p.stop();
		}
	}

	@Test
	public void xlNumberIsSubmittedAndTheConfirmationSmsAnswered() throws Exception {
		start("imsi=510114002200001", "currency=IDR", "price=5000", "phone=081812345678", "auto=yes");
		p.server.setPaid(true);
		p.pay("smsv2");
		p.settle(1);
		assertEquals("xl", p.server.confirmingTelco("6281812345678"));
		assertEquals(1, p.host.payResults.size());
		assertEquals(200, p.host.payResults.get(0).getCode());
		assertEquals("SMS", p.host.payResults.get(0).getPublisher());
	}

	@Test
	public void telkomselKeywordSmsInBothModes() throws Exception {
		// mode 1: the number, then the keyword the server returns, sent by the app
		start("imsi=510104012200001", "currency=IDR", "price=5000", "phone=081234567890");
		p.server.setPaid(true);
		p.pay("smsv2");
		p.settle(1);
		assertEquals(200, p.host.payResults.get(0).getCode());
		// mode 0: the order id in the SMS, which the user sends from the SMS app
		start("imsi=510104002200001", "currency=IDR", "price=5000", "send=edit");
		p.pay("smsv2");
		p.settle(1);
		BlueMessage m = p.host.payResults.get(0);
		assertEquals(200, m.getCode());
		assertTrue(log("request http://sms.gateway.example/charge/order/generateOrder ").contains(m.getTransactionId()));
	}

	@Test
	public void telcoFallsBackToSimOneAndItsChoiceSwitchesTheSim() throws Exception {
		start("imsi=510114002200001", "currency=IDR", "price=5000", "telco=foo");
		String imsi1 = Client.m_iIMSI;
		HashMap<String, PriceNode> list2 = new HashMap<String, PriceNode>();
		Client.telcoName2 = "smartfren";
		Client.m_iIMSI2 = "510281234567890";
		Client.m_iOperatorId2 = 9;
		Client.m_hashChargeList2 = list2;
		PayUtils2.sim2Data = Client.m_iIMSI2;
		try {
			p.pay("smsv2");
			Dialog d = telcoDialog();
			assertEquals("xl", Client.telcoName);
			assertTrue(checkBox(d, "rb_xl").isChecked());
			assertEquals(View.GONE, view(d, "rb_telkomsel").getVisibility());
			assertEquals(View.VISIBLE, view(d, "cb_auto").getVisibility());

			view(d, "rb_smartfren").performClick();
			assertEquals(1, PayUtils2.simIndex);
			assertEquals("510281234567890", Client.m_iIMSI);
			assertEquals(9, Client.m_iOperatorId);
			assertSame(list2, Client.m_hashChargeList);
			assertEquals(View.VISIBLE, view(d, "cb_smartfren_auto").getVisibility());
			// a telco on neither SIM keeps the last SIM and offers no auto reply
			checkBox(d, "cb_auto").setChecked(true);
			view(d, "rb_indosat").performClick();
			assertEquals("510281234567890", Client.m_iIMSI);
			assertEquals(View.GONE, view(d, "cb_auto").getVisibility());
			assertFalse(checkBox(d, "cb_auto").isChecked());
			view(d, "rb_xl").performClick();
			assertEquals(0, PayUtils2.simIndex);
			assertEquals(imsi1, Client.m_iIMSI);
			assertEquals(View.VISIBLE, view(d, "cb_auto").getVisibility());

			// an empty or invalid number: its toast, and the dialog stays
			View confirm = view(d, "btn_lanrevan_opt_confirm");
			confirm.performClick();
			assertEquals(MessageTable.getMessage((byte) 2), ShadowToast.getTextOfLatestToast());
			((TextView) view(d, "et_bluep_phone")).setText("081234567890");
			confirm.performClick();
			assertEquals("This is not a valid xl phone number", ShadowToast.getTextOfLatestToast());
			assertTrue(d.isShowing());
			view(d, "btn_cancel").performClick();
			until(() -> !p.host.payResults.isEmpty());
			assertEquals(603, p.host.payResults.get(0).getCode());
		} finally {
			Client.m_iIMSI2 = null;
			PayUtils2.sim2Data = null;
			PayUtils2.simIndex = 0;
		}
	}

	@Test
	public void smartfrenConfirmAsksThenVerifiesTheCodeThenCharges() throws Exception {
		start("imsi=510284002700001", "currency=IDR", "price=5000");
		p.server.setPaid(true);
		p.pay("smsv2");
		Dialog d = telcoDialog();
		((TextView) view(d, "et_smartfren_phone")).setText("088112345678");
		View confirm = view(d, "btn_lanrevan_opt_confirm");
		confirm.performClick();
		until(() -> view(d, "ll_smartfren_opt").getVisibility() == View.VISIBLE);
		String code = p.server.otpFor("088112345678");
		assertNotNull(code);
		assertFalse(view(d, "btn_smartfren_get_opt").isClickable());
		// the second tap verifies: no code typed, its toast
		confirm.performClick();
		assertEquals(MessageTable.getMessage((byte) 20), ShadowToast.getTextOfLatestToast());
		((TextView) view(d, "et_smartfren_opt")).setText(code.equals("000000") ? "111111" : "000000");
		confirm.performClick();
		until(() -> MessageTable.getMessage((byte) 21).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(d.isShowing());
		assertEquals(code, p.server.otpFor("088112345678"));
		assertTrue(p.host.payResults.isEmpty());

		((TextView) view(d, "et_smartfren_opt")).setText(code);
		confirm.performClick();
		until(() -> !p.host.payResults.isEmpty());
		BlueMessage m = p.host.payResults.get(0);
		assertEquals(200, m.getCode());
		assertEquals("encry:productId=101&price=5000&promotionId=2001&transactionId=" + m.getTransactionId()
				+ "&imsi=510284002700001&msisdn=088112345678&telco_name=smartfren", log("encry:"));
	}

	@Test
	public void smartfrenBasicChargeWithTheCodeReadFromSms() throws Exception {
		start("imsi=510287002400001", "currency=IDR", "price=10000", "phone=088812345678", "otp=sms");
		p.pay("sms");
		p.settle(1);
		BlueMessage m = p.host.payResults.get(0);
		assertEquals(601, m.getCode());
		// imsi and msisdn travel unsigned
		assertEquals("encry:productid=101&price=10000&promotionid=2001&transactionid=" + m.getTransactionId(), log("encry:"));
		assertTrue(log("request http://api.gateway.example/thaiCharge/baiduPay/smartFrenPay ").contains("msisdn=088812345678"));
	}

	/** The first SDK log line that starts so, or "". */
	static String log(String start) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LanreVan")) {
			if (item.msg.startsWith(start)) {
				return item.msg;
			}
		}
		return "";
	}

	/** Runs the main thread until the condition holds; the phone plays nothing meanwhile. */
	static void until(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertTrue(done.getAsBoolean());
	}

	private static Dialog telcoDialog() throws Exception {
		Dialog[] found = new Dialog[1];
		until(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d.isShowing() && d.findViewById(id("rg_telco")) != null) {
					found[0] = d;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	private static int id(String name) {
		return PayUtils2.getResourceId(RuntimeEnvironment.getApplication(), "id", name);
	}

	private static View view(Dialog d, String name) {
		return d.findViewById(id(name));
	}

	private static CompoundButton checkBox(Dialog d, String name) {
		return (CompoundButton) view(d, name);
	}
}
