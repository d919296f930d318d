/*
 * Creates an offline payment order (ATM or counter) on the server and shows the customer a payment
 * code. requestOrder posts the order fields from a new thread, and doLogic reads the server status
 * and passes it to the listener. On PENDING, doLogic stores the payment code on the order and,
 * when the order shows UI, opens a dialog on the UI thread with the channel, code, fee and price.
 * A PayException or a -1 result is reported as a final result, with order.desc set.
 */
package com.lanrevan.core.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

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
import com.lanrevan.interfaceClass.ClientExecutor;
import com.lanrevan.interfaceClass.PayResponse;
import com.lanrevan.pay.Client;

import java.util.HashMap;
import java.util.Map;

public class OfflinePayExecutor extends ClientExecutor {
	
	/**
	 * Receives the final results, both from the request thread and from doLogic.
	 */
	com.lanrevan.interfaceClass.ExecuteCallback listener;
	public OfflinePayExecutor(com.lanrevan.interfaceClass.ExecuteCallback listener){
		this.listener = listener;
		init();
	}
    private void init(){
    	
    	
    }
    
	@Override
	public void InitSDK(final Billing order) {
		
	}

	@Override
	public void onMobileActive(Billing order) throws PayException {
		
		doTask(order);
	}

	@Override
	public void onWifiActive(Billing order) throws PayException {
		doTask(order);
	}
	
	/**
	 * Both network callbacks lead here. The request runs on its own thread, so this method returns
	 * before any result is known and the log line is written at once.
	 */
	private void doTask(final Billing order) {
		requestOrder(order);
		PayLogger.info("doTask()");
	}
	
	private void requestOrder(final Billing order) {

		// The loading indicator is shown on the calling thread, before the request thread starts.
		if(order.getShowUI()){
			PayUtils2.showLoading(order.getActivity(),"","");
		}
		
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {
					Map<String,Object> requestParms = new HashMap<String, Object>();
					requestParms.put("transactionid", order.getTransactionId());
					requestParms.put("productId", order.getProductId());
					requestParms.put("promotionId", order.getPromotionId());
					requestParms.put("propsName", order.getPropsName());
					requestParms.put("msisdn", order.getDesMsisdn());
					// Only "otc" is sent as its own provider. Every other pay type, including
					// "atm_permata" and "atm_mandiri", is sent as "atm".
					requestParms.put("provider", order.getCPPayType().equals("otc")?order.getCPPayType():"atm");
					// bankType is 1 only for "atm_permata", so "atm", "atm_mandiri" and "otc" all
					// send 2.
					requestParms.put("bankType", order.getCPPayType().equals("atm_permata")? 1:2);
					requestParms.put("price", order.getPrice());
					requestParms.put("customerId", order.getCustomId());
					requestParms.put("version", Config.VERSION);

					String param = ParamBuilder.build(requestParms).toString();
					// The signature covers the serialized parameters with Client.getEncrypt()
					// appended. It goes into the map only after param was built, so it is not part
					// of the signed string.
					String encryptStr =  Encryptor.encrypt(param + Client.getEncrypt());
					requestParms.put("encrypt",encryptStr);
					PayResponse response = HttpRequester.request(order.getActivity(), ApiUrls.getOfflineOrderUrl(), param, requestParms);

					// -1 comes from a null response or order, a non-OK HTTP code or a parse
					// failure. Any other return value has already passed through doLogic.
					int status = doLogic(response, order);
					if(status == -1){
						order.desc = "parse response error!";
						listener.onExecute(Config.SHOW_FINAL_RESULT,ErrorCode.ERROR, 0, order);
					}
					

				} catch (PayException ex) {
					ex.printStackTrace();
					order.desc = ex.getMessage();
					// The exception's own code becomes the result code, unlike the -1 path, which
					// always reports ERROR.
					listener.onExecute(Config.SHOW_FINAL_RESULT,ex.getCode(), 0, order);
				}
			}
		}).start();
	}
	
	/**
	 * Returns -1 for a null response or order, a non-OK HTTP code or a parse failure. Otherwise it
	 * returns the server status, after passing that status to the listener once.
	 */
	@Override
	public int doLogic(PayResponse response, Billing order) {
		
		int resultCode;
		// A null response or order returns -1 before anything is logged or reported.
		if(response == null || order == null){
			return -1;
		}
		
		resultCode = response.getCode();
		PayLogger.info(response.getBody());
		
		if (resultCode == ErrorCode.RESPONSE_OK) {
			String result = response.getBody();
			try {
				ResponseParser.MapResult resultMap = ResponseParser.parseResult(result);
				int status = resultMap.getInt("status");
				if(status == ErrorCode.PENDING){
					// The payment code is saved on the order before the listener is called, so the
					// callback can read it from the order.
					String mPaymentCode = resultMap.optString("payment_code");
					order.setPaymentCode(mPaymentCode);
					listener.onExecute(Config.SHOW_FINAL_RESULT,status, 0, order);
					
					// 显示离线支付的提示对话框
					int feesInt = 0;
					// The fee comes from the shared Client.m_BankChargeInfo: atmFee for the three
					// ATM types, otcFee for "otc", and 0 for any other type.
					if(order.getCPPayType().equals("atm") || order.getCPPayType().equals("atm_permata") || order.getCPPayType().equals("atm_mandiri")){
						feesInt = Client.m_BankChargeInfo.atmFee;
					}else if(order.getCPPayType().equals("otc")){
						feesInt = Client.m_BankChargeInfo.otcFee;
					}
					
					if(order.getShowUI()){
						showOfflineDialog(order.getActivity(), feesInt, order.getPrice(), mPaymentCode,order.getCPPayType());
					}
				}else{
					// Any status other than PENDING is passed to the listener unchanged, and no
					// dialog is shown.
					listener.onExecute(Config.SHOW_FINAL_RESULT,status, 0, order);
				}
				
				return status;
			} catch (Exception e) {
				e.printStackTrace();
				// A parse or lookup exception yields -1, which requestOrder reports as ERROR with
				// desc "parse response error!".
				return -1;
			}

		}else{
			return -1;
		}
		
	}
	

	/**
	 * Builds the dialog through runOnUiThread, since doLogic runs on the request thread.
	 */
	private void showOfflineDialog(final Activity a, final int fee, final int price ,
								   final String paymentCode, final String payType){
		
		a.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				
				//定义对话框
				AlertDialog mDialog = new AlertDialog.Builder(a).create();
				// The dialog is shown before setContentView. The inflated layout then replaces the
				// default alert content.
				mDialog.show();
				
				//定义对话框样式
				LayoutInflater mInflater = LayoutInflater.from(a);
				// The layout and view ids are looked up by name at run time through
				// PayUtils2.getResourceId, so the host app has to ship resources with these names.
				View mView = mInflater.inflate(PayUtils2.getResourceId(a, "layout", "bluep_tips_offline"), null);
				

				//定义对话框控件
				TextView channel 	 = (TextView) mView.findViewById(PayUtils2.getResourceId(a,"id","tv_offline_channel"));
				TextView paycode   = (TextView) mView.findViewById(PayUtils2.getResourceId(a,"id","tv_offline_paymentcode"));
				TextView productfee  = (TextView) mView.findViewById(PayUtils2.getResourceId(a,"id","tv_offline_fee"));
				TextView productprice  = (TextView) mView.findViewById(PayUtils2.getResourceId(a,"id","tv_offline_price"));
				TextView tips1	 = (TextView) mView.findViewById(PayUtils2.getResourceId(a,"id","textView1"));
				TextView tips2	 = (TextView) mView.findViewById(PayUtils2.getResourceId(a,"id","textView2"));
				TextView tips3	 = (TextView) mView.findViewById(PayUtils2.getResourceId(a,"id","textView3"));
				TextView tips4	 = (TextView) mView.findViewById(PayUtils2.getResourceId(a,"id","textView4"));
				TextView tips5	 = (TextView) mView.findViewById(PayUtils2.getResourceId(a,"id","tv_tips"));
				Button gototips  = (Button) mView.findViewById(PayUtils2.getResourceId(a,"id","btn_offline_goto_tips"));
				Button concel  = (Button) mView.findViewById(PayUtils2.getResourceId(a,"id","btn_offline_concel"));
				
				//定义对话框提示内容
				tips1.setText(MessageTable.getMessage((byte) 27));
				tips2.setText(MessageTable.getMessage((byte) 29));
				tips3.setText(MessageTable.getMessage((byte) 28));
				tips4.setText(MessageTable.getMessage((byte) 26));
				
				//定义对话框提示内容
				
				String provider = "atm" , channelType = payType;
				if(payType.equals("atm")){
					
					tips5.setVisibility(View.GONE);
				}else if(payType.equals("atm_mandiri")){
					
					tips5.setVisibility(View.VISIBLE);
					tips5.setText("Catatan:Kode Transaksi ini dapat dibayarkan hanya melalui ATM, Mobile Bank, dan Internet Bank mandiri." +
							"Kode transaksi ini berlaku selama 6 jam, lebih dari 6 jam silahkan membuat kode transaksi baru");
					// For "atm_mandiri" the label becomes "atm mandiri" and then "VA mandiri".
					// "atm_permata" becomes "VA permata" the same way.
					channelType = payType.replace("_", " ").replace("atm", "VA");
				}else if(payType.equals("atm_permata")){
					
					tips5.setVisibility(View.VISIBLE);
					tips5.setText("Catatan:Kode Transaksi ini dapat dibayarkan melalui ATM, Mobile Bank, dan Internet Bank permata dan bank lainnya." +
							"Bagi pemilik kartu bank selain permata akan dikenakan biaya transaksi" +
							" antar bank sebesar Rp. 6500.Kode transaksi ini berlaku selama 6 jam, lebih dari 6 jam silahkan membuat kode transaksi baru");
					channelType = payType.replace("_", " ").replace("atm", "VA");
				}else if(payType.equals("otc")){
					
					tips5.setVisibility(View.VISIBLE);
					tips5.setText("Silahkan pergi ke Alfamart, Alfamidi, Lawson, DAN+DAN untuk melakukan pembayaran");
					// The counter channel gets a fixed label and switches the URL provider to
					// "otc".
					channelType = "bayar di mini market";
					provider = "otc";
				}else{
					tips5.setVisibility(View.GONE);
				}
				// Copied to a final local so the click listener can capture it.
				final String urlProvider = provider;
				
				channel.setText(channelType);
				paycode.setText(PayUtils2.formatPaymentCode(paymentCode));
				// The amounts reach formatAmount as strings with "Rp." prefixed, e.g. fee 4000 is
				// passed as "4000".
				productfee.setText("Rp." + PayUtils2.formatAmount(fee+""));
				productprice.setText("Rp." + PayUtils2.formatAmount(price+""));
				
				mDialog.setContentView(mView);
				// On KitKat and later, the dialog window is made fullscreen.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
					mDialog.getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				
				//设置dialog 里的控件事件
				gototips.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent intent = new Intent("android.intent.action.VIEW");
						Uri content_url;
						// When Client.coca is 999, a fixed test address is opened with the code,
						// price, provider and product id. Otherwise a page chosen by pay type
						// under BlueManager.statUrl is opened, with only the code and price.
						if (Client.coca == 999){
							content_url = Uri.parse("http://test.pay-gateway.example/bank/offline.php?paymentCode=" + paymentCode +
									"&price=" + price+"&provider="+urlProvider+"&productId="+Client.getProductId());
						}
						else{
							content_url = Uri.parse(BlueManager.statUrl + "sdk_ui/offline/index_"+payType+".html?paymentcode="+ paymentCode +
									"&price=" + price
							);
						}
						intent.setData(content_url);
						// Opens the page in whichever app handles VIEW for the URI. The dialog
						// stays open.
						a.startActivity(intent);
					}
				});
				
				concel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Cancel only closes the dialog, and no result is reported from here.
						mDialog.dismiss();
					}
				});

			}
		});

	}
}
