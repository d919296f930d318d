/*
 * Tests Client.init on a Phone. It reads the ref, which can come from a file or be set in code,
 * loads the server config into Client's static fields and reports one init result. loadUrls is
 * checked against the cached URLs and their stored time. A local HttpServer that always answers
 * 500 shows how many times the config is asked for before the single failure is reported. tearDown
 * stops whichever phone was made last.
 */
package com.lanrevan.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.ChargeConfig;
import com.lanrevan.data.Config;
import com.lanrevan.example.Phone;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/** Job 1: Client.init reads the ref, asks the billing server for its config and reports once. */
@RunWith(RobolectricTestRunner.class)
public class ClientInitTest {
	/**
	 * Kept in a field so tearDown stops it even when an assertion fails midway.
	 */
	private Phone phone;

	private Phone phone(String... args) {
		return phone = new Phone(Phone.parse(args));
	}

	@After
	public void tearDown() {
		if (phone != null) {
			phone.stop();
		}
	}

	@Test
	public void initReadsTheRefAndTheConfig() throws Exception {
		phone("imsi=510111000000001").start();
		// Exactly one init result, 200.
		assertEquals("[200]", phone.host.initResults.toString());
		assertEquals(62, Client.CONTRY_CODE);
		assertEquals("xl", Client.telcoName);
		assertEquals(101, Client.getProductId());
		assertEquals("2001", Client.getPromotionId());
		assertTrue(Client.m_hashChargeList.size() > 0);
		// One more step gives the statUrl time to be saved in the preferences before they are
		// read.
		phone.step();
		SharedPreferences saved = phone.host.getSharedPreferences("LanreVan", Context.MODE_PRIVATE);
		assertEquals(BlueManager.statUrl, saved.getString("LanreVan_statUrl", null));
	}

	@Test
	public void refFileOrRefSetInCode() throws Exception {
		phone("ref=none").start();
		// No ref gives 404.
		assertEquals("[404]", phone.host.initResults.toString());
		phone.stop();
		phone("ref=code").start();
		assertEquals("[200]", phone.host.initResults.toString());
		// exit drops the ref set in code: the next init reads the file
		phone.stop();
		phone().start();
		assertEquals("[200]", phone.host.initResults.toString());
	}

	@Test
	public void refParsing() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Values come from the odd.ref asset. getProductId gives -1 for this ref.
		ChargeConfig odd = new ChargeConfig(activity, "odd.ref");
		assertEquals("th", odd.getLang());
		assertEquals(-1, odd.getProductId());
		assertEquals("77", odd.getPromotionId());
		assertEquals("odd-key", odd.getEk());
		try {
			// Malformed XML throws XmlPullParserException, and a missing asset throws IOException.
			new ChargeConfig(activity, "broken.ref");
			fail();
		} catch (XmlPullParserException expected) {
		}
		try {
			new ChargeConfig(activity, "missing.ref");
			fail();
		} catch (IOException expected) {
		}
	}

	@Test
	public void cachedUrlsExpire() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		int now = ClientHelper.generateSystemTime();
		// A stored time 10 before now keeps the cached URLs. Both 501 before and 501 after now
		// drop them, so future times also expire.
		int[] stored = { now - 10, now - 501, now + 501 };
		String[] expected = { "http://old.example/", ApiUrls.getStatUrlDefault(), ApiUrls.getStatUrlDefault() };
		for (int i = 0; i < stored.length; i++) {
			// commit writes synchronously, so loadUrls sees this entry.
			activity.getSharedPreferences("LanreVan", Context.MODE_PRIVATE).edit()
					.putString("LanreVan_statUrl", "http://old.example/")
					.putString("LanreVan_apiUrl", "http://old-api.example")
					.putInt("LanreVan_verionTime", stored[i]).commit();
			BlueManager.loadUrls(activity);
			assertEquals(expected[i], BlueManager.statUrl);
			// Once expired, apiUrl falls back to Config.getCacheIp and statUrl to the default.
			assertEquals(i == 0 ? "http://old-api.example" : Config.getCacheIp(), BlueManager.apiUrl);
		}
	}

	@Test
	public void failingConfigIsAskedFourTimesAndReportedOnce() throws Exception {
		final AtomicInteger asked = new AtomicInteger();
		// Port 0 lets the system pick a free port.
		HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		failing.createContext("/", exchange -> {
			if (exchange.getRequestURI().getPath().endsWith("/getConfig")) {
				asked.incrementAndGet();
			}
			// A length of -1 sends no body.
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
		});
		failing.start();
		try {
			phone();
			phone.startServer();
			// Set after startServer and before startHost, so the property is in place when the
			// host starts.
			System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
			phone.startHost();
			// Twenty steps leave room for every retry to run.
			for (int i = 0; i < 20; i++) {
				phone.step();
			}
			// Four requests for the config end in a single 500 init result.
			assertEquals(4, asked.get());
			assertEquals("[500]", phone.host.initResults.toString());
		} finally {
			failing.stop(0);
		}
	}
}
