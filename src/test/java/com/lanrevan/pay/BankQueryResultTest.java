package com.lanrevan.pay;

import static org.junit.Assert.assertEquals;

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

/** Job 7 (bank charge), the result check after its SMS, job 11 (queryTrans) and job 12 (result dialog). */
@RunWith(RobolectricTestRunner.class)
public class BankQueryResultTest {
	private Phone p;

	private Phone start(String... args) throws Exception {
		p = new Phone(Phone.parse(args));
		p.start();
		return p;
	}

	private BlueMessage pay(String job) throws Exception {
		int n = p.host.payResults.size();
		p.pay(job);
		p.settle(n + 1);
		assertEquals(n + 1, p.host.payResults.size());
		return p.host.payResults.get(n);
	}

	@After
	public void stop() {
		if (p != null) {
			p.stop();
		}
	}

	@Test
	public void bankChargeSendsJoinedFieldsToBankShortCode() throws Exception {
		start("imsi=520011000000001", "price=1500");
		BlueMessage m = pay("bank");
		assertEquals("4801: 60101" + m.getTransactionId() + "#2001#1500#520011000000001#356938035643809", p.sentSms.get(0));
		assertEquals(601, m.getCode());
		assertEquals("bankcharge", m.getPublisher());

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
			byte[] body = "{\"status\":201}".getBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		pending.start();
		try {
			start("imsi=520011000000001");
			BlueManager.queryTransUrl = "http://127.0.0.1:" + pending.getAddress().getPort() + "/q";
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
		start("imsi=520011000000001", "tranId=Q42", "cp=bankcharge");
		BlueMessage m = pay("query");
		assertEquals(601, m.getCode());
		assertEquals("Q42", m.getTransactionId());
		assertEquals("bankcharge", m.getPublisher());
		p.server.setPaid(true);
		assertEquals(200, pay("query").getCode());
		BlueManager.queryTransUrl = "http://127.0.0.1:1/q";
		assertEquals(408, pay("query").getCode());
	}

	@Test
	public void resultDialogShowsTitlePriceAndChannel() throws Exception {
		start("imsi=520011000000001", "showResult=true", "price=5000");
		pay("sms");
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
