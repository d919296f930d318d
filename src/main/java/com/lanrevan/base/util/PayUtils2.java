package com.lanrevan.base.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanrevan.base.exception.PayException;
import com.lanrevan.base.http.HttpRequester;
import com.lanrevan.base.log.PayLogger;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.core.pay.ResponseParser;
import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.ErrorCode;
import com.lanrevan.data.MessageTable;
import com.lanrevan.interfaceClass.PayResponse;
import com.lanrevan.pay.BlueMessage;
import com.lanrevan.pay.Client;
import com.lanrevan.pay.IPayCallback;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers shared by the SDK: resources, device facts, the loading view and messages, the
 * transaction query and result check, the saved phone, formatting, the request token and reports.
 */
public class PayUtils2 {

	/**
	 * Which SIM the payment uses: 0 for SIM 1, 1 for SIM 2. TelcoPaymentDialog switches it.
	 */
	public static int simIndex = 0;
	/**
	 * The IMSI of SIM 1, set by getImsi.
	 */
	public static String sim1Data;
	/**
	 * The IMSI of SIM 2; null while no SIM 2 has been read.
	 */
	public static String sim2Data;
	/**
	 * The IMSI of the SIM in use (sim1Data or sim2Data, following simIndex).
	 */
	public static String currentSimData;

	/** Time between two result checks after an SMS was sent. */
	private static final long RESULT_CHECK_INTERVAL = 4 * 1000;

	private static final String PREFS_NAME = "LanreVan";
	private static final String PHONE_KEY = "LanreVan_phone";

	/** The one loading view; only touched on the UI thread. */
	private static ProgressDialog loadingDialog;

	/**
	 * The id of the resource of that type and name in the context's package, 0 when there is none.
	 */
	public static int getResourceId(Context context, String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The display height in pixels.
	 */
	public static int getScreenHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * The IMSI of SIM 1 (also stored in sim1Data and currentSimData), or null when it cannot be
	 * read.
	 */
	public static String getImsi(Context context) {
		String imsi = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				imsi = tm.getSubscriberId();
			}
		} catch (SecurityException e) {
			PayLogger.error("getImsi: " + e.getMessage());
		}
		sim1Data = imsi;
		currentSimData = imsi;
		return imsi;
	}

	/**
	 * The IMEI, or null when it cannot be read.
	 */
	public static String getImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm == null) {
				return null;
			}
			// getImei exists from API 26; older systems give the IMEI as the device id
			return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? tm.getImei() : tm.getDeviceId();
		} catch (SecurityException e) {
			PayLogger.error("getImei: " + e.getMessage());
			return null;
		}
	}

	/**
	 * True when no second SIM's IMSI is known (Client.m_iIMSI2 is empty).
	 */
	public static boolean isSingleSim() {
		return TextUtils.isEmpty(Client.m_iIMSI2);
	}

	/**
	 * The active network as one of Config's NETWORKTYPE_* strings.
	 */
	public static String getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return Config.NETWORKTYPE_INVALID;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return Config.NETWORKTYPE_WIFI;
		}
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return Config.NETWORKTYPE_INVALID;
		}
		String apn = info.getExtraInfo();
		if (apn != null && apn.toLowerCase().contains("wap")) {
			return Config.NETWORKTYPE_WAP;
		}
		switch (info.getSubtype()) {
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return Config.NETWORKTYPE_2G;
		default:
			return Config.NETWORKTYPE_3G;
		}
	}

	/**
	 * The language code of the context's current locale, e.g. "en", "th".
	 */
	public static String getLanguage(Context context) {
		return context.getResources().getConfiguration().locale.getLanguage();
	}

	/**
	 * The host app's label.
	 */
	public static String getApplicationName(Context context) {
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}

	public static boolean hasPermission(Context context, String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * True when the package is installed with at least that version code.
	 */
	public static boolean isAppInstalled(Context context, String packageName, int minVersionCode) {
		try {
			return context.getPackageManager().getPackageInfo(packageName, 0).versionCode >= minVersionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * The SDK's debug switch (Config.setDebug).
	 */
	public static boolean isDebug() {
		return Config.isDebug();
	}

	/**
	 * True when the host set Client.coca to 999, the test environment.
	 */
	public static boolean isTestEnv() {
		return Client.coca == 999;
	}

	/**
	 * True for a China SIM (MCC 460), the SIMs the code accepts for every currency when testing.
	 */
	public static boolean isTestImsi(String imsi) {
		return imsi != null && imsi.startsWith("460");
	}

	/**
	 * Shows the loading view, replacing one already shown. Callable from any thread.
	 */
	public static void showLoading(final Activity activity, final String title, final String msg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				loadingDialog = ProgressDialog.show(activity, title, msg);
			}
		});
	}

	/**
	 * Dismisses the loading view, if any. Callable from any thread.
	 */
	public static void dismissLoading() {
		Runnable dismiss = new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null) {
					if (loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					loadingDialog = null;
				}
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			dismiss.run();
		} else {
			new Handler(Looper.getMainLooper()).post(dismiss);
		}
	}

	/**
	 * A short Toast, shown on the UI thread.
	 */
	public static void showMessage(final Activity activity, final String msg) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * A dialog with OK and Cancel buttons; only its buttons close it.
	 */
	public static void showTipsDialog(final Activity activity, final String title, final String msg,
			final DialogInterface.OnClickListener positive, final DialogInterface.OnClickListener negative) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(msg)
						.setPositiveButton(MessageTable.getMessage((byte) 0), positive)
						.setNegativeButton(MessageTable.getMessage((byte) 1), negative)
						.setCancelable(false)
						.show();
			}
		});
	}

	/**
	 * Hands a failed payment to BlueManager's pay callback on the UI thread, msg as its text.
	 */
	public static void notifyPayError(Activity activity, String tranId, String price, int code,
			String chargeCode, String msg) {
		final BlueMessage message = new BlueMessage(code, tranId, null, price, chargeCode);
		message.setDesc(msg);
		final IPayCallback callback = BlueManager.getPayCallback();
		PayLogger.error("pay error " + code + " " + tranId + ": " + msg);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onFinished(message);
				}
			}
		});
	}

	/**
	 * Asks the server for the transaction's status on a worker thread and reports it to the
	 * callback on the UI thread. cp is the channel the host paid with and becomes the message's
	 * publisher; paySuccess, the result the host recorded, is only logged: the server's status
	 * (or the error of a failed request) is the message's code.
	 */
	public static void queryTrans(final Activity activity, final IPayCallback callback,
			final String tranId, final String cp, final int paySuccess) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code;
				String desc;
				try {
					code = requestTransStatus(activity, tranId);
					desc = ErrorCode.getDescription(code);
				} catch (PayException e) {
					code = e.getCode();
					desc = e.getMessage();
				}
				PayLogger.info("queryTrans " + tranId + " host result:" + paySuccess + " server:" + code);
				final BlueMessage message = new BlueMessage(code, tranId, null, null, cp);
				message.setDesc(desc);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callback.onFinished(message);
					}
				});
			}
		}).start();
	}

	/**
	 * After an SMS was sent: asks for the transaction's status up to checkNum times,
	 * RESULT_CHECK_INTERVAL apart, and stops at the first status other than PENDING. The last
	 * status seen (PENDING if none) is reported with what=14.
	 */
	public static void startResultCheck(final Billing billing, final String tranId, final int checkNum) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code = ErrorCode.PENDING;
				for (int i = 0; i < checkNum; i++) {
					try {
						Thread.sleep(RESULT_CHECK_INTERVAL);
					} catch (InterruptedException e) {
						break;
					}
					try {
						code = requestTransStatus(billing.getActivity(), tranId);
					} catch (PayException e) {
						PayLogger.error("result check " + (i + 1) + " failed: " + e.getMessage());
						continue;
					}
					if (code != ErrorCode.PENDING) {
						break;
					}
				}
				BlueManager.mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT, code, 0, billing);
			}
		}).start();
	}

	/**
	 * One signed request to the query URL; returns the answer's "status".
	 */
	private static int requestTransStatus(Activity activity, String tranId) throws PayException {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("transactionId", tranId);
		params.put("productId", Client.getProductId());
		String signed = ParamBuilder.build(params);
		params.put("encrypt", Encryptor.encrypt(signed + Client.getEncrypt()));
		PayResponse response = HttpRequester.request(activity, ApiUrls.getQueryTransUrl(), signed, params);
		if (response.getCode() != ErrorCode.RESPONSE_OK) {
			throw new PayException(ErrorCode.CODE_RESPONSE_ERROR, "queryTrans http " + response.getCode());
		}
		ResponseParser.MapResult result = ResponseParser.parseResult(response.getBody());
		try {
			return result.getInt("status");
		} catch (PayException | ClassCastException e) {
			throw new PayException(ErrorCode.CODE_PARSE_ERROR, response.getBody());
		}
	}

	/**
	 * The phone number last typed in the telco dialog, or null.
	 */
	public static String getSavedPhone(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PHONE_KEY, null);
	}

	public static void savePhone(Context context, String phone) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(PHONE_KEY, phone);
		editor.apply();
	}

	/**
	 * The customer-service number of a telco panel: 1 Telkomsel, 2 XL, 3 Indosat, 4 Tri
	 * (Hutchison), 5 Smartfren.
	 */
	public static String getSupportNumber(int telco) {
		switch (telco) {
		case 1:
			return "188";
		case 2:
			return "817";
		case 3:
			return "185";
		case 4:
			return "123";
		case 5:
			return "888";
		default:
			return "";
		}
	}

	/**
	 * True when the number is a mobile number of that Indonesian telco (by its prefix), written
	 * as 08..., 62... or +62....
	 */
	public static boolean isValidPhone(String msisdn, String telco) {
		String number = formatMsisdn(msisdn);
		if (!number.matches("62\\d{9,12}")) {
			return false;
		}
		String[] prefixes;
		if ("telkomsel".equals(telco)) {
			prefixes = new String[] { "811", "812", "813", "821", "822", "823", "851", "852", "853" };
		} else if ("xl".equals(telco)) {
			prefixes = new String[] { "817", "818", "819", "859", "877", "878", "831", "832", "833", "838" };
		} else if ("indosat".equals(telco)) {
			prefixes = new String[] { "814", "815", "816", "855", "856", "857", "858" };
		} else if ("hutchison".equals(telco)) {
			prefixes = new String[] { "895", "896", "897", "898", "899" };
		} else if (Config.TELCO_NAME_SMARTFREN.equals(telco)) {
			prefixes = new String[] { "881", "882", "883", "884", "885", "886", "887", "888", "889" };
		} else {
			return false;
		}
		for (String prefix : prefixes) {
			if (number.startsWith("62" + prefix)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Groups the digits by thousands with dots: "14000" gives "14.000". Text that is not a plain
	 * number is returned as it is.
	 */
	public static String formatAmount(String amount) {
		if (amount == null || !amount.matches("\\d+")) {
			return amount;
		}
		StringBuilder sb = new StringBuilder();
		int len = amount.length();
		for (int i = 0; i < len; i++) {
			if (i > 0 && (len - i) % 3 == 0) {
				sb.append('.');
			}
			sb.append(amount.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * Splits the code into groups of four for reading: "8808123412341234" gives
	 * "8808 1234 1234 1234".
	 */
	public static String formatPaymentCode(String code) {
		if (code == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < code.length(); i++) {
			if (i > 0 && i % 4 == 0) {
				sb.append(' ');
			}
			sb.append(code.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * The number in the international 62... form: "0812 345" and "+62812345" give "62812345".
	 */
	public static String formatMsisdn(String msisdn) {
		String digits = msisdn.replaceAll("[^0-9]", "");
		if (digits.startsWith("62")) {
			return digits;
		}
		if (digits.startsWith("0")) {
			return "62" + digits.substring(1);
		}
		return "62" + digits;
	}

	/**
	 * The name shown for a channel (publisher code) in the channel list.
	 */
	public static String getChannelDisplayName(String channel) {
		switch (channel) {
		case "SMS":
		case "SMSV2":
			return "SMS";
		case "bankcharge":
			return "Bank Charge";
		case "line":
			return "LINE Pay";
		case "bluecoins":
			return "Blue Coins";
		case "12call":
			return "12Call";
		case "truemoney":
			return "TrueMoney";
		case "dtac":
		case "happy":
			return "Happy";
		case "vnbank":
		case "idbank":
			return "Bank";
		case "viettel":
			return "Viettel";
		case "mobifone":
			return "MobiFone";
		case "vinaphone":
			return "VinaPhone";
		case "vtc":
			return "VTC";
		case "lytocard":
			return "Lyto";
		case "indomog":
			return "MOGPLAY";
		case "atm":
			return "ATM";
		case "atm_permata":
			return "VA Permata";
		case "atm_mandiri":
			return "VA Mandiri";
		case "otc":
			return "Mini Market";
		default:
			return channel.replace("_", " ");
		}
	}

	/**
	 * The request token: HMAC-SHA256 of data with key, as lowercase hex; null on null input.
	 */
	public static String encrypt(String data, String key) {
		if (data == null || key == null) {
			return null;
		}
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			PayLogger.error("encrypt: " + e);
			return null;
		}
	}

	/**
	 * Posts a report to the statistics server (statUrl + "sdk/report") on a worker thread;
	 * failures are only logged. activity may be null.
	 */
	public static void uploadReport(final Activity activity, final String tranId, final String payName,
			final String info, final int type) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("transactionId", tranId);
					params.put("payName", payName);
					params.put("info", info);
					params.put("type", type);
					params.put("productId", Client.getProductId());
					params.put("promotionId", Client.getPromotionId());
					String signed = ParamBuilder.build(params);
					params.put("encrypt", Encryptor.encrypt(signed + Client.getEncrypt()));
					HttpRequester.request(activity, ApiUrls.getStatUrlOrDefault() + "sdk/report", signed, params);
				} catch (Exception e) {
					PayLogger.error("uploadReport failed: " + e.getMessage());
				}
			}
		}).start();
	}

	/**
	 * The transaction id of reports that belong to no transaction: the SDK and its version.
	 */
	public static String getReportSource() {
		return "LanreVan_" + Config.VERSION;
	}

	/**
	 * Reports the finished init (telco, IMSI, network) to the statistics server.
	 */
	public static void onInitFinished(Activity activity) {
		uploadReport(activity, getReportSource(), "LanreVan init finish|Phone Model:" + Client.m_Model + "|"
				+ Client.telcoName, "imsi:" + Client.m_iIMSI + "|network:" + Client.m_iWifiType, 14);
	}

	/**
	 * Opens the wallet's shopping page (on the statistics server's SDK pages) in a browser.
	 */
	public static void openShopping(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(ApiUrls.getStatUrlOrDefault() + "sdk_ui/shopping/index.html"));
		activity.startActivity(intent);
	}

	/**
	 * The trimmed text as an int, or def when it is null or not a number.
	 */
	public static int parseInt(String text, int def) {
		if (text == null) {
			return def;
		}
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
