/*
 * Last-resort executor for pay types that no other executor handles. On either network it sends
 * one SMS built from the order price, then reports a final result to the listener. When
 * SmsSender.send returns true, the listener gets ERROR with a fixed desc. When it returns false,
 * the listener gets FALLBACK_FAILED.
 */
package com.lanrevan.core.pay;

import com.lanrevan.base.exception.PayException;
import com.lanrevan.base.util.SmsSender;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.ErrorCode;
import com.lanrevan.interfaceClass.ClientExecutor;
import com.lanrevan.interfaceClass.ExecuteCallback;
import com.lanrevan.pay.ClientHelper;

class FallbackExecutor extends ClientExecutor {
	
	ExecuteCallback listener; 
	public FallbackExecutor(ExecuteCallback listener) {
		
		this.listener = listener;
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
	
	private void dispatch(Billing order) throws PayException{
		
		
		String content = ClientHelper.getPreContent(order.getPrice());
		
    	if(SmsSender.send(order,content)){
    		order.desc = "unknow error:ClientUndown";
    		listener.onExecute(Config.SHOW_FINAL_RESULT,ErrorCode.ERROR, 0, order);
    	}else{
    		listener.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.FALLBACK_FAILED, 0, order);
    	}
		
	}

}
