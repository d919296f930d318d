/*
 * Base for payment clients: subclasses set up the SDK for an order and handle mobile or wifi
 * connectivity, while doLogic turns a server reply into a status code. Failures go to the shared
 * static BlueManager.mExecuteCallback with Config.SHOW_FINAL_RESULT. Success and pending are only
 * returned, with no callback.
 */
package com.lanrevan.interfaceClass;

import com.lanrevan.base.exception.PayException;
import com.lanrevan.base.log.PayLogger;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.core.pay.ResponseParser;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.ErrorCode;
import com.lanrevan.pay.IPayCallback;

public abstract class ClientExecutor {
    IPayCallback payCallback;
    public abstract void InitSDK(Billing order);
    
    public abstract void onMobileActive(Billing order) throws PayException;
    public abstract void onWifiActive(Billing order) throws PayException;
    
    /**
     * Returns the parsed "status" from the body, or -1 after reporting a failure through the
     * callback. Example: body with status CODE_PENDING returns it silently.
     */
    public int doLogic(PayResponse response, Billing order) throws PayException {

        // Null input returns -1 without firing any callback.
        if (response == null || order == null) {
            return -1;
        } else {
            if (response.getCode() == ErrorCode.CODE_OK) {
                PayLogger.info(response.getBody());
                String result = response.getBody();
                try {
                    ResponseParser.MapResult map = ResponseParser.parseResult(result);
                    int status = -1;
                    try {
                        status = map.getInt("status");
                    } catch (PayException e) {
                        // A body that parses but lacks an integer status is stored raw in desc for
                        // the error report.
                        order.desc = result;
                        BlueManager.mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.CODE_PARSE_ERROR, 0, order);
                        return -1;
                    }


                    try {
                        // Price is optional; the order keeps its existing price when absent.
                        order.setPrice(map.getInt("price"));
                    } catch (PayException ignore) {
                    }

                    if (status == ErrorCode.CODE_SUCCESS || status == ErrorCode.CODE_PENDING) {
                        // success and pending are handed back to the caller without a callback
                    } else {
                        BlueManager.mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT, status, 0, order);
                    }

                    return status;

                } catch (PayException e) {
                    // A body that cannot be parsed at all reports the parser's message instead.
                    order.desc = e.getMessage();
                    BlueManager.mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.CODE_PARSE_ERROR, 0, order);
                }
            } else {

                BlueManager.mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.CODE_RESPONSE_ERROR, 0, order);
            }
        }
        return -1;
    }

}
