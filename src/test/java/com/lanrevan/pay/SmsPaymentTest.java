/*
 * Tests the SMS, SMS v2, bank-charge and query jobs on a Thai SIM. The pay helper waits for
 * exactly one new result on top of those already collected, so one phone can pay several times
 * while the test changes its arguments or the static Client and BlueManager fields between
 * payments. Tests that change static fields put them back in finally so later tests are not
 * affected. A local HttpServer that always answers 201 shows the pending-result check. The result
 * dialog is read through its named TextViews.
 */
package com.lanrevan.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.example.Phone;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Jobs 2, 3 and 7 (payBySMS, payBySMSV2, bank charge) on a Thai SIM through the stand-in, the
 * result check after their SMS, job 11 (queryTrans) and job 12 (the result dialog).
 */
@RunWith(RobolectricTestRunner.class)
public class SmsPaymentTest {
	private Phone p;

	private void start(String... args) throws Exception {
		p = new Phone(Phone.parse(args));
		p.start();
	}

	/** Pays the job with the phone's current args and returns the new result. */
	private BlueMessage pay(String job) throws Exception {
		int n = p.host.payResults.size();
		p.pay(job);
		p.settle(n + 1);
		assertEquals(n + 1, p.host.payResults.size());
		return p.host.payResults.get(n);
	}

	/** The plain SMS of a price on the example's ref (product 101, promotion 2001, smsId 1). */
	private static String plainSms(String code, String keyword, String tranId) {
		return code + ": " + keyword + "20101" + tranId + "#1#2001#100040000#";
	}

	@After
	public void stop() {
		if (p != null) {
			p.stop();
		}
	}

	@Test
	public void smsSendsKeywordAndContentThenReportsServerStatus() throws Exception {
		// Unpaid gives 601, and paid below gives 200.
		start("imsi=520011000000001", "price=2000");
		BlueMessage m = pay("sms");
		assertEquals(plainSms("4012", "P012000", m.getTransactionId()), p.sentSms.get(0));
		assertEquals(601, m.getCode());
		assertEquals("2000", m.getPrice());
		assertEquals("SMS", m.getPublisher());

		p.server.setPaid(true);
		assertEquals(200, pay("sms").getCode());
	}

	@Test
	public void tipsDialogOnSimThatAsksForItGoesOnWithOkAndCancelEndsIn603() throws Exception {
		// This IMSI makes a TIPS dialog appear before sending. Confirming by default sends the
		// SMS.
		start("imsi=520011000010001", "price=2000");
		BlueMessage m = pay("sms");
		assertEquals(1, tipsDialogs());
		assertEquals(plainSms("4012", "P012000", m.getTransactionId()), p.sentSms.get(0));
		assertEquals(601, m.getCode());

		// Cancelling the tips dialog gives 603 and sends no second SMS.
		p.args.put("confirm", "cancel");
		m = pay("sms");
		assertEquals(2, tipsDialogs());
		assertEquals(603, m.getCode());
		assertEquals(1, p.sentSms.size());
	}

	private static int tipsDialogs() {
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			// Counts every AlertDialog titled TIPS shown so far in the test.
			if (d instanceof AlertDialog && "TIPS".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void smsChecksInputAndConvertsTrfPrice() throws Exception {
		start("imsi=520011000000001", "propsName=");
		// An empty propsName is refused with 401 before any currency check.
		BlueMessage m = pay("sms");
		assertEquals(401, m.getCode());
		assertEquals("propsName is null", m.getDesc());

		p.args.put("propsName", "gems");
		p.args.put("currency", "IDR");
		// IDR on a Thai SIM is refused as a SIM error.
		assertTrue(pay("sms").getDesc().startsWith("SIM error:currency is 'IDR'"));

		p.args.put("currency", "THB");
		p.args.put("price", "1234");
		m = pay("sms");
		assertEquals(402, m.getCode());
		// 1234 is not an accepted price, which gives 402.
		assertEquals("price error:1234", m.getDesc());

		// TRF tiers name a listed price: tier 20 is 2000, an unknown tier is a price error
		p.args.put("currency", "TRF");
		p.args.put("price", "30");
		assertEquals("price error:30", pay("sms").getDesc());
		p.args.put("price", "20");
		m = pay("sms");
		assertEquals("2000", m.getPrice());
		assertEquals(plainSms("4012", "P012000", m.getTransactionId()), p.sentSms.get(0));
		// The refused payments sent nothing, so this SMS is the only one.
		assertEquals(1, p.sentSms.size());
	}

	@Test
	public void smsRoutesByDcbInfoType() throws Exception {
		start("imsi=520011000000001", "tap=cancel");
		try {
			// Types 2 and 3 go to a DCB publisher and send no SMS.
			Client.m_DcbInfo.type = 2;
			assertEquals("dcb", pay("sms").getPublisher());
			Client.m_DcbInfo.type = 3;
			assertEquals("dcb_indosat", pay("sms").getPublisher());
			assertEquals(0, p.sentSms.size());
			// 4, 6 and 7 open the telco dialog; its cancel reports 603 as SMS
			Client.m_DcbInfo.type = 7;
			BlueMessage m = pay("sms");
			assertEquals(603, m.getCode());
			assertEquals("SMS", m.getPublisher());
			// any other type sends the plain SMS
			Client.m_DcbInfo.type = 5;
			m = pay("sms");
			assertEquals(601, m.getCode());
			// This payment uses 4011 and P011000, not the 2000-price code and keyword.
			assertEquals(plainSms("4011", "P011000", m.getTransactionId()), p.sentSms.get(0));
		} finally {
			// The type is static, so it is put back for the other tests.
			Client.m_DcbInfo.type = 1;
		}
	}

	@Test
	public void smsv2SendsOrderIdAndFallsBackToPlainSms() throws Exception {
		start("imsi=520011000000001", "price=2000");
		BlueMessage m = pay("smsv2");
		// SMS v2 sends "O20101" and the transaction id after the keyword, not the plain fields.
		assertEquals("4012: P012000O20101" + m.getTransactionId(), p.sentSms.get(0));
		assertEquals(601, m.getCode());
		assertEquals("SMSV2", m.getPublisher());

		// Saved so the finally block can restore it.
		String smsUrl = BlueManager.smsUrl;
		try {
			// the stand-in refuses an order without a telco
			Client.telcoName = "";
			m = pay("smsv2");
			assertEquals(plainSms("4012", "P012000", m.getTransactionId()), p.sentSms.get(1));
			assertEquals("SMS", m.getPublisher());
			Client.telcoName = "ais";
			// no order server at all
			BlueManager.smsUrl = "http://127.0.0.1:1";
			m = pay("smsv2");
			assertEquals(plainSms("4012", "P012000", m.getTransactionId()), p.sentSms.get(2));
			assertEquals(601, m.getCode());
			assertEquals("SMS", m.getPublisher());
		} finally {
			Client.telcoName = "ais";
			BlueManager.smsUrl = smsUrl;
		}
	}

	@Test
	public void bankChargeSendsJoinedFieldsToBankShortCode() throws Exception {
		start("imsi=520011000000001", "price=1500");
		BlueMessage m = pay("bank");
		// The bank SMS goes to 4801 and carries the id, promotion, price, IMSI and a fixed device
		// number, joined by '#'.
		assertEquals("4801: 60101" + m.getTransactionId() + "#2001#1500#520011000000001#356938035643809", p.sentSms.get(0));
		assertEquals(601, m.getCode());
		assertEquals("bankcharge", m.getPublisher());

		// Once bank charge is unsupported the result is 402. An IMSI of 0000000000 gives 405.
		// Neither sends an SMS.
		Client.m_BankChargeInfo.supported = false;
		m = pay("bank");
		assertEquals(402, m.getCode());
		assertEquals("Bank charge not support", m.getDesc());
		Client.m_iIMSI = "0000000000";
		assertEquals(405, pay("bank").getCode());
		assertEquals(1, p.sentSms.size());
	}

	@Test
	public void resultCheckAsksCheckNumTimesWhilePending() throws Exception {
		AtomicInteger asked = new AtomicInteger();
		HttpServer pending = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		pending.createContext("/", ex -> {
			asked.incrementAndGet();
			// Always pending, so every result check gets 201.
			byte[] body = "{\"status\":201}".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		pending.start();
		try {
			start("imsi=520011000000001");
			BlueManager.queryTransUrl = "http://127.0.0.1:" + pending.getAddress().getPort() + "/q";
			// With checkNum 2 the check asks twice, then reports the last pending status.
			// Afterwards it is set back to 6.
			LanreVan.getInstance().setCheckNum((byte) 2);
			BlueMessage m = pay("bank");
			assertEquals(201, m.getCode());
			assertEquals(2, asked.get());
		} finally {
			LanreVan.getInstance().setCheckNum((byte) 6);
			pending.stop(0);
		}
	}

	@Test
	public void queryTransReportsServerStatusOrRequestError() throws Exception {
		// A query reports the given tranId and cp as the result's id and publisher.
		start("imsi=520011000000001", "tranId=Q42", "cp=bankcharge");
		BlueMessage m = pay("query");
		assertEquals(601, m.getCode());
		assertEquals("Q42", m.getTransactionId());
		assertEquals("bankcharge", m.getPublisher());
		p.server.setPaid(true);
		assertEquals(200, pay("query").getCode());
		BlueManager.queryTransUrl = "http://127.0.0.1:1/q";
		// An unreachable query URL gives 408.
		assertEquals(408, pay("query").getCode());
	}

	@Test
	public void resultDialogShowsTitlePriceAndChannel() throws Exception {
		start("imsi=520011000000001", "showResult=true", "price=5000");
		pay("sms");
		// A price of 5000 shows as "50THB".
		assertEquals("Payment failed | 50THB | SMS", dialogText());
		p.server.setPaid(true);
		pay("bank");
		assertEquals("Payment successful | 50THB | bankcharge", dialogText());
	}

	private String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return text(d, "tv_title") + " | " + text(d, "tv_payment_price") + " | " + text(d, "tv_payment_channel");
	}

	private String text(Dialog d, String id) {
		return ((TextView) d.findViewById(p.host.getResources().getIdentifier(id, "id", p.host.getPackageName()))).getText().toString();
	}
}
