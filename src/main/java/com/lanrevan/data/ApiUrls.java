/*
 * Builds the endpoint URL strings for the charge services, cash-card and SMS flows, statistics
 * servers and the ad server. Most charge endpoints go through buildChargeUrl, which joins the host
 * and port from Config with the "/charge" prefix and a service path. buildUrlWithPort does the
 * same on a base URL taken from BlueManager. Several getters prefer values in BlueManager's static
 * fields (queryTransUrl, apiUrl, apiUrlMap, statUrl, smsUrl, userCentreUrl) and fall back to the
 * Config host or a fixed constant when those are unset. No state is kept here, so each result
 * reflects what Config and BlueManager hold at call time.
 */
package com.lanrevan.data;

import android.text.TextUtils;

import com.lanrevan.base.log.PayLogger;
import com.lanrevan.base.util.PayUtils2;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.pay.Client;

public class ApiUrls {

	/**
	 * Both URL builders place this prefix between host:port and the service path, so getConfigUrl
	 * ends in "/charge/charge/getConfig".
	 */
	private static final String CHARGE_PATH = "/charge";

	private static final String MSISDN_URL = "http://www.msisdn.example/msisdn";
	
	/**adServer addr*/
	private final static String AD_SERVER_URL = "http://203.0.113.10:8089/";
	private final static String GET_OFFER_PATH = "blueAdServer/getOffer";
	private final static String CONFIRM_INSTALL_PATH = "blueAdServer/confirmInstal";
	private static final String OFFER_DETAIL_PATH = "blueAdServer/offerDetail";

	/* 广告接口 事件上报 */
	private static final String UPLOAD_INSTALL_LIST_PATH = "blueAdServer/uploadInstalList";
	
	/** 统计接口地址 */
	private final static String STAT_URL = "http://stat1.billing.example/";
	/**印尼服务器*/
	private static final String STAT_URL_ID="http://203.0.113.20:100/";
	/**越尼服务器*/
	private static final String STAT_URL_VN="http://203.0.113.30:100/";
	private static String buildChargeUrl(String path) {
		String port = "";
		if (Config.getPort() != 80){
			port = ":" + Config.getPort();
		}
		String ip = Config.getIp();
		if ( ip.indexOf("http://") != -1){
			return ip + port + CHARGE_PATH + path;
		}
		else{
			return "http://" + ip + port + CHARGE_PATH + path;
		}
	}

	public static String getQueryTransUrl(){

		// A null or an empty queryTransUrl both count as unset and fall back to the legacy
		// builder.
		if (!TextUtils.isEmpty(BlueManager.queryTransUrl)){
			return BlueManager.queryTransUrl;
		}
		else{
			return getLegacyQueryTransUrl();
		}
	}

	@Deprecated
	public static String getLegacyQueryTransUrl() {
		// With no apiUrl the Config host is used; otherwise apiUrl gets the Config port and the
		// "/charge" prefix appended.
		if (BlueManager.apiUrl == null) {
			return buildChargeUrl("/service/queryTrans");
		} else {
			return buildUrlWithPort(BlueManager.apiUrl, "/service/queryTrans");
		}
	}

	public static String getFixedQueryTransUrl() {
		return "http://203.0.113.40:9999/thaiCharge/service/queryTrans";
	}

	public static String getConfigUrl() {
		return buildChargeUrl("/charge/getConfig");
	}

	public static String getCashcardUrl() {
		return buildChargeUrl("/service/cashcard");
	}

	public static String getCashcardUrlByChannel(String channel, String sSerialNo) {

		// For example, "unipin" resolves to "ID" and uses the "ID" entry of apiUrlMap. A missing
		// or empty entry falls back to the Config host.
		String code = resolveCountryCode(channel, sSerialNo);

		String url = BlueManager.apiUrlMap.get(code);
		if (!TextUtils.isEmpty(url)) {
			return buildUrlWithPort(url, "/service/cashcard");
		}
		return buildChargeUrl("/service/cashcard");
	}

	/**
	 * The test-environment rule is checked first, so there a serial of 20 characters, once spaces
	 * are removed, forces "CN" whatever the channel. The serial is read only in the test
	 * environment, because of short-circuit evaluation. Channel names match case-sensitively, and
	 * a null or unlisted channel gives "CN".
	 */
	private static String resolveCountryCode(String channel, String sSerialNo) {

		if (PayUtils2.isTestEnv() && sSerialNo.replace(" ", "").length() == 20) {
			return "CN";
		} else if ("12call".equals(channel) || "truemoney".equals(channel)
				|| "dtac".equals(channel) || "bluecoins".equals(channel)) {
			return "TH";
		} else if ("unipin".equals(channel) || "indomog".equals(channel)
				|| "lytocard".equals(channel)) {
			return "ID";
		} else if ("mobifone".equals(channel) || "vinaphone".equals(channel)
				|| "viettel".equals(channel) || "vtc".equals(channel)
				|| "hope".equals(channel)) {
			return "VN";
		}
		return "CN";
	}

	public static String getSmsDestinationUrl() {
		return buildChargeUrl("/sms/smsDestination");
	}

	public static String getDtacSmsUrl() {
		return buildChargeUrl("/dtacSms/mobileRequestDirect");
	}

	public static String getAis3gRequestUrl() {
		return buildChargeUrl("/aisNew/mobileRequest3g");
	}

	public static String getAisWifiOtpRequestUrl() {
		return buildChargeUrl("/aisNew/mobileRequestWifiOtp");
	}

	public static String getAisWifiRequestUrl() {
		return buildChargeUrl("/aisNew/mobileRequestWifi");
	}

	public static String getMsisdnUrl() {
		return MSISDN_URL;
	}

	public static String getAisChargeUrl() {
		return buildChargeUrl("/ais/getAisCharge");
	}

	public static String getPaysBySmsInitUrl() {
		return buildChargeUrl("/paysBySms/initPayment");
	}

	public static String getOrderGenerateUrl() {
		return buildUrlWithPort(BlueManager.smsUrl,"/order/generateOrder");
	}

	/**
	 * Uses the same port rule as buildChargeUrl, but the base URL is used exactly as given, with
	 * no scheme added.
	 */
	private static String buildUrlWithPort(String url,String path) {
		String port = "";
		if (Config.getPort() != 80){
			port = ":" + Config.getPort();
		}
		return url + port + CHARGE_PATH + path;
	}

	public static String getAisStatisticsUrl() {
		return buildChargeUrl("/ais/uploadStatistics");
	}

	public static String getDtacStatisticsUrl() {
		return buildChargeUrl("/dtac/uploadStatistics");
	}

	public static String getTdpStatisticsUrl() {
		return buildChargeUrl("/tdp/uploadStatistics");
	}
	public static String getFixedCashcardUrl() {
		return "http://203.0.113.40:9999/thaiCharge/service/cashcard";
	}
	
	public static String getStatUrlDefault() {
		return STAT_URL;
	}
	public static String getOfferUrl(){
		return buildChargeUrl("/api/getOffer");
	}

	/**
	 * 提供统计使用的 地址切换
	 * @param intType type
	 * @param languageCode 语言代码 eg.zh-CN
	 * @return
	 */
public static String getStatUrlForType(int intType, String languageCode) {
		
		// Types 1, 2 and 3 return the default, Indonesian and Vietnamese stat URLs, and any type
		// other than 0 to 3 returns the default one.
		String url = "";
		switch(intType)
		{
		// A server-supplied statUrl of at least three characters wins; otherwise languageCode must
		// be non-null. The recursive calls can pass null because cases 1 to 3 never read it.
		// Example: "in-ID" maps to type 2, "vi" and "vi-VN" map to type 3, and "th" or anything
		// else maps to type 1.
		case 0:
			/** 根据 服务器参数*/
			if(null != BlueManager.statUrl && BlueManager.statUrl.length()>=3){
				url =  BlueManager.statUrl;
			}
			/** 根据 地区选择服务器*/
			else {
						if(languageCode.equalsIgnoreCase("id") || languageCode.equalsIgnoreCase("id-ID")
							||languageCode.equalsIgnoreCase("in") || languageCode.equalsIgnoreCase("in-ID")){
							// 印尼服务器地址
							url =  getStatUrlForType(2,null);
						}else if(languageCode.equalsIgnoreCase("th") || languageCode.equals("th_TH")){
							// 泰国服务器地址
							url =  getStatUrlForType(1,null);

						}else if(languageCode.equalsIgnoreCase("vi-VN")){
							//越尼1
							url =  getStatUrlForType(3,null);
						}else	if(languageCode.equalsIgnoreCase("vi")){
							//越尼2
							url =  getStatUrlForType(3,null);
					}	
					else {
						// 默认服务器地址
						url =  getStatUrlForType(1,null);

					}
			}
			break;
		case 1:
			url = STAT_URL;
			break;
		case 2:
			url = STAT_URL_ID;
			break;
		case 3:
			url =STAT_URL_VN;
			break;
		default:
			url = STAT_URL;
			break;
		}

		return url;
	}
/**获取 服务器地址*/
	public static String getStatUrlForLocale(String country) {
		// Applies the same mapping as type 0 above but returns the constants directly; country
		// must be non-null when statUrl is unset.
		String url = "";
		if(null != BlueManager.statUrl && BlueManager.statUrl.length()>=3){
			url =  BlueManager.statUrl;
		}
		else {
			if(country.equalsIgnoreCase("id") || country.equalsIgnoreCase("id-ID")
					||country.equalsIgnoreCase("in") || country.equalsIgnoreCase("in-ID")){
				// 印尼服务器地址
				url = STAT_URL_ID;
			}else if(country.equalsIgnoreCase("th") || country.equals("th_TH")){
				// 泰国服务器地址
				url = STAT_URL;

			}else if(country.equalsIgnoreCase("vi-VN")){
				//越尼1
				url = STAT_URL_VN;
			}else	if(country.equalsIgnoreCase("vi")){
				//越尼2
				url = STAT_URL_VN;
			}else {
				// 泰国服务器地址
				url = STAT_URL;
			}
		}

		return url;
	}
	
	public static String getAdOfferUrl() {
		return AD_SERVER_URL+GET_OFFER_PATH;
	}

	public static String getStatUrlOrDefault() {
		// Only null counts as unset here, so an empty or short statUrl is returned as it is.
		if(BlueManager.statUrl!=null){
			return BlueManager.statUrl;
		}
		return getStatUrlDefault();
	}


	public static String getAdConfirmInstallUrl() {
		return AD_SERVER_URL + CONFIRM_INSTALL_PATH;
	}
	
	public static String getAdOfferDetailUrl() {
		return AD_SERVER_URL
				+ OFFER_DETAIL_PATH;
	}
	
	
	/**
	 * 不同计费类型，获取不同计费地址
	 * @param iPayType 计费类型
	 */
	public static String getDcbChargeUrl(int iPayType){

		// Types 3, 4 and 2 append their path straight to apiUrl, with no port and no "/charge"
		// prefix. Type 7 and any unknown type reach buildUrlWithPort; an unknown type does so with
		// an empty path, which gives apiUrl plus port plus "/charge".
		String sUrl = "";
		if(iPayType == 3){
			return BlueManager.apiUrl + "/thaiCharge/baiduPay/indosatPay";
		}else if(iPayType == 4){
			return BlueManager.apiUrl + "/thaiCharge/baiduPay/smartFrenPay";
		}else if(iPayType == 7){
			sUrl = "/paysBySms/initPayment";
		}else if (iPayType == 2) {
			return BlueManager.apiUrl + "/";
		} else if (iPayType == 5) {
			return "http://203.0.113.40:9999" + "/thaiCharge/telenor/chargeByWifiPing";
		}
		PayLogger.debug("dcb charge url:" + sUrl);
		return buildUrlWithPort(BlueManager.apiUrl, sUrl);
	}
	
	public static String getOfflineOrderUrl() {
		// The test order URL is used only for a test IMSI in the test environment. Otherwise the
		// "ID" entry of apiUrlMap is the base, falling back to the Config host.
		if(PayUtils2.isTestImsi(Client.m_iIMSI) && PayUtils2.isTestEnv()){
			return "http://203.0.113.50:8160/charge/test/createOfflineOrder";
		}
		else {
			String url = BlueManager.apiUrlMap.get("ID");
			if (!TextUtils.isEmpty(url)) {
				return buildUrlWithPort(url, "/payByOffline/doPayByOffline");
			}
			return buildChargeUrl("/payByOffline/doPayByOffline");
		}
	}
	
	public static String getWifiPingUrl(int payType) {

		// Only pay type 5 has a ping URL; every other type gets an empty string.
		if (payType == 5) {
			return "http://203.0.113.40:9999/thaiCharge/telenor/getWifiPing";
		}
		return "";
	}
	
	
	public static String getVerificationUrl(int type){
		// Type 1 sends a verification code and type 2 validates one; other types get an empty
		// string.
		if(type==1){
			return BlueManager.userCentreUrl + "/userCenter/sendVerificationCode";
		}
		else if(type==2){
			return BlueManager.userCentreUrl + "/userCenter/verificationCodeValidate";
		}
		else{
			return "";
		}
	}

	public static String getLinePayUrl(String payType){
		if(payType.equals("line")){
			return "http://api.billing.example/charge/linepay/linePayRequest";
		}else{
			return "";
		}
	}
	public static String getMsisdnByImsiUrl() {
		// Uses the Config host as it is, with no port, no "/charge" prefix and no scheme check,
		// unlike buildChargeUrl.
		return Config.getIp()+ "/thaiCharge/service/getMsisdnByImsi";
	}
}
