/*
 * Tests payByCashcard and its card dialog end to end on a Phone driven by word arguments. The
 * checks read the host's pay results and the request lines logged under the "LanreVan" tag. The
 * shared helpers run, result and sent are reused by the offline and wallet tests. run always stops
 * the phone, even when settling fails. sent recovers the URL and form fields of the last matching
 * request, so a test can see which country's server got the card and how fields were joined.
 */
package com.lanrevan.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.Billing;
import com.lanrevan.data.ErrorCode;
import com.lanrevan.example.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job 6: payByCashcard, its card dialog and the card server of the channel's country. */
@RunWith(RobolectricTestRunner.class)
public class CashcardPayTest {

	/** Starts the phone with the given words, pays the job and waits for one result. */
	static Phone run(String job, boolean paid, String... words) throws Exception {
		// Phone.parse turns words such as "card=1" into the phone's arguments.
		Phone p = new Phone(Phone.parse(words));
		try {
			p.start();
			// Decides whether the server answers paid (200) or unpaid (601).
			p.server.setPaid(paid);
			p.pay(job);
			// Waits until one pay result has arrived.
			p.settle(1);
		} finally {
			p.stop();
		}
		return p;
	}

	static BlueMessage result(Phone p) {
		List<BlueMessage> results = p.host.payResults;
		// Each run must give exactly one result; a second report would fail here.
		assertEquals(1, results.size());
		return results.get(0);
	}

	/** The url and fields of the last request to a URL ending in path, as HttpRequester logged it. */
	static Map<String, String> sent(String path) {
		Map<String, String> fields = null;
		// Parses log lines of the form "request <url> <a=1&b=2>". A later match replaces an
		// earlier one, and null means no match.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LanreVan")) {
			String[] parts = item.msg.split(" ", 3);
			if (parts.length == 3 && parts[0].equals("request") && parts[1].endsWith(path)) {
				fields = new HashMap<String, String>();
				fields.put("url", parts[1]);
				for (String pair : parts[2].split("&")) {
					int eq = pair.indexOf('=');
					// Pairs with no '=' or a leading '=' are skipped. Only the first '=' splits,
					// so "serialNo=" maps serialNo to "".
					if (eq > 0) {
						fields.put(pair.substring(0, eq), pair.substring(eq + 1));
					}
				}
			}
		}
		return fields;
	}

	@Test
	public void cardDialogSendsCardAndSerialToTheChannelsServer() throws Exception {
		// The publisher of the result is the chargeCode.
		BlueMessage m = result(run("cashcard", true, "chargeCode=mobifone", "card=11112222", "serial=33334444"));
		assertEquals(200, m.getCode());
		assertEquals("mobifone", m.getPublisher());
		// The card field goes out as card and the serial as serialNo, to the server of the
		// channel's country.
		Map<String, String> sent = sent("/service/cashcard");
		assertEquals("http://vn.gateway.example/charge/service/cashcard", sent.get("url"));
		assertEquals("11112222", sent.get("card"));
		assertEquals("33334444", sent.get("serialNo"));
	}

	@Test
	public void dialogOpensOnlyWithoutACardNumberAndItsCloseIconOrTheHomeKeyCancels() throws Exception {
		// tap=close would end in 603 had a dialog opened
		BlueMessage given = result(run("cashcard", false, "chargeCode=truemoney", "cardNum=99998888", "tap=close"));
		assertEquals(601, given.getCode());
		// The given cardNum was sent without a dialog, and the unpaid server answered 601.
		assertEquals("99998888", sent("/service/cashcard").get("card"));

		// Clears the earlier run's request line, so the null check below covers only the close and
		// home runs.
		ShadowLog.clear();
		BlueMessage closed = result(run("cashcard", false, "chargeCode=vtc", "tap=close"));
		assertEquals(ErrorCode.USER_CANCEL, closed.getCode());
		assertEquals("vtc", closed.getPublisher());
		assertEquals(ErrorCode.USER_CANCEL, result(run("cashcard", false, "chargeCode=vtc", "tap=home")).getCode());
		// Cancelling from the dialog sends no card request.
		assertNull(sent("/service/cashcard"));
	}

	@Test
	public void paymentBeforeInitIsReportedOnceAndNotCharged() throws Exception {
		// With no ref the client never initialises, so paying is refused with PAY_ERROR and its
		// standard description.
		BlueMessage m = result(run("cashcard", false, "ref=none", "cardNum=99998888"));
		assertEquals(ErrorCode.PAY_ERROR, m.getCode());
		assertEquals(ErrorCode.getDescription(ErrorCode.PAY_ERROR), m.getDesc());
		assertNull(sent("/service/cashcard"));
	}

	@Test
	public void cardOnlyModeNeedsTheCardAndSerialModeBoth() throws Exception {
		// an empty required field shows the tip and keeps the dialog open: the close icon still works
		assertEquals(ErrorCode.USER_CANCEL, result(run("cashcard", false, "chargeCode=12call", "card=", "serial=5")).getCode());
		assertEquals(ErrorCode.USER_CANCEL, result(run("cashcard", false, "chargeCode=mobifone", "card=5", "serial=")).getCode());
		assertEquals(ErrorCode.USER_CANCEL, result(run("cashcard", false, "chargeCode=mobifone", "card=", "serial=5")).getCode());
		// None of the three refused submits produced a request.
		assertNull(sent("/service/cashcard"));

		assertEquals(601, result(run("cashcard", false, "chargeCode=truemoney", "card=1234567890", "serial=5")).getCode());
		Map<String, String> sent = sent("/service/cashcard");
		assertEquals("http://th.gateway.example/charge/service/cashcard", sent.get("url"));
		assertEquals("1234567890", sent.get("card"));
		// truemoney uses only the card, and its serial goes out empty even though serial=5 was
		// typed.
		assertEquals("", sent.get("serialNo"));
	}

	@Test
	public void dtacAndUnipinJoinTheirFieldsIntoCardAndSerial() throws Exception {
		run("cashcard", false, "chargeCode=dtac", "card=5555", "serial=6666");
		Map<String, String> dtac = sent("/service/cashcard");
		// dtac sends "5555" + "6666" as one card and an empty serial.
		assertEquals("55556666", dtac.get("card"));
		assertEquals("", dtac.get("serialNo"));

		// unipin fails the publisher check of payByCashcard; its dialog comes from the pre-check
		Phone p = new Phone(Phone.parse(new String[] { "unipin=1234,5678,9012,34567890,1,42" }));
		try {
			p.start();
			// Order ids are "U" plus up to eight digits from nanoTime, so repeated runs use
			// different ids.
			Billing order = new Billing(p.host, "U" + System.nanoTime() % 100000000, 0, 0, "gems");
			order.setCPPayType("unipin");
			// Routes the result to the host's payResults, which result(p) reads.
			BlueManager.setPayCallback(p.host.payCallback);
			// Enters the executor through BlueManager's execute callback with these arguments, not
			// through payByCashcard.
			BlueManager.mExecuteCallback.onExecute(0, 3, 0, order);
			p.settle(1);
		} finally {
			p.stop();
		}
		assertEquals(601, result(p).getCode());
		Map<String, String> unipin = sent("/service/cashcard");
		assertEquals("http://id.gateway.example/charge/service/cashcard", unipin.get("url"));
		// The first four unipin fields are joined into the card: 1234+5678+9012+34567890 is 20
		// digits.
		assertEquals("12345678901234567890", unipin.get("card"));
		// The serial is built from the last two fields, 1 and 42.
		assertEquals("IDMB1S42", unipin.get("serialNo"));
	}
}
