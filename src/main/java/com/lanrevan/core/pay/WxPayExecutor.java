package com.lanrevan.core.pay;

import com.lanrevan.base.exception.PayException;
import com.lanrevan.base.http.HttpRequester;
import com.lanrevan.base.util.Encryptor;
import com.lanrevan.base.util.ParamBuilder;
import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.Billing;
import com.lanrevan.data.ErrorCode;
import com.lanrevan.interfaceClass.ClientExecutor;
import com.lanrevan.interfaceClass.ExecuteCallback;
import com.lanrevan.interfaceClass.PayResponse;
import com.lanrevan.pay.Client;

import java.util.HashMap;
import java.util.Map;

/**
 * Executor for pay type 1, an SMS order on the DTAC operator: the server charges the SIM directly
 * and answers with the payment status, which is reported with what=14.
 */
class WxPayExecutor extends ClientExecutor {

	private ExecuteCallback listener;

	public WxPayExecutor(ExecuteCallback listener) {
		this.listener = listener;
	}

	@Override
	public void InitSDK(Billing order) {

	}

	@Override
	public void onMobileActive(Billing order) throws PayException {
		requestCharge(order);
	}

	@Override
	public void onWifiActive(Billing order) throws PayException {
		requestCharge(order);
	}

	/**
	 * doLogic has already reported every status but 200 and 201, and every unreadable answer.
	 */
	private void requestCharge(Billing order) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("productId", order.getProductId());
		params.put("promotionId", order.getPromotionId());
		params.put("transactionId", order.getTransactionId());
		params.put("price", order.getPrice());
		params.put("imsi", Client.m_iIMSI);
		params.put("version", 100040000);
		try {
			String requestParam = ParamBuilder.build(params);
			params.put("encrypt", Encryptor.encrypt(requestParam + Client.getEncrypt()));
			PayResponse response = HttpRequester.request(order.getActivity(), ApiUrls.getDtacSmsUrl(), requestParam, params);
			int status = doLogic(response, order);
			if (status == ErrorCode.CODE_SUCCESS || status == ErrorCode.CODE_PENDING) {
				listener.onExecute(14, status, 0, order);
			}
		} catch (PayException e) {
			e.printStackTrace();
			order.desc = e.getMessage();
			listener.onExecute(14, e.getCode(), 0, order);
		}
	}
}
