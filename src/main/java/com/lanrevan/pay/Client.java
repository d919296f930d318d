package com.lanrevan.pay;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.util.Log;

import com.lanrevan.base.log.PayLogger;
import com.lanrevan.sdk.tool.DeviceUid;
import com.lanrevan.base.util.PayUtils2;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.Config;
import com.lanrevan.data.PriceNode;
import com.lanrevan.data.BankChargeInfo;
import com.lanrevan.data.BlueWallet;
import com.lanrevan.data.DcbInfo;
import com.lanrevan.data.ChargeConfig;
import com.lanrevan.interfaceClass.BlueInitCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * this class will provide the client opteration! such as init and some pararm
 * get operation
 */
public class Client {
	/**
	 * LanreVan log tag
	 */
	public static final String TAG = "LanreVan";
	/**
	 * Overwritten from PayUtils2.isDebug() on every init call, so a value set before init does not
	 * last.
	 */
	public static boolean IS_DEBUG = false;

	/**
	 * Null until init reads it from DeviceUid.
	 */
	private static String uid;
	private static String msNum = "";// phone number set by setMsNum
	public static int m_iOperatorId = 0;
	public static int m_iOperatorId1 = 0;
	public static int m_iOperatorId2 = 0;
	public static String m_iIMSI = null;
	public static String m_iIMSI1 = null;
	public static String m_iIMSI2 = null;
	public static String m_iIMEI = null;
	public static String m_Model = null;
	public static String ApplicationName = null;
	/**
	 * Replaced by PayUtils2.getNetworkType during init; it stays "unknow" if init fails before
	 * that step.
	 */
	public static String m_iWifiType = Config.NETWORKTYPE_INVALID;// wifi type
	public static String dayLimit = "";
	// store all the price list
	public static HashMap<String, PriceNode> m_hashChargeList = null;
	public static HashMap<String, PriceNode> m_hashChargeList1 = null;
	public static HashMap<String, PriceNode> m_hashChargeList2 = null;
	// store the TRF price list.
	public static List<Integer> m_hashPriceList = null;
	public static HashMap<String, String> m_hashTRFPriceList = null;
	public static List<Integer> m_uploadErrorCode = null;
	// store the product list of the Ref file.
	public static LinkedHashMap<String, String> m_hashProductList = null;
	public static String[] productNameList = null;
	// store the ref info.
	private static ChargeConfig refInfo = null;
	// store the encrypt key token for external use.
	private static String encrypt = "";
	// is ref info loaded successfully.
	private static boolean refLoaded = false;
	// is lanrevan sdk init properly.
	private static boolean initialized = false;
	public static final int C_USER_CANCEL = 603;

	public static DcbInfo m_DcbInfo;
	public static BankChargeInfo m_BankChargeInfo;
	public static BlueWallet m_BlueWallet;
	public static int CONTRY_CODE;
	public static String scheme;

	public static String telcoName;
	public static String telcoName1;
	public static String telcoName2;
	
	public static String lan;//language
	
	public static int coca;

	/**
	 * Init the lanrevan sdk, default locates at LanreVan.ref file.
	 * 
	 * @param activity
	 *            caller activity
	 * @param callback
	 *            initialize callback.
	 * @return true if initialized, false otherwise.
	 */
	public static boolean init(Activity activity, BlueInitCallback callback) {
		// Both arguments are required. The error is reported before the throw, so reportError
		// receives the activity even when it is null.
		if (activity == null || callback == null) {
			PayUtils2.uploadReport(activity, PayUtils2.getReportSource(), "LanreVan init error|Reason:Activit or callback is null", m_iIMSI, 14);
			throw new IllegalArgumentException("Activit or callback can not be null");
		}

		PayLogger.info("||---- LanreVan init() ---- Start ----||");

		// This runs outside the try block, so a failure here propagates to the caller and does not
		// reach the init callback.
		lan = PayUtils2.getLanguage(activity);
		PayLogger.info(lan);
		
		try {
			uid = DeviceUid.getUid(activity);
			m_Model=android.os.Build.MODEL;
			ApplicationName=PayUtils2.getApplicationName(activity);
			IS_DEBUG = PayUtils2.isDebug();
			// check if have READ_PHONE_STATE permission
			if (!PayUtils2.hasPermission(activity, "android.permission.READ_PHONE_STATE")) {
				// A missing READ_PHONE_STATE permission is only logged and reported; init
				// continues and still asks for the IMSI and IMEI below.
				Log.e(TAG, "READ_PHONE_STATE have not granted,Please authorize read phone state permission and try again.");
				String exception = "LanreVan init error|Phone Model:" + m_Model + "|Reason:READ_PHONE_STATE have not granted";
				PayUtils2.uploadReport(activity, PayUtils2.getReportSource(), exception, "", 14);
			}

			BlueManager.loadUrls(activity);
			// The ref file must load before anything else, because refInfo and encrypt are read
			// below and by the background init thread.
			if (!loadRef(activity, "LanreVan.ref")) { // Loading ref file failed
				PayUtils2.showMessage(activity, "Have no LanreVan.ref or ref file configure error");
				PayLogger.info("||---- LanreVan init() --Error-- End ----||");
				if (callback != null) {
					callback.initComplete("404", "miss file LanreVan.ref");
				}
				return false;
			}
			

			// Get Imsi and Imei

			m_iIMSI1 = PayUtils2.getImsi(activity);
			// m_iIMSI1 keeps the raw value; only m_iIMSI gets the "0000000000" fallback for values
			// shorter than 5 characters.
			m_iIMSI = m_iIMSI1;

			m_iIMEI = PayUtils2.getImei(activity);
			PayLogger.info("imsi:" + m_iIMSI + "  imei:" + m_iIMEI);
			// Default Imsi
			if (m_iIMSI == null || m_iIMSI.trim().length() < 5)
				m_iIMSI = Config.ERROR_C_LanreVan_IMSI;

			// Get Opcode
			m_iOperatorId = 0;

			// Get Wifi_type
			m_iWifiType = PayUtils2.getNetworkType(activity);
			// refInfo is non-null here because loadRef succeeded.
			PayLogger.info("productId=" + refInfo.getProductId() + ", promotionId=" + refInfo.getPromotionId() + "operatorId=" + m_iOperatorId + "IMSI= "
					+ m_iIMSI);

			PayLogger.info(" start ------ get the operator and other paramter! ----||");
			// init client pararm data.
			initClientData(activity, callback);
			PayLogger.info(" End ------ get the operator and other paramter! ----||");
			PayLogger.info("||---- LanreVan init() ---- End ----||");
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			initialized = false;

			// The report reason is the whole stack trace, one frame per line.
			StackTraceElement[] stack = e.getStackTrace();
			StringBuilder exception = new StringBuilder();
			for (StackTraceElement s : stack) {
				exception.append(s.toString()).append("\n");
			}
			String exceptionString = "LanreVan init error|Phone Model:" + m_Model + "|Reason:" + exception.toString();
			PayUtils2.uploadReport(activity, PayUtils2.getReportSource(), exceptionString, m_iIMSI, 14);
			if (callback != null) {
				callback.initComplete("404", "init()---" + e.getMessage());
			}
		}
		PayLogger.info("||---- LanreVan init() ---- End ----||");
		return false;
	}

	/**
	 * Load and parse ref info
	 * 
	 * @param activity
	 * @param refName
	 * @return true if the ref info is loaded, false otherwise.
	 */
	private static boolean loadRef(Activity activity, String refName) {
		// Once setRefInfo has set refLoaded, the ref file is never read.
		if (refLoaded) {
			return true;
		}
		if (m_hashProductList == null) {
			m_hashProductList = new LinkedHashMap<String, String>();
		}
		try {
			// An existing refInfo is reused, so a later call with another refName does not parse
			// again.
			if (refInfo == null) {
				// read and parse the ref file.
				refInfo = new ChargeConfig(activity, refName);
			}
			encrypt = PayUtils2.encrypt(refInfo.getEk(), "ENCRYPT_KEY_PLACEHOLDER");
			// A null token counts as a failed load.
			if (encrypt == null) {
				return false;
			}
		} catch (XmlPullParserException e) {
			PayLogger.error("Ill-formatted " + refName + " file");
			return false;
		} catch (IOException e) {
			PayLogger.error("Unable to read " + refName + " file");
			return false;
		} catch (Exception e) {
			PayLogger.error(e.toString());
			return false;
		}
		// The list is sized for every key except "LanreVan". For example, keys {"LanreVan","a","b"}
		// give a productNameList of length 2.
		if (m_hashProductList.size() > 1) {
			if (productNameList == null) {
				productNameList = new String[m_hashProductList.size() - 1];
			}
			int index = 0;
			for (String key : m_hashProductList.keySet()) {
				if (!key.equals("LanreVan")) {
					productNameList[index] = key;
					index++;
				}
			}
		}

		return true;
	}

	/**
	 * Set ref data manually.
	 * 
	 * @param _language
	 * @param _ekKey
	 * @param _productId
	 * @param _promotionId
	 * @param nodeList
	 */
	@Deprecated
	public static void setRefInfo(String _language, String _ekKey, int _productId, String _promotionId, ArrayList<PriceNode> nodeList) {
		// An existing refInfo is kept and only the token is recomputed. _language must be non-null
		// because it is trimmed.
		if (refInfo == null) {
			refInfo = new ChargeConfig(_language.trim(), _productId, _promotionId);
		}
		encrypt = PayUtils2.encrypt(_ekKey, "ENCRYPT_KEY_PLACEHOLDER");
		if (m_hashProductList == null) {
			m_hashProductList = new LinkedHashMap<String, String>();
		}
		PriceNode cNode = null;
		for (int i = 0; i < nodeList.size(); i++) {
			cNode = nodeList.get(i);
			m_hashProductList.put(cNode.getPriceTipKey(), cNode.getPrice());
			// Only the first node flagged as default is recorded under "LanreVan"; later defaults
			// are ignored.
			if (cNode.isDefault() && m_hashProductList.get("LanreVan") == null) {
				m_hashProductList.put("LanreVan", cNode.getPriceTipKey());
			}
		}

		if (m_hashProductList.size() > 1) {
			// One name for every key except "LanreVan", which only a default node adds.
			int names = m_hashProductList.size() - (m_hashProductList.containsKey("LanreVan") ? 1 : 0);
			if (productNameList == null || productNameList.length != names) {
				productNameList = new String[names];
			}
			int index = 0;
			for (String key : m_hashProductList.keySet()) {
				if (!key.equals("LanreVan")) {
					productNameList[index] = key;
					index++;
				}
			}
		}

		// Marks the ref as loaded, so a later init skips reading LanreVan.ref.
		refLoaded = true;
	}

	/**
	 * Set ref data manually.
	 * 
	 * @param _language
	 * @param _ekKey
	 * @param _productId
	 * @param _promotionId
	 */
	public static void setRefInfo(String _language, String _ekKey, int _productId, String _promotionId) {
		if (refInfo == null) {
			refInfo = new ChargeConfig(_language.trim(), _productId, _promotionId);
		}
		encrypt = PayUtils2.encrypt(_ekKey, "ENCRYPT_KEY_PLACEHOLDER");
		// Marks the ref as loaded, so a later init skips reading LanreVan.ref.
		refLoaded = true;
	}

	/**
	 * Client exit release data.
	 */
	public static void exit() {
		// Drops the pay callback and the cached price, product and ref data, so a later init reads
		// the ref again, and marks the SDK uninitialized.
		BlueManager.setPayCallback(null);
		m_BankChargeInfo = null;
		m_hashChargeList = null;
		m_hashPriceList = null;
		m_hashProductList = null;
		m_hashTRFPriceList = null;
		refInfo = null;
		refLoaded = false;
		initialized = false;
	}

	boolean hasPermission(Context context, String permission, String callingPackage) {
		// Calls from this process pass without a check, because checkCallingPermission only judges
		// IPC callers.
		if (Binder.getCallingPid() == android.os.Process.myPid()) {
			return true;
		}

		if (context.checkCallingPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			return true;
		}
		return false;
	}

	/**
	 * Calls ClientHelper.initPay up to four times, passing the attempt index 0–3. The callback
	 * then fires once on the UI thread with the last result code.
	 */
	public static void initClientData(final Activity activity, final BlueInitCallback callback) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {

					int time = 0;
					// attempt index that succeeded, 0 when all attempts failed
					int state = 0;
					PayLogger.info("step1:  check the phone local in which country!");
					String result = null;
					Log.i("--->", "imsi1:" + m_iIMSI + "----imsi2:" + m_iIMSI2);
					String message = null;
					// Stops at the first "200". After four failures, result holds the code from
					// the last attempt.
					for (; time < 4; time++) {
						result = ClientHelper.initPay(activity, m_iIMSI, m_iIMEI, lan, refInfo.getPromotionId(), encrypt, time);
						if (!result.equals("200")) {// initPay failed
							message = "initPay failed";
							continue;
						}
						
						// URLs are saved only after a successful attempt.
						BlueManager.saveUrls(activity, BlueManager.statUrl, BlueManager.apiUrl);
						initialized = true;
						// state is also 0 when the first attempt succeeds, so it cannot tell
						// success from failure on its own; initialized does.
						state = time;
						message = "initPay succuess";
						break;
					}
					PayLogger.info("step2:  check the network and use which state === " + state);

					if (initialized) {
						PayLogger.info("step2:  check ok !");
					} else {
						PayLogger.info("step2:  check failed !");
					}

					// Without an activity, this path never calls the callback.
					if (activity != null) {
						// These are copied into final locals so the UI-thread Runnable can capture
						// them.
						final String finalResult = result;
						final String finalMessage = message;
						// report the result on the UI thread
						activity.runOnUiThread(new Runnable() {
							public void run() {
								if (callback != null) {
									callback.initComplete(finalResult, finalMessage);
								}
							}
						});
						
						try{
							// Failures here are swallowed so they cannot reach the outer catch and
							// fire the callback a second time with "404".
							PayUtils2.onInitFinished(activity);
						}catch (Exception e) {
							// ignored
						}
						
					}
				} catch (Exception e) {
					e.printStackTrace();
					StackTraceElement[] stack = e.getStackTrace();
					StringBuilder exception = new StringBuilder();
					for (StackTraceElement s : stack) {
						exception.append(s.toString()).append("\n");
					}
					String exceptionString = "LanreVan init error|Phone Model:" + m_Model + "|Reason:" + exception.toString();
					// On an unexpected exception the callback runs on this background thread, not
					// the UI thread.
					PayUtils2.uploadReport(activity, PayUtils2.getReportSource(), exceptionString, m_iIMSI, 14);
					PayLogger.error("final !!!! :  ERROR!! " + e.getMessage());
					if (callback != null) {
						callback.initComplete("404", ("final !!!! :  ERROR!! " + e.getMessage()));
					}
				}
			}
		}).start();

	}

	public static int getOperator() {
		return m_iOperatorId;
	}

	public static String getUid() {
		return uid;
	}

	public static String getIMEI() {
		return m_iIMEI;
	}

	public static String getIMSI() {
		return m_iIMSI;
	}

	/**
	 * The encrypt token external getter.
	 * 
	 * @return the encrypt token if encrypt successful, or empty when encrypt
	 *         failed.
	 */
	public static String getEncrypt() {
		// Callers always get a non-null string; a failed encryption reads as "".
		if (encrypt == null)
			return "";
		return encrypt;
	}

	public static int getProductId() {
		// Before the ref loads, these getters fall back to 0, Config.ERROR_C_LanreVan_PromotionID
		// and "en".
		if (refInfo == null) {
			return 0;
		}
		return refInfo.getProductId();
	}

	public static String getPromotionId() {
		if (refInfo == null) {
			return Config.ERROR_C_LanreVan_PromotionID;
		}
		return refInfo.getPromotionId();
	}

	public static String getLocalLan() {
		if (refInfo == null) {
			return "en";
		}
		return refInfo.getLang();
	}

	/**
	 * 
	 * @return the phone number set by setMsNum, empty by default.
	 */
	public static String phoneNum() {
		return msNum;
	}

	public static void setMsNum(String number) {
		msNum = number;
	}

	/**
	 * @return the initialized
	 */
	static boolean isInitialized() {
		// This is set only after an initPay attempt returns "200", and cleared by exit or by an
		// exception in init.
		return initialized;
	}

}
