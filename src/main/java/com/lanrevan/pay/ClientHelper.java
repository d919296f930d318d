package com.lanrevan.pay;

import android.app.Activity;

import com.lanrevan.base.exception.PayException;
import com.lanrevan.base.http.HttpRequester;
import com.lanrevan.base.log.PayLogger;
import com.lanrevan.base.util.Encryptor;
import com.lanrevan.base.util.ParamBuilder;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.core.pay.ResponseParser;
import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.BankChargeInfo;
import com.lanrevan.data.BlueWallet;
import com.lanrevan.data.DcbInfo;
import com.lanrevan.data.ErrorCode;
import com.lanrevan.data.PriceNode;
import com.lanrevan.interfaceClass.PayResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the billing server for the SIM's charge setup at init and keeps it in Client and
 * BlueManager.
 */
public class ClientHelper {

	/**
	 * Posts the SIM and ref data to the config URL and stores the answer. Returns "200" once the
	 * answer is read, otherwise the HTTP code, the server status or the error code, as text.
	 */
	public static String initPay(Activity activity, String imsi, String imei, String lan,
			String promotionId, String encrypt, int attempt) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("imsi", imsi);
		params.put("imei", imei);
		params.put("lan", lan);
		params.put("promotionId", promotionId);
		params.put("productId", Client.getProductId());
		params.put("attempt", attempt);
		try {
			// encrypt is the ref token Client passes, the same one Client.getEncrypt() returns.
			String requestParam = ParamBuilder.build(params);
			params.put("encrypt", Encryptor.encrypt(requestParam + encrypt));
			PayResponse response = HttpRequester.request(activity, ApiUrls.getConfigUrl(), requestParam, params);
			if (response.getCode() != ErrorCode.RESPONSE_OK) {
				return String.valueOf(response.getCode());
			}
			ResponseParser.MapResult map = ResponseParser.parseResult(response.getBody());
			int status = map.getInt("status");
			if (status != ErrorCode.STATUS_OK) {
				return String.valueOf(status);
			}
			readConfig(map);
			return "200";
		} catch (PayException e) {
			PayLogger.error("initPay: " + e.getMessage());
			return String.valueOf(e.getCode());
		} catch (Exception e) {
			PayLogger.error("initPay: " + e);
			return "404";
		}
	}

	/**
	 * The answer describes SIM 1 only; SIM 2 gets an empty name and price list.
	 */
	private static void readConfig(ResponseParser.MapResult map) throws Exception {
		Client.CONTRY_CODE = map.getInt("countryCode");
		Client.m_iOperatorId = map.getInt("operatorId");
		Client.m_iOperatorId1 = Client.m_iOperatorId;
		Client.m_iOperatorId2 = 0;
		Client.telcoName = map.optString("telcoName");
		Client.telcoName1 = Client.telcoName;
		Client.telcoName2 = "";

		Client.m_hashChargeList = PriceNode.getPriceNodeList(map, "prices");
		Client.m_hashChargeList1 = Client.m_hashChargeList;
		Client.m_hashChargeList2 = new HashMap<String, PriceNode>();
		Client.m_hashTRFPriceList = map.getStringMap("trfPrices", "trf", "price");

		BlueManager.apiUrl = map.getString("apiUrl");
		BlueManager.statUrl = map.getString("statUrl");
		BlueManager.smsUrl = map.getString("smsUrl");
		BlueManager.queryTransUrl = map.optString("queryTransUrl");
		BlueManager.userCentreUrl = map.getString("userCentreUrl");
		BlueManager.apiUrlMap = toStringMap((JSONObject) map.getObject("apiUrlMap"));
		BlueManager.spliteFlag = map.getString("spliteFlag");
		BlueManager.g_bIsShowSecondDialog = map.getInt("showSecondDialog") == 1;

		JSONObject dcb = (JSONObject) map.getObject("dcbInfo");
		DcbInfo dcbInfo = new DcbInfo();
		dcbInfo.type = dcb.getInt("type");
		dcbInfo.dcbMode = dcb.getInt("dcbMode");
		dcbInfo.dcbType = dcb.getInt("dcbType");
		dcbInfo.telkomselMode = dcb.getInt("telkomselMode");
		dcbInfo.smsMode = dcb.getInt("smsMode");
		dcbInfo.telcoTips = toStringMap(dcb.getJSONObject("telcoTips"));
		Client.m_DcbInfo = dcbInfo;

		JSONObject bank = (JSONObject) map.getObject("bankCharge");
		BankChargeInfo bankInfo = new BankChargeInfo();
		bankInfo.supported = bank.getInt("supported") == 1;
		bankInfo.shortCode = bank.getString("shortCode");
		bankInfo.fee = bank.getInt("fee");
		bankInfo.atmFee = bank.getInt("atmFee");
		bankInfo.otcFee = bank.getInt("otcFee");
		bankInfo.vnBankUrl = bank.getString("vnBankUrl");
		bankInfo.idBankUrl = bank.getString("idBankUrl");
		Client.m_BankChargeInfo = bankInfo;

		JSONObject wallet = (JSONObject) map.getObject("blueWallet");
		BlueWallet blueWallet = new BlueWallet();
		blueWallet.showShopping = wallet.getInt("showShopping");
		blueWallet.coinsNoLength = wallet.getInt("coinsNoLength");
		Client.m_BlueWallet = blueWallet;

		JSONArray codes = (JSONArray) map.getObject("uploadErrorCodes");
		List<Integer> uploadErrorCode = new ArrayList<Integer>();
		for (int i = 0; i < codes.length(); i++) {
			uploadErrorCode.add(codes.getInt(i));
		}
		Client.m_uploadErrorCode = uploadErrorCode;
	}

	private static Map<String, String> toStringMap(JSONObject json) throws Exception {
		Map<String, String> result = new HashMap<String, String>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			result.put(key, json.getString(key));
		}
		return result;
	}

	/**
	 * The keyword sent before the SMS content for this price, or "" when the price has none.
	 */
	public static String getPreContent(int price) {
		PriceNode node = Client.m_hashChargeList.get(price + "");
		return node == null ? "" : node.getStringPre();
	}

	/**
	 * Minutes since the epoch; the URL cache tolerates 500 of them (about eight hours).
	 */
	public static int generateSystemTime() {
		return (int) (System.currentTimeMillis() / 60000L);
	}
}
