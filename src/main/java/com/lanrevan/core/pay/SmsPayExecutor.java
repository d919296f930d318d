/*
 * Pays by SMS in two modes, chosen by the order's CP pay type. For "SMSV2" it first asks the
 * server for an order id, then texts the price prefix plus that id to the short code. Every
 * failure on that path (HTTP error, wrong status, missing id, exception) falls back to a plain SMS
 * built from the price. Only a failed send is reported to the listener; a message that was sent
 * produces no callback here.
 */
package com.lanrevan.core.pay;

import android.text.TextUtils;

import com.lanrevan.base.exception.PayException;
import com.lanrevan.base.http.HttpRequester;
import com.lanrevan.base.log.PayLogger;
import com.lanrevan.base.util.Encryptor;
import com.lanrevan.base.util.ParamBuilder;
import com.lanrevan.base.util.PayUtils2;
import com.lanrevan.base.util.SmsSender;
import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.ErrorCode;
import com.lanrevan.data.MessageTable;
import com.lanrevan.interfaceClass.ClientExecutor;
import com.lanrevan.interfaceClass.ExecuteCallback;
import com.lanrevan.interfaceClass.PayResponse;
import com.lanrevan.pay.Client;
import com.lanrevan.pay.ClientHelper;

import java.util.HashMap;
import java.util.Map;

class SmsPayExecutor extends ClientExecutor {
	
	private ExecuteCallback listener;
	public SmsPayExecutor(ExecuteCallback listener) {
		this.listener = listener;
		
	}
	
	private void dispatch(Billing order) throws PayException{
        if (order.getCPPayType().equals("SMSV2")) {
        	  requestSmsOrder(order);
        }else{
        	sendSmsMessage(order);
        }
	}
	
	/**
	 * The plain text comes from ClientHelper.getPreContent for the price. With a null listener, a
	 * failed send is only logged.
	 */
	private void sendSmsMessage(Billing order) throws PayException{
		String SMSContent = ClientHelper.getPreContent(order.getPrice());

        boolean isSendOk = SmsSender.send(order, SMSContent);
        
        PayLogger.info("isSendOk:" + isSendOk);
        if(!isSendOk && listener != null)
        	listener.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.SMS_SEND_FAILED, 0, order);
	}

	private void requestSmsOrder(final Billing order) throws PayException {

		if(order.getShowUI()){
			PayUtils2.showLoading(order.getActivity(), "", MessageTable.getMessage((byte) 3));
		}
		
		String uri = ApiUrls.getOrderGenerateUrl();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("price", order.getPrice());
		params.put("telco", Client.telcoName);
		params.put("shortcode", order.getShortCode());
		params.put("smsMsg", order.getSmsContent());
		params.put("productId",Client.getProductId() );
		try {
			String requestParam = ParamBuilder.build(params).toString();
			// The signature covers the serialized params plus Client.getEncrypt(), and is added to
			// the map after serializing.
			String encryptStr = Encryptor.encrypt(requestParam + Client.getEncrypt());
			params.put("encrypt",encryptStr);
			PayResponse response = HttpRequester.request(order.getActivity(), uri, requestParam, params);
			doLogic(response, order);
		} catch (PayException ex) {
			ex.printStackTrace();
			// Both a PayException and any other exception send the plain SMS instead of failing
			// the payment.
			fallbackToSms(order);
		} catch (Exception e) {
			e.printStackTrace();
			PayLogger.error("the get is ERROR >>>> " + params.toString());
			fallbackToSms(order);
		}

	}

	@Override
	public int doLogic(PayResponse response, Billing order)
			throws PayException {
		if (response.getCode() == ErrorCode.RESPONSE_OK) {
			String result = response.getBody();

			ResponseParser.MapResult resultMap = null;
			String orderStatus = null;
			try {
				// A parse failure leaves orderStatus null, which leads to the fallback below.
				resultMap = ResponseParser.parseResult(result);
				orderStatus = resultMap.optString("status");
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The body's status is compared as the string "200", separately from the HTTP code
			// checked above.
			if (!TextUtils.isEmpty(orderStatus) && "200".equals(orderStatus)) {
				sendOrderSms(resultMap, order);
			} else {
				fallbackToSms(order);
			}
			// Returns 1 whenever the HTTP code was OK, even when the fallback was used, and 0
			// otherwise.
			return 1;
		} else {
			fallbackToSms(order);
		}
     
		return 0;
	}

	private void sendOrderSms(ResponseParser.MapResult resultMap, Billing order) throws PayException {
		String orderId = null;
		try {
			orderId = resultMap.optString("orderId");
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!TextUtils.isEmpty(orderId)) {
			order.setSmsContent(orderId);
            // The id is also stored as the order's SMS content. The text is the price prefix
            // followed by the id, e.g. prefix "P" and id "77" give "P77".
            boolean isSendOk = SmsSender.send(order, order.getShortCode(), order.getPricePre()
                    + orderId);
            
	        PayLogger.info("isSendOk:" + isSendOk);
	        if(!isSendOk && listener != null){
	        	listener.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.SMS_SEND_FAILED, 0, order);
	        }
	        
		} else {
			fallbackToSms(order);
		}
	}

	private void fallbackToSms(Billing order) throws PayException {
		// The order is switched to "SMS" and PAY_STANDARD, so it describes the plain SMS that is
		// actually sent.
		order.setCPPayType("SMS");
		order.setPaytype(Config.PAY_STANDARD);
		sendSmsMessage(order);
	}
	
   @Override
	public void InitSDK(Billing order) {
		
	}

	@Override
	public void onMobileActive(Billing order) throws PayException {
		
		dispatch(order);
	}

	@Override
	public void onWifiActive(Billing order) throws PayException {
		
		dispatch(order);
	}

}
