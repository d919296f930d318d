package com.lanrevan.core.pay;

import com.lanrevan.base.exception.PayException;
import com.lanrevan.base.http.HttpRequester;
import com.lanrevan.base.util.Encryptor;
import com.lanrevan.base.util.ParamBuilder;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.ErrorCode;
import com.lanrevan.interfaceClass.ClientExecutor;
import com.lanrevan.interfaceClass.ExecuteCallback;
import com.lanrevan.interfaceClass.PayResponse;
import com.lanrevan.pay.Client;

import java.util.Map;

/**
 * An executor that posts one signed charge request and reports the server's status with what=14;
 * subclasses give the URL and the parameters. Mobile and Wi-Fi take the same path.
 */
abstract class ChargeExecutor extends ClientExecutor {

	private ExecuteCallback listener;

	ChargeExecutor(ExecuteCallback listener) {
		this.listener = listener;
	}

	abstract String chargeUrl(Billing order);

	abstract Map<String, Object> chargeParams(Billing order);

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
		Map<String, Object> params = chargeParams(order);
		try {
			String requestParam = ParamBuilder.build(params);
			params.put("encrypt", Encryptor.encrypt(requestParam + Client.getEncrypt()));
			PayResponse response = HttpRequester.request(order.getActivity(), chargeUrl(order), requestParam, params);
			int status = doLogic(response, order);
			if (status == ErrorCode.CODE_SUCCESS || status == ErrorCode.CODE_PENDING) {
				listener.onExecute(Config.SHOW_FINAL_RESULT, status, 0, order);
			}
		} catch (PayException e) {
			e.printStackTrace();
			order.desc = e.getMessage();
			listener.onExecute(Config.SHOW_FINAL_RESULT, e.getCode(), 0, order);
		}
	}
}
