/*
 * Checks how ClientExecutor.doLogic turns a server answer into its return value and into pay
 * results. An anonymous executor leaves the three payment hooks empty, so only the shared doLogic
 * runs. Results reach the test through the IPayCallback set on BlueManager. The helper idles the
 * main looper after each call, so posted callbacks have run before the results list is checked.
 */
package com.lanrevan.interfaceClass;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.Billing;
import com.lanrevan.data.ErrorCode;
import com.lanrevan.pay.BlueMessage;
import com.lanrevan.pay.Client;
import com.lanrevan.pay.IPayCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The shared step of every executor: a server answer becomes a status, or a reported error. */
@RunWith(RobolectricTestRunner.class)
public class ClientExecutorTest {
	/**
	 * Filled by onFinished, in the order the executor reports.
	 */
	private final List<BlueMessage> results = new ArrayList<BlueMessage>();

	private final ClientExecutor executor = new ClientExecutor() {
		@Override
		public void InitSDK(Billing order) {
		}

		@Override
		public void onMobileActive(Billing order) {
		}

		@Override
		public void onWifiActive(Billing order) {
		}
	};

	/**
	 * Wraps the code and body in a PayResponse. The looper is idled after doLogic, because results
	 * are delivered on the main thread.
	 */
	private int doLogic(Billing order, int httpCode, String body) throws Exception {
		int status = executor.doLogic(new PayResponse(httpCode, body), order);
		shadowOf(Looper.getMainLooper()).idle();
		return status;
	}

	@Test
	@SuppressWarnings("deprecation")
	public void doLogicReportsAllButSuccessAndPending() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Gives the shared upload list a fresh value, so earlier tests leave nothing in it.
		Client.m_uploadErrorCode = new ArrayList<Integer>();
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
		Billing order = new Billing(activity, "THB", 1000, "T1");
		order.setCPPayType("dtac");

		// A null response returns -1. By the check below nothing has been reported for it,
		// although the looper has been idled since.
		assertEquals(-1, executor.doLogic(null, order));
		// A 200 status whose body carries a price also overwrites the order's price: 1000 becomes
		// 2000.
		assertEquals(200, doLogic(order, 200, "{\"status\":200,\"price\":2000}"));
		assertEquals(2000, order.getPrice());
		assertEquals(201, doLogic(order, 200, "{\"status\":201}"));
		// Neither 200 (success) nor 201 (pending) is reported to the callback.
		assertEquals(0, results.size());

		assertEquals(601, doLogic(order, 200, "{\"status\":601}"));
		// A body without a status field is a parse error, and the raw body is kept in order.desc.
		assertEquals(-1, doLogic(order, 200, "{\"state\":1}"));
		assertEquals("{\"state\":1}", order.desc);
		assertEquals(-1, doLogic(order, 200, "not json"));
		assertEquals(-1, doLogic(order, 502, ""));
		// Four reports, in order: 601 as its own code, two parse errors (missing status,
		// non-JSON), and a response error for HTTP 502.
		assertEquals(4, results.size());
		assertEquals(601, results.get(0).getCode());
		assertEquals(ErrorCode.CODE_PARSE_ERROR, results.get(1).getCode());
		assertEquals(ErrorCode.CODE_PARSE_ERROR, results.get(2).getCode());
		assertEquals(ErrorCode.CODE_RESPONSE_ERROR, results.get(3).getCode());
	}
}
