package com.lanrevan.core.pay;

import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.interfaceClass.ExecuteCallback;
import com.lanrevan.pay.Client;

import java.util.HashMap;
import java.util.Map;

/**
 * Executor for pay type 1, an SMS order on the DTAC operator: the server charges the SIM directly
 * and answers with the payment status, which is reported with what=14.
 */
class WxPayExecutor extends ChargeExecutor {

	public WxPayExecutor(ExecuteCallback listener) {
		super(listener);
	}

	@Override
	String chargeUrl(Billing order) {
		return ApiUrls.getDtacSmsUrl();
	}

	@Override
	Map<String, Object> chargeParams(Billing order) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("productId", order.getProductId());
		params.put("promotionId", order.getPromotionId());
		params.put("transactionId", order.getTransactionId());
		params.put("price", order.getPrice());
		params.put("imsi", Client.m_iIMSI);
		params.put("version", Config.VERSION);
		return params;
	}
}
