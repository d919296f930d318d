/*
 * Tests payByOffline on an ID_SIM phone through the shared run, result and sent helpers. Dialogs
 * are told apart by the tv_offline_paymentcode view, so the ATM bank choice and the payment-code
 * dialog are both collected in the order they were shown. Checks cover the request fields
 * (provider, bankType), the fee and price text, the pending result, cancel, a server error and the
 * minimum integer price.
 */
package com.lanrevan.pay;

import static com.lanrevan.pay.CashcardPayTest.result;
import static com.lanrevan.pay.CashcardPayTest.run;
import static com.lanrevan.pay.CashcardPayTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Dialog;
import android.widget.TextView;

import com.lanrevan.base.util.PayUtils2;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.ErrorCode;
import com.lanrevan.example.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Job 8: payByOffline, the Mandiri/Permata choice and the payment-code dialog. */
@RunWith(RobolectricTestRunner.class)
public class OfflinePayTest {
	private static final String ID_SIM = "imsi=510101000000001";

	/** The offline dialogs shown so far (the ATM choice and the payment-code dialog), in order. */
	private static List<Dialog> offlineDialogs() {
		List<Dialog> dialogs = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Views are looked up by resource name. An unknown name gives id 0, which no view has.
			if (d.findViewById(id("tv_offline_paymentcode")) != null) {
				dialogs.add(d);
			}
		}
		return dialogs;
	}

	private static String text(Dialog d, String name) {
		return ((TextView) d.findViewById(id(name))).getText().toString();
	}

	private static int id(String name) {
		return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id",
				RuntimeEnvironment.getApplication().getPackageName());
	}

	@Test
	public void otcGetsAPaymentCodeAndShowsItWithFeeAndPrice() throws Exception {
		// An offline order ends PENDING, since payment happens later.
		BlueMessage m = result(run("offline", false, ID_SIM, "chargeCode=otc", "price=20000"));
		assertEquals(ErrorCode.PENDING, m.getCode());
		assertEquals("otc", m.getPublisher());
		Map<String, String> sent = sent("/payByOffline/doPayByOffline");
		assertEquals("otc", sent.get("provider"));
		Dialog code = offlineDialogs().get(0);
		assertEquals(PayUtils2.formatPaymentCode(m.getOfflinePaymentCode()), text(code, "tv_offline_paymentcode"));
		assertEquals("bayar di mini market", text(code, "tv_offline_channel"));
		// Amounts are formatted with dots between thousands: 20000 becomes "Rp.20.000".
		assertEquals("Rp.5.000", text(code, "tv_offline_fee"));
		assertEquals("Rp.20.000", text(code, "tv_offline_price"));
	}

	@Test
	public void atmChoiceCreatesTheChosenBanksOrderAndAddsItsFees() throws Exception {
		Phone mandiri = new Phone(Phone.parse(new String[] { ID_SIM, "chargeCode=atm", "price=15000", "tap=mandiri" }));
		try {
			mandiri.start();
			// the choice adds the bank-charge fee, the code dialog shows the ATM fee
			Client.m_BankChargeInfo.fee = 3000;
			Client.m_BankChargeInfo.atmFee = 4500;
			mandiri.pay("offline");
			mandiri.settle(1);
		} finally {
			mandiri.stop();
		}
		assertEquals("atm_mandiri", result(mandiri).getPublisher());
		// Mandiri is bankType 2, and Permata below is 1.
		assertEquals("2", sent("/payByOffline/doPayByOffline").get("bankType"));
		List<Dialog> dialogs = offlineDialogs();
		assertEquals(2, dialogs.size());
		// The choice dialog puts price plus fee in the code view, 15000 + 3000 = 18000, and the
		// fee alone in the price view.
		assertEquals("Rp.18.000", text(dialogs.get(0), "tv_offline_paymentcode"));
		assertEquals("Rp.3.000", text(dialogs.get(0), "tv_offline_price"));
		assertEquals("VA mandiri", text(dialogs.get(1), "tv_offline_channel"));
		assertEquals("Rp.4.500", text(dialogs.get(1), "tv_offline_fee"));

		BlueMessage permata = result(run("offline", false, ID_SIM, "chargeCode=atm", "price=15000", "tap=permata"));
		assertEquals(ErrorCode.PENDING, permata.getCode());
		assertEquals("atm_permata", permata.getPublisher());
		Map<String, String> sent = sent("/payByOffline/doPayByOffline");
		assertEquals("atm", sent.get("provider"));
		assertEquals("1", sent.get("bankType"));

		// Clears earlier requests, so the null check below covers only the cancelled run.
		ShadowLog.clear();
		BlueMessage closed = result(run("offline", false, ID_SIM, "chargeCode=atm", "price=15000", "tap=close"));
		assertEquals(ErrorCode.USER_CANCEL, closed.getCode());
		assertEquals("atm", closed.getPublisher());
		assertNull(sent("/payByOffline/doPayByOffline"));
	}

	@Test
	public void anErrorAnswerOfTheOrderServerIsReported() throws Exception {
		Phone p = new Phone(Phone.parse(new String[] { ID_SIM, "chargeCode=otc", "price=20000" }));
		try {
			p.start();
			// a path the stand-in doesn't serve: 404
			BlueManager.apiUrlMap.put("ID", "http://id.gateway.example/missing");
			p.pay("offline");
			p.settle(1);
		} finally {
			p.stop();
		}
		// The failing order request is reported as ERROR.
		assertEquals(ErrorCode.ERROR, result(p).getCode());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void priceMustBeAnIntegerOfAtLeast10000() throws Exception {
		// 9999 is below the minimum, 10000.5 fails integer parsing, and exactly 10000 is accepted.
		BlueMessage low = result(run("offline", false, ID_SIM, "chargeCode=otc", "price=9999"));
		assertEquals(ErrorCode.PAY_ERROR, low.getCode());
		assertEquals("price must more than 10000", low.getDesc());
		BlueMessage decimal = result(run("offline", false, ID_SIM, "chargeCode=otc", "price=10000.5"));
		assertEquals(ErrorCode.PAY_ERROR, decimal.getCode());
		assertEquals("parse to int error.price error:10000.5", decimal.getDesc());
		assertEquals(ErrorCode.PENDING, result(run("offline", false, ID_SIM, "chargeCode=otc", "price=10000")).getCode());
	}
}
