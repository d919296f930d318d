package com.lanrevan.core.pay;

import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.interfaceClass.ExecuteCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Executor for pay type 5, a prepaid card: sends the card number and serial to the card server of
 * the channel's country and reports its status with what=14.
 */
class WeixinStreamExecutor extends ChargeExecutor {

	public WeixinStreamExecutor(ExecuteCallback listener) {
		super(listener);
	}

	@Override
	String chargeUrl(Billing order) {
		return ApiUrls.getCashcardUrlByChannel(order.getCPPayType(), order.getSerialNo());
	}

	@Override
	Map<String, Object> chargeParams(Billing order) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("productId", order.getProductId());
		params.put("promotionId", order.getPromotionId());
		params.put("transactionId", order.getTransactionId());
		params.put("customerId", order.getCustomId());
		params.put("propsName", order.getPropsName());
		params.put("channel", order.getCPPayType());
		params.put("card", order.getCard());
		params.put("serialNo", order.getSerialNo());
		params.put("price", order.getPrice());
		params.put("version", Config.VERSION);
		return params;
	}
}
