/*
 * Runs billings through an AsyncTask. runNext takes the head of BlueManager.BillingList, startPay
 * picks an executor by the order's pay type, and the task's background thread calls that
 * executor's mobile or wifi handler. Executors report outcomes through the ExecuteCallback, and
 * the task's own return value is always null. The currentTask helpers track one task in a static
 * field and cancel the previous one when a new one is set.
 */
package com.lanrevan.core.pay;

import android.app.Activity;
import android.os.AsyncTask;

import com.lanrevan.base.exception.PayException;
import com.lanrevan.base.log.PayLogger;
import com.lanrevan.base.util.NetworkUtils;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.ErrorCode;
import com.lanrevan.data.MessageTable;
import com.lanrevan.interfaceClass.ClientExecutor;
import com.lanrevan.interfaceClass.ExecuteCallback;

public class PayTaskRunner {

    public static int minPrice = 500;
	public static boolean enabled = true;

    /**
     * A raw AsyncTask whose parameters are an Object array of executor, order and listener.
     */
    private static class PayTask extends AsyncTask
    {
    	
    	
        @Override
        protected void onPreExecute()
        {}

        /**
         * Receives doPay's return value, always null, on the UI thread. The method is empty.
         */
        protected void onPayResult(String s)
        {}

        /**
         * params must hold the executor, the order and the listener, in that order. Mobile is
         * checked before wifi. With neither connected, NETWORK_ERROR is reported and the executor
         * is never called.
         */
        protected String doPay(Object params[])
        {
            ClientExecutor  executor = (ClientExecutor)params[0];		
            Billing         order = (Billing)params[1];	
            PayLogger.info("doPay:" + order.getPrice());
            ExecuteCallback listener = (ExecuteCallback)params[2];
            
            try
            {
				// Network state is read through the order's activity.
				Activity act= order.getActivity(); 
                if(NetworkUtils.isMobileConnected(act))
                    executor.onMobileActive(order);
                else
                if(NetworkUtils.isWifiConnected(act))
                    executor.onWifiActive(order);
                else{
                	order.desc = MessageTable.getMessage((byte) 9);
                	listener.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.NETWORK_ERROR, 0, order);
                	PayLogger.error("\u7f51\u7edc\u9519\u8bef");
                }
                   
            }
            catch (PayException e)
            {
            	// A PayException and any other Exception both report ERROR, with the exception's
            	// localized message as desc; only the logging differs. Executors that do their
            	// work on a thread of their own, such as the offline one, report their own
            	// failures.
            	order.desc = e.getLocalizedMessage();
            	listener.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.ERROR, 0, order);
            	PayLogger.error(e.getMessage());
            }
            catch (Exception e)
            {
            	order.desc = e.getLocalizedMessage();
            	listener.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.ERROR, 0, order);
                e.printStackTrace();
            }
            
            return null;
        }

        @Override
        protected void onPostExecute(Object obj)
        {
            onPayResult((String)obj);
        }

        @Override
        protected Object doInBackground(Object params[])
        {
            // Runs on the AsyncTask background thread, so executor network calls made here stay
            // off the UI thread.
            return doPay(params);
        }

        /**
         * Every unmatched pay type goes to FallbackExecutor. An executor is therefore always
         * chosen, the task is always started, and the returned task is never null.
         */
        protected static AsyncTask<?, ?, ?> startPay(Billing order, 
                String key,ExecuteCallback listener) {
            PayTask task = new PayTask();
            ClientExecutor executor = null;
           
            switch (order.getPayType()) { 
                // PAY_STANDARD, PAY_BANK and PAY_SMS_V2 share the SMS executor, which branches
                // further on the order's CP pay type.
                case Config.PAY_STANDARD:
                case Config.PAY_BANK:
                case Config.PAY_SMS_V2:
                	executor = new SmsPayExecutor(listener);
                	break;
                	
				case Config.PAY_AOC:
					executor = new WxPayExecutor(listener);
					break;
                	
                case Config.PAY_CARD:
                	executor = new WeixinStreamExecutor(listener);
                	break;
                	
                case Config.PAY_DCB:
                	executor = new WeixinH5Executor(listener);
                	break;
                	
	            case Config.PAY_WALLET:
					executor = new WalletPayExecutor(listener);
	                break;
	                
	            case Config.PAY_OFFLINE:
	            	executor = new OfflinePayExecutor(listener);
	            	break;
	            	
                case Config.PAY_CREATETRANSACTION:
            		executor = new TelcoPaymentDialog(listener);
					break;
	                
	            default:
	              	executor = new FallbackExecutor(listener);
                	break;
            } 
            
            if (executor != null)
                task.execute(new Object[] { executor, order,listener});
            return task;
        }
    }

    /**
     * Clears the tracked task only when it is the one passed in, so an older task cannot clear a
     * newer one.
     */
    protected static boolean releaseIfCurrent(AsyncTask<?, ?, ?> task) {
        if (isCurrent(task)) {
            currentTask = null;
            return true;
        } else {
            return false;
        }
    }

    protected static boolean isCurrent(AsyncTask<?, ?, ?> task) {
        return task == getCurrentTask();
    }
    
    protected static AsyncTask<?, ?, ?> getCurrentTask() {
        // A cancelled task counts as no current task.
        if (currentTask == null || currentTask.isCancelled()) {
            return null;
        } else {
            return currentTask;
        }
    }
    
    protected static void setCurrentTask(AsyncTask<?, ?, ?> task) {
        // The previous task is cancelled, with interrupt, before the new one is stored, so at most
        // one task is tracked.
        cancelCurrentTask();
        currentTask = task;
    }
    protected static void cancelCurrentTask() {
        if (currentTask != null) {
            if (!currentTask.isCancelled()) {
                currentTask.cancel(true);
            }
            currentTask = null;
        }
    }
    
    // Starts payment for the first queued billing and removes it from the queue.
    public static void runNext(ExecuteCallback listener) {
    	// An empty queue does nothing.
    	if (BlueManager.BillingList.size() == 0){
            return;
        }
        
		Billing order = BlueManager.BillingList.firstElement();
        if (PayTask.startPay(order,"",listener)  == null){
            PayLogger.error("Sdk error");
        }
        // The head is removed right after its task is started, without waiting for a result, so
        // the next call starts the following billing.
        BlueManager.BillingList.remove(0);
    }
	
    /**
     * Set only through setCurrentTask, and cleared by cancelCurrentTask or releaseIfCurrent.
     */
    private static AsyncTask<?, ?, ?> currentTask;
    
    
}
