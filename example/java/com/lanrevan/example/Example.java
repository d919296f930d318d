package com.lanrevan.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example's runner: example/run JOB name=value ... runs one job of the host under Robolectric
 * (Maven passes the words as the system property "example"). JOB is init, sms, smsv2, cashcard,
 * bank, offline, wallet, ui or query; see the README for the names and values.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() throws Exception {
		String[] words = System.getProperty("example", "init").trim().split("\\s+");
		Phone phone = new Phone(Phone.parse(words));
		try {
			phone.start();
			if (!words[0].equals("init") && !phone.host.initResults.isEmpty()) {
				phone.pay(words[0]);
				phone.settle(1);
			}
		} finally {
			phone.stop();
		}
	}
}
