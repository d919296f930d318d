/*
 * Starts a wallet or bank payment. "vnbank" and "idbank" open BankActivity with a PayEntry; every
 * other type is posted to the server URL for that type, and doLogic reads the status. For "line",
 * a successful response opens the returned payment URL and reports PENDING when the checked app is
 * installed. Errors go to the listener as final results.
 */
package com.lanrevan.core.pay;

import android.content.Intent;
import android.net.Uri;

import com.lanrevan.base.exception.PayException;
import com.lanrevan.base.http.HttpRequester;
import com.lanrevan.base.log.PayLogger;
import com.lanrevan.base.util.Encryptor;
import com.lanrevan.base.util.ParamBuilder;
import com.lanrevan.base.util.PayUtils2;
import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.ErrorCode;
import com.lanrevan.data.MessageTable;
import com.lanrevan.data.PayEntry;
import com.lanrevan.interfaceClass.ClientExecutor;
import com.lanrevan.interfaceClass.ExecuteCallback;
import com.lanrevan.interfaceClass.PayResponse;
import com.lanrevan.pay.Client;
import com.lanrevan.ui.BankActivity;

import java.util.HashMap;
import java.util.Map;

public class WalletPayExecutor extends ClientExecutor {
	
	ExecuteCallback listener;
	
	public WalletPayExecutor(ExecuteCallback listener) {

		this.listener = listener;
	}

	@Override
	public void InitSDK(Billing order) {
	
	}

	@Override
	public void onMobileActive(Billing order) throws PayException {

		requestPayment(order);
	}

	@Override
	public void onWifiActive(Billing order) throws PayException {

		requestPayment(order);
	}

	private void requestPayment(Billing order) {
		
		// "vnbank" and "idbank" skip the server request entirely, and BankActivity takes over the
		// payment.
		if("vnbank".equals(order.getCPPayType()) || "idbank".equals(order.getCPPayType())){
			openBankActivity(order);
		}else{
				
			Map<String, Object> params = new HashMap<String, Object>();
            params.put("msisdn",order.getDesMsisdn());
            params.put("productid", order.getProductId()+"");
            // Price is sent divided by 100. For "line", integer division drops the remainder
            // (12345 becomes 123); other types keep it as a float (123.45).
            if ("line".equals(order.getCPPayType()))
            	params.put("price", order.getPrice() / 100);
            else
            	params.put("price", (float) order.getPrice() / 100);
            
            String currency = order.getCurrency();
            // Only the currency "TRF" is rewritten, based on Client.CONTRY_CODE: 66 and 86 give
            // THB, 62 gives IDR, and 84 gives VND. Any other code or currency is sent unchanged,
            // and currency must not be null here.
            if (currency.equals("TRF") && Client.CONTRY_CODE == 66) {
                currency = "THB";
            }
            else if (currency.equals("TRF") && Client.CONTRY_CODE == 62){
            	currency = "IDR";
            }
            else if (currency.equals("TRF") && Client.CONTRY_CODE == 84){
            	currency = "VND";
            }
            else if (currency.equals("TRF") && Client.CONTRY_CODE == 86){
            	currency = "THB";
            }
            params.put("promotionid", Client.getPromotionId());
            params.put("transactionid", order.getTransactionId());
            params.put("currency", currency);
            params.put("propsName", order.getPropsName());
            params.put("schema", order.getScheme());
            
            params.put("version",Config.VERSION);
            // The scheme is also stored in the static Client.scheme.
            Client.scheme = order.getScheme();

            String requestParam = null;
			try {
				requestParam = ParamBuilder.build(params);
				// Signed over the serialized params plus Client.getEncrypt(), and the signature is
				// added to the map afterwards.
				String encryptStr =  Encryptor.encrypt(requestParam + Client.getEncrypt());
				params.put("encrypt",encryptStr);
				String url = ApiUrls.getLinePayUrl(order.getCPPayType());
				PayResponse response =  HttpRequester.request(order.getActivity(), url, requestParam, params);
				doLogic(response, order);
			} catch (PayException e) {
				e.printStackTrace();
				order.desc = "http error";
				// HTTP failures go to BlueManager.mExecuteCallback, not to this executor's
				// listener.
				BlueManager.mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.ERROR, 0, order); 
			}   
		}
	}

	@Override
	public int doLogic(PayResponse response, Billing order) {
	    int code = response.getCode();
	    PayLogger.info("request code:"+code);
	    if(code == ErrorCode.RESPONSE_OK){
	    	try {
				ResponseParser.MapResult resultMap = ResponseParser.parseResult(response.getBody());
				int status = resultMap.getInt("status");
				PayLogger.info("status:"+status);
				 // The body's status is compared with the same constant as the HTTP code.
				 if (status == ErrorCode.RESPONSE_OK){
					// 关闭显示加载中的动画
					order.getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run()
						{
							PayUtils2.dismissLoading();
						}
					});
					
					// For types other than "line", a success ends here with no listener call.
					if ("line".equals(order.getCPPayType()))
						openLinePay(order, resultMap);
					 return 0;
				 }
				 else
				 {
	                listener.onExecute(Config.SHOW_FINAL_RESULT, status, 0, order);
				 }
			} catch(PayException ex){
				order.desc =  "wallet error:response result parse error";
				listener.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.ERROR, 0, order);
			}
	    }
	    else{
	    		// Any non-OK HTTP code is reported as NETWORK_ERROR.
	    		listener.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.NETWORK_ERROR, 0, order);
	    }
		// Every path returns 0, so outcomes reach the caller only through the listener.
		return 0;
	}
	
	private void openBankActivity(Billing order){
		// The entry carries the product, promotion, transaction, customer and SMS ids, the price
		// as a string, the props name, currency and operator. It reaches BankActivity as the
		// "entry" extra.
		PayEntry payEntry = new PayEntry(Client.getProductId(),
				Client.getPromotionId(), order.getTransactionId(),order.getCustomId(),
				order.getPrice()+"", order.getSmsId(), order.getPropsName(),order.getCurrency(),
				Client.getOperator());
        payEntry.scheme = order.getScheme();
		payEntry.setPublisher(order.getCPPayType());
		final Intent intent = new Intent();
		intent.setClass(order.getActivity(), BankActivity.class);
		intent.putExtra("entry", payEntry);
		order.getActivity().startActivity(intent);
		
	}
	
	private void openLinePay(final Billing order, ResponseParser.MapResult resultMap) throws PayException {
		// The URL is read with the dotted key "info.paymentUrl.app" from the parsed result.
		final String paymentUrl = resultMap.optString("info.paymentUrl.app");
		
		// isAppInstalled is called with this package name and 230. When it returns false, the user
		// sees a message and ERROR is reported.
		if(PayUtils2.isAppInstalled(order.getActivity(), "jp.naver.line.android", 230)){
			order.getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.setData(Uri.parse(paymentUrl));
					// Started with request code 1, and PENDING is reported right after. The final
					// outcome is not read in this class.
					order.getActivity().startActivityForResult(intent, 1);
					listener.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.PENDING, 0, order);
				}
			});
		}else{
			PayLogger.info("please install linepay");
			order.desc = MessageTable.getMessage((byte) 16);
			PayUtils2.showMessage(order.getActivity(), order.desc);
			listener.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.ERROR, 0, order);
		}
		
	}

}
