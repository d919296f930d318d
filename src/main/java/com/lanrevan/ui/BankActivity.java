/*
 * Shows a bank payment web page in a full-screen portrait WebView and reports the outcome to
 * BlueManager.mExecuteCallback as a Billing tagged Config.SHOW_FINAL_RESULT. onCreate reads the
 * PayEntry from the intent. initViews builds the page URL from the bank URL chosen by publisher
 * plus the buildQuery string, and registers JsCallback as the JavaScript object "entry". The page
 * reports its result by calling that object, which sends the parsed status code. Cancelling
 * through the button or a quick double back press sends ErrorCode.USER_CANCEL while the button
 * still reads "Cancel". A loading dialog and timeoutRunnable run until onPageFinished sets
 * pageLoaded, or until the countdown runs out and the timeout view is shown.
 */
package com.lanrevan.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrevan.base.log.PayLogger;
import com.lanrevan.base.util.PayUtils2;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.ErrorCode;
import com.lanrevan.data.PayEntry;
import com.lanrevan.data.MessageTable;
import com.lanrevan.pay.LanreVan;
import com.lanrevan.pay.Client;

import org.json.JSONException;
import org.json.JSONObject;

public class BankActivity extends Activity {
	WebView webView;
	TextView errorView;
	final static int unknownErrorCode = -1000;
	private PayEntry payEntry;
	/**
	 * Time in milliseconds of the previous back press. A press within 2000 ms of it closes the
	 * page. Because it starts at 0, the first press never counts as the second one.
	 */
	private long lastBackPressTime;
	/**
	 * Tick length of timeoutRunnable. timeoutMillis must stay a multiple of it, or the countdown
	 * never lands on exactly 0.
	 */
	private int pollInterval = 1000;
	/**
	 * Remaining wait before the timeout view appears, lowered by pollInterval on each tick: 30000
	 * / 1000 gives 30 ticks.
	 */
	private int timeoutMillis = 30 * 1000;
	/**
	 * Set only by BlueWebViewClient.onPageFinished. Once it is true, the next tick of
	 * timeoutRunnable stops without posting again.
	 */
	private boolean pageLoaded = false;
	/**
	 * Created when the activity is constructed on the main thread, so runnables posted through it
	 * run on that thread.
	 */
	Handler handler = new Handler();
	private Button backButton;
	private Button completeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// A missing entry finishes the activity before any view exists, so the rest of the class
		// can assume payEntry is not null.
		payEntry = (PayEntry) getIntent().getExtras().getSerializable("entry");
		if(payEntry == null){
			finish();
			return;
		}
		getIntent().getExtras().clear();
		setContentView(PayUtils2.getResourceId(this, "layout", "bluep_activity_pay_bank"));
		initViews();
		// Paired with setShowCardLoading(false) in onDestroy.
		LanreVan.setShowCardLoading(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * The button label tracks whether a result was already sent. "Cancel" means nothing was
	 * reported yet, so USER_CANCEL is sent first. After JsCallback relabels the button to "Back",
	 * it only closes. A price that is not numeric leaves setPrice uncalled on the Billing.
	 */
	public void backto(View view){
		if(((Button)view).getText().toString().equals("Cancel")){
			Billing b = new Billing(BankActivity.this, payEntry.getCurrency(), 0, payEntry.getTransactionId());
			b.desc = "User cancel";
			b.setCPPayType(payEntry.getPublisher());
			try {
				int amount = Integer.parseInt(payEntry.getPrice());
				b.setPrice(amount);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			BlueManager.mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.USER_CANCEL, 0, b);
		}
		finish();
	}

	/**
	 * Reloads the page and starts another timeout countdown from whatever timeoutMillis holds.
	 */
	public void refresh(View view){
		webView.reload();
		PayUtils2.showLoading(BankActivity.this, "", "");
		handler.postDelayed(timeoutRunnable, pollInterval);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		PayLogger.info("onConfigurationChanged()");
		super.onConfigurationChanged(newConfig);
	}
	/**
	 * JavaScript and the "entry" interface are set up before loadUrl, so the page can call
	 * entry.callback(msg) as soon as it runs. Because the query string starts with "&", the URL
	 * looks like bankUrl?&productId=...&bankType=vn. Any publisher other than vnbank or idbank
	 * leaves url as an empty string.
	 */
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled", "ClickableViewAccessibility" })
	private void initViews() {
		webView = (WebView) findViewById(PayUtils2.getResourceId(this, "id", "wb_content"));
		errorView = (TextView) findViewById(PayUtils2.getResourceId(this, "id", "tv_error"));
		webView.setBackgroundColor(Color.WHITE);
		backButton = (Button) findViewById(PayUtils2.getResourceId(this, "id", "btn_back"));
		completeButton = (Button) findViewById(PayUtils2.getResourceId(this, "id", "btn_complete"));
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		JsCallback jsCallback = new JsCallback();
		webView.addJavascriptInterface(jsCallback, "entry");
		String requestStr = buildQuery();
		String url = "";
		if(payEntry.getPublisher().equalsIgnoreCase("vnbank")){
			url = Client.m_BankChargeInfo.vnBankUrl+ "?"+requestStr;
		}else if(payEntry.getPublisher().equalsIgnoreCase("idbank")){
			url = Client.m_BankChargeInfo.idBankUrl+ "?"+requestStr;
		}
		Log.i("LanreVan", "url :" + url);
		// The loading dialog and the countdown start before the load, and onPageFinished ends
		// both.
		PayUtils2.showLoading(BankActivity.this, "", "");
		handler.postDelayed(timeoutRunnable, pollInterval);
		webView.loadUrl(url);
		webView.setWebChromeClient(new BlueWebChromeClient());
		webView.setWebViewClient(new BlueWebViewClient());
		// Returning false lets the click still go through, and the listener only greys the label
		// while the button is pressed.
		backButton.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							backButton.setTextColor(Color.GRAY);
						}
						if (event.getAction() == MotionEvent.ACTION_UP) {
							backButton.setTextColor(Color.WHITE);
						}
						return false;
					}
		});
	}
	/**
	 * Appends each field as "&name=value", so price "100" and transaction "T1" give
	 * ...&price=100...&transactionId=T1..., ending with &bankType=vn or &bankType=id for the two
	 * known publishers.
	 */
	private String buildQuery(){
		StringBuilder queryBuilder = new StringBuilder();
		queryBuilder.append("&productId="+ Client.getProductId());
		queryBuilder.append("&price=").append(payEntry.getPrice());
		queryBuilder.append("&promotionId=").append(Client.getPromotionId());
		queryBuilder.append("&transactionId="+payEntry.getTransactionId());
		queryBuilder.append("&propsName="+payEntry.getPropsName());
		queryBuilder.append("&msisdn="+payEntry.getMsisdn());
		queryBuilder.append("&customerId="+payEntry.getCustomId());
		if(payEntry.getPublisher().equalsIgnoreCase("vnbank")){
			queryBuilder.append("&bankType=vn");
		}else if(payEntry.getPublisher().equalsIgnoreCase("idbank")){
			queryBuilder.append("&bankType=id");
		}
		return queryBuilder.toString();
	}
	class BlueWebViewClient extends WebViewClient {

		/**
		 * Ends the loading dialog and marks the page loaded, which stops the timeout countdown.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			PayLogger.info("page load finished:" + url);
			PayUtils2.dismissLoading();
			pageLoaded = true;
			super.onPageFinished(view, url);
		}

		/**
		 * Resetting to LOAD_DEFAULT undoes the cache-first mode set by back navigation. For a
		 * non-empty URL with no hit-test result, the page is loaded in this same WebView with
		 * "entry" registered again, and true tells WebView the load was handled here.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
			WebView.HitTestResult hitTestResult = view.getHitTestResult();
			if (!TextUtils.isEmpty(url) && hitTestResult == null) {
				webView.addJavascriptInterface(new JsCallback(), "entry");
				view.loadUrl(url);
				return true;
			}
			return super.shouldOverrideUrlLoading(view, url);
		}


	}

	/**
	 * Each override returns the default WebChromeClient behaviour for alert, confirm and
	 * before-unload dialogs.
	 */
	class BlueWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
			return super.onJsBeforeUnload(view, url, message, result);
		}


	}

	@Override
	public void finish() {
		// Dismisses the loading dialog so it does not outlive the page.
		PayUtils2.dismissLoading();
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (webView != null) {
			// true also clears the cached files on disk, not only the in-memory cache.
			webView.clearCache(true);
		}
		LanreVan.setShowCardLoading(false);
		PayUtils2.dismissLoading();
	}

	/**
	 * Exposed to page JavaScript as "entry". Its method is called on a WebView background thread,
	 * so the button change is posted to the UI thread.
	 */
	class JsCallback {
		@JavascriptInterface
		public void callback(String msg) {
			runOnUiThread(new Runnable() {
				public void run() {
					// The "Back" label makes backto and onBackPressed skip the USER_CANCEL report
					// once a result has been sent.
					backButton.setText("Back");
				}
			});
			Billing b = new Billing(BankActivity.this, payEntry.getCurrency(), 0, payEntry.getTransactionId());
			b.setCPPayType(payEntry.getPublisher());
			try {
				int amount = Integer.parseInt(payEntry.getPrice());
				b.setPrice(amount);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}

			JSONObject jobj = null;
			// Sent when msg is valid JSON without a "status" key.
			int code = 405;
			try {
				jobj = new JSONObject(msg);
				if(jobj.has("status")){
					code = jobj.getInt("status");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// If msg is not JSON, jobj stays null and code stays 405. For {"status":"abc"},
				// parseInt fails too, and 405 is still sent.
				try {
					// Fall back to reading the status as a string
					if (jobj != null) {
						code = Integer.parseInt(jobj.getString("status"));
					}
				} catch (JSONException | NumberFormatException e1) {
					e1.printStackTrace();
				}
				// Set on any JSONException, even when the string fallback recovered a code.
				b.desc = "parse result status error";
			}
			BlueManager.mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT, code, 0, b);
		}
	}

	@Override
	public void onBackPressed() {
		// Presses at t=0 and t=1500 give 1500 <= 2000, so the second press closes the page. A gap
		// of 2500 counts as a first press again.
		if (System.currentTimeMillis() - lastBackPressTime <= 2000) {
			if (backButton.getText().toString().equals("Cancel")) {
				Billing b = new Billing(BankActivity.this, payEntry.getCurrency(), 0, payEntry.getTransactionId());
				b.desc = "User cancel";
				b.setCPPayType(payEntry.getPublisher());
				try {
					int amount = Integer.parseInt(payEntry.getPrice());
					b.setPrice(amount);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				BlueManager.mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.USER_CANCEL, 0, b);
			}
			finish();
			super.onBackPressed();
		} else {
			if (webView.canGoBack()) {
				// Cache-first makes going back reuse the stored page, and the next
				// shouldOverrideUrlLoading restores LOAD_DEFAULT.
				webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				webView.goBack();
			}
			Toast.makeText(this, "back press again quit this page in 2 seconds. ", Toast.LENGTH_SHORT).show();
		}
		// Updated on every press, so a slow series of presses never closes the page.
		lastBackPressTime = System.currentTimeMillis();
	}
	// Counts down while the page has not loaded and shows a timeout state when it runs out
	Runnable timeoutRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// With the defaults, ticks 1 to 30 count 30000 down to 0, and tick 31 takes the
				// timeout branch.
				if (timeoutMillis != 0 && !pageLoaded) {
					timeoutMillis = timeoutMillis - pollInterval;
					handler.postDelayed(this, pollInterval);
				}else if(timeoutMillis == 0 && !pageLoaded){
					// Reset so that a later refresh gets the full 30 seconds again.
					timeoutMillis = 30 * 1000;
					PayUtils2.dismissLoading();
					PayUtils2.showMessage(BankActivity.this, MessageTable.getMessage((byte) 9));
					// Hides the WebView and shows the error text and the complete button in its
					// place.
					runOnUiThread(new Runnable() {
						public void run() {
							completeButton.setVisibility(View.VISIBLE);
							webView.setVisibility(View.GONE);
							errorView.setText("Server time out");
						}
					});
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
