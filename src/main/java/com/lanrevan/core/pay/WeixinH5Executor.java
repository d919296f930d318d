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
 * Executor for pay type 6, direct carrier billing: asks the charge URL of the order's DCB code to
 * charge the SIM and reports the server's status with what=14.
 */
class WeixinH5Executor extends ClientExecutor {

	private ExecuteCallback listener;

	public WeixinH5Executor(ExecuteCallback listener) {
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
		params.put("msisdn", order.getDesMsisdn());
		params.put("telco_name", Client.telcoName);
		try {
			String requestParam = ParamBuilder.build(params);
			params.put("encrypt", Encryptor.encrypt(requestParam + Client.getEncrypt()));
			String url = ApiUrls.getDcbChargeUrl(chargeUrlType(order.getCPPayType()));
			PayResponse response = HttpRequester.request(order.getActivity(), url, requestParam, params);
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

	/**
	 * The getDcbChargeUrl type of a DCB charge code; "dcb" is the one interface for all telcos.
	 */
	private static int chargeUrlType(String chargeCode) {
		if ("dcb_indosat".equals(chargeCode)) {
			return 3;
		} else if ("dcb_smartfren".equals(chargeCode)) {
			return 4;
		} else if ("dcb_xl".equals(chargeCode)) {
			return 7;
		}
		return 2;
	}
}
