/*
 * Tests payByWallet for LINE and for the bank page that BankActivity opens in a WebView. Phone
 * words are written as one space-separated string and split. The page word chooses how the bank
 * page ends: its server answers, the page waits for a script answer, or the user cancels or
 * presses back. pageSays drives the waiting page to answer with a given JSON, to show how the
 * page's status field is read.
 */
package com.lanrevan.pay;

import static com.lanrevan.pay.CashcardPayTest.result;
import static com.lanrevan.pay.CashcardPayTest.run;
import static com.lanrevan.pay.CashcardPayTest.sent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.lanrevan.data.ErrorCode;
import com.lanrevan.example.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Job 9: payByWallet with LINE, and the bank page of BankActivity. */
@RunWith(RobolectricTestRunner.class)
public class WalletPayTest {
	/**
	 * Split on spaces into Phone words.
	 */
	private static final String VN_BANK = "chargeCode=vnbank currency=VND price=20000 imsi=452011000000001";
	private static final String ID_BANK = "chargeCode=idbank currency=IDR price=20000 imsi=510101000000001";

	private static BlueMessage bank(String bank, String page) throws Exception {
		return result(run("wallet", false, (bank + " page=" + page).split(" ")));
	}

	/** The bank page's script answers with the given JSON. */
	private static BlueMessage pageSays(String json) throws Exception {
		// page=wait keeps the bank page open after the first settle.
		Phone p = new Phone(Phone.parse((ID_BANK + " page=wait").split(" ")));
		try {
			p.start();
			p.pay("wallet");
			p.settle(1);
			// Reset before the page's script is made to answer with json, and a second settle
			// waits for the result.
			p.stuck = false;
			p.bankPageCalls(json);
			p.settle(1);
		} finally {
			p.stop();
		}
		return result(p);
	}

	@Test
	public void lineStartsTheLineAppAndEndsPending() throws Exception {
		// LINE ends PENDING, since payment completes in the LINE app.
		BlueMessage m = result(run("wallet", false, "chargeCode=line", "line=installed", "price=1550"));
		assertEquals(ErrorCode.PENDING, m.getCode());
		assertEquals("line", m.getPublisher());
		Map<String, String> sent = sent("/linepay/linePayRequest");
		// 1550 is sent as "15".
		assertEquals("15", sent.get("price"));
		assertEquals("THB", sent.get("currency"));
	}

	@Test
	public void lineWithoutTheAppEndsInErrorWithItsToast() throws Exception {
		// Without the LINE app the result is ERROR and a toast is shown.
		assertEquals(ErrorCode.ERROR, result(run("wallet", false, "chargeCode=line", "line=missing")).getCode());
		assertEquals("Please install LINE to pay with LINE Pay", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bankPageStatusIsReadAsNumberOrText() throws Exception {
		BlueMessage vn = result(run("wallet", true, VN_BANK.split(" ")));
		// A paid VN bank gives 200, with the price passed through as "20000".
		assertEquals(200, vn.getCode());
		assertEquals("vnbank", vn.getPublisher());
		assertEquals("20000", vn.getPrice());
		assertEquals(601, bank(ID_BANK, "server").getCode());
		// A status given as text "601" is read as the number 601.
		assertEquals(601, pageSays("{\"status\":\"601\"}").getCode());
		// A non-numeric status or none at all gives CHARGE_UNAVAILABLE.
		assertEquals(ErrorCode.CHARGE_UNAVAILABLE, pageSays("{\"status\":\"paid\"}").getCode());
		assertEquals(ErrorCode.CHARGE_UNAVAILABLE, pageSays("{}").getCode());
	}

	@Test
	public void bankPageOpensTheBanksUrlAndCancelOrBackTwiceEndsInUserCancel() throws Exception {
		Phone p = new Phone(Phone.parse((ID_BANK + " page=cancel").split(" ")));
		try {
			p.start();
			p.pay("wallet");
			p.settle(1);
		} finally {
			p.stop();
		}
		assertEquals(ErrorCode.USER_CANCEL, result(p).getCode());
		// The WebView is found in the screen BankActivity opened, after the phone has stopped.
		WebView page = (WebView) p.screen.findViewById(p.screen.getResources().getIdentifier("wb_content", "id",
				p.screen.getPackageName()));
		String url = shadowOf(page).getLastLoadedUrl();
		assertTrue(url, url.startsWith("http://id.gateway.example/bank?"));
		// The bank URL carries the price in the middle and ends with bankType=id.
		assertTrue(url, url.contains("&price=20000&") && url.endsWith("&bankType=id"));

		BlueMessage back = bank(VN_BANK, "back");
		assertEquals(ErrorCode.USER_CANCEL, back.getCode());
		assertEquals("vnbank", back.getPublisher());
	}
}
