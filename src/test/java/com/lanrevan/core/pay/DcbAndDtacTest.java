package com.lanrevan.core.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrevan.example.Phone;
import com.lanrevan.pay.BlueMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 5: payBySMS charges through the DCB URL of its charge code, or through DTAC's. */
@RunWith(RobolectricTestRunner.class)
public class DcbAndDtacTest {

	@Test
	public void dcbAndDtacChargeThroughTheirExecutors() throws Exception {
		// DcbInfo type 2 (unpaid), type 3, and a DTAC SIM (type 1, operator 3)
		String[][] runs = { { "imsi=510112000200001", "currency=IDR", "price=5000" },
				{ "imsi=510013000200001", "currency=IDR", "price=10000" }, { "imsi=520051000000001", "price=2000" } };
		String[] urls = { "http://api.gateway.example/ ", "http://api.gateway.example/thaiCharge/baiduPay/indosatPay ",
				"http://api.gateway.example/charge/dtacSms/mobileRequestDirect " };
		String[] publishers = { "dcb", "dcb_indosat", "SMS" };
		for (int i = 0; i < runs.length; i++) {
			Phone p = new Phone(Phone.parse(runs[i]));
			try {
				p.start();
				p.server.setPaid(i > 0);
				p.pay("sms");
				p.settle(1);
				assertEquals(1, p.host.payResults.size());
				BlueMessage m = p.host.payResults.get(0);
				assertEquals(i > 0 ? 200 : 601, m.getCode());
				assertEquals(publishers[i], m.getPublisher());
				assertTrue(TelcoPaymentDialogTest.log("request " + urls[i]).contains("transactionId=" + m.getTransactionId()));
			} finally {
				p.stop();
			}
		}
	}
}
