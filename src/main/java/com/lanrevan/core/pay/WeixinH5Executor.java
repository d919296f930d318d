package com.lanrevan.core.pay;

import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.Billing;
import com.lanrevan.interfaceClass.ExecuteCallback;
import com.lanrevan.pay.Client;

import java.util.HashMap;
import java.util.Map;

/**
 * Executor for pay type 6, direct carrier billing: asks the charge URL of the order's DCB code to
 * charge the SIM and reports the server's status with what=14.
 */
class WeixinH5Executor extends ChargeExecutor {

	public WeixinH5Executor(ExecuteCallback listener) {
		super(listener);
	}

	/**
	 * The getDcbChargeUrl type of the DCB charge code; "dcb" is the one interface for all telcos.
	 */
	@Override
	String chargeUrl(Billing order) {
		String chargeCode = order.getCPPayType();
		if ("dcb_indosat".equals(chargeCode)) {
			return ApiUrls.getDcbChargeUrl(3);
		} else if ("dcb_smartfren".equals(chargeCode)) {
			return ApiUrls.getDcbChargeUrl(4);
		} else if ("dcb_xl".equals(chargeCode)) {
			return ApiUrls.getDcbChargeUrl(7);
		}
		return ApiUrls.getDcbChargeUrl(2);
	}

	@Override
	Map<String, Object> chargeParams(Billing order) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("productId", order.getProductId());
		params.put("promotionId", order.getPromotionId());
		params.put("transactionId", order.getTransactionId());
		params.put("price", order.getPrice());
		params.put("imsi", Client.m_iIMSI);
		params.put("msisdn", order.getDesMsisdn());
		params.put("telco_name", Client.telcoName);
		return params;
	}
}
