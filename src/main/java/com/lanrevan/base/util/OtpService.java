package com.lanrevan.base.util;

import android.app.Activity;

import com.lanrevan.base.exception.PayException;
import com.lanrevan.base.http.HttpRequester;
import com.lanrevan.core.pay.ResponseParser;
import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.ErrorCode;
import com.lanrevan.interfaceClass.PayResponse;
import com.lanrevan.pay.Client;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Asks the user centre to send a verification code to a phone number, and checks the code the
 * user typed. Both run on the caller's thread and answer through the callback on that thread.
 */
public class OtpService {

	/**
	 * Code 1 means ok. onVerifyResult's msg is the verified msisdn on success, the server's
	 * message otherwise.
	 */
	public interface OtpCallback {
		void onRequestResult(int code);

		void onVerifyResult(int code, String msg);
	}

	public static void requestOtp(Activity activity, String msisdn, OtpCallback callback) throws PayException {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("msisdn", msisdn);
		PayResponse response = post(activity, ApiUrls.getVerificationUrl(1), params);
		if (response.getCode() != ErrorCode.REQUEST_OK) {
			callback.onRequestResult(response.getCode());
			return;
		}
		callback.onRequestResult(ResponseParser.parseResult(response.getBody()).getInt("code"));
	}

	public static void verifyOtp(Activity activity, String msisdn, String code, OtpCallback callback) throws PayException {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		params.put("msisdn", msisdn);
		params.put("code", code);
		PayResponse response = post(activity, ApiUrls.getVerificationUrl(2), params);
		if (response.getCode() != ErrorCode.REQUEST_OK) {
			callback.onVerifyResult(response.getCode(), response.getBody());
			return;
		}
		ResponseParser.MapResult json = ResponseParser.parseResult(response.getBody());
		int result = json.getInt("code");
		callback.onVerifyResult(result, result == 1 ? json.getString("msisdn") : json.optString("message"));
	}

	/**
	 * Signs the params like the executors do and posts them, "encrypt" included.
	 */
	private static PayResponse post(Activity activity, String url, Map<String, Object> params) throws PayException {
		String signed = ParamBuilder.build(params);
		params.put("encrypt", Encryptor.encrypt(signed + Client.getEncrypt()));
		return HttpRequester.request(activity, url, signed, params);
	}
}
