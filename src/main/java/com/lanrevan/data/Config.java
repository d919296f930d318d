/*
 * Gathers the SDK's shared constants: message keys, SMS and server status codes, operator,
 * pay-type and order-type codes, and network, country, language and currency labels. It also holds
 * a few mutable static settings: the debug flag, the address-debug flag and the AIS mode. Each is
 * changed by a static setter and read by a static getter, so one change applies to every caller in
 * the process. Server address selection combines them: getIp prefers BlueManager.apiUrl when it is
 * set, and getPort picks the debug port only while address debugging is on.
 */
package com.lanrevan.data;

import android.annotation.SuppressLint;
import android.os.Build;

import com.lanrevan.core.pay.BlueManager;

public class Config {
    // Message
    public static final String K_MSG_HANDLE = "Handler";
    public static final String K_MSG_WHAT = "What";
    public static final String K_GAME_T_ID = "TransactionID";
    public static final String K_GAME_CURRENCY_ID = "CurrencyID";
    public static final String K_PRICE = "Price";
    public static final String K_IS_CLOSE_WINDOW = "CloseWindow";
    public static final String K_GOODS_NAME = "Goods";
    public static final String K_BUY_MODE = "BuyMode";
    public static final String K_GAME_CUSTOMID = "CustomID";

    public static final String K_CURRENCY_TRF = "TRF";
    public static final String K_CURRENCY_PRE = "t";

    public static final String EXTRA_URL = "BluelURL";
    public static final String EXTRA_AD_TID = "bt_id";

    public static final String EXTRA_AD_INFO = "offer_info";

    public static final String EXTRA_LINE_URL = "line_pay_url";

    /**
     * Device model, OS release and display build are read from android.os.Build once, when the
     * class is initialised.
     */
    public static final String PHONE_TYPE = Build.MODEL;// 手机型号

    public static final String SDK_LEVE = Build.VERSION.RELEASE;// sdk版本

    @SuppressLint("NewApi")
    public static final String ROM_VERSION = Build.DISPLAY;//ROM版本号

    public static final int SHOW_SEND_CHECK_SAFE = 0;
    public static final int SHOW_STEP_CHECK_BILLING = 1;
    public static final int SHOW_SMS_SEND_FINISH = 2;
    public static final int SHOW_SMS_SEND_SUCCESS = 3;
    public static final int SHOW_LOGIC = 5;
    public static final int SHOW_CREATE_TRANSACTION = 6;
    // for url

    public static final int GET_URL = 12;
    public static final int GET_URL_ERROR = 13;

    public static final int SHOW_FINAL_RESULT = 14;

    // for sms state
    public static final String SMS_STATE_OK = "200";
    /**
     * SMS states are strings, while SERVER_SUCCESS and SERVER_ERROR further down are ints with the
     * same 200 and 500 values, so each must be compared in its own type.
     */
    public static final String SMS_STATE_SENDING = "201";
    public static final String SMS_ERROR = "404";
    public static final String SMS_NO_MONEY = "601";
    public static final String SMS_STEPS_FAILED = "605";

    // for request error code
    public static final String ERROR_C_LanreVan_Price = "0";
    public static final String ERROR_C_LanreVan_LAN = "en";// 语言
    /**
     * The promotion id fallback is null rather than an empty string, so code using it must allow
     * null.
     */
    public static final String ERROR_C_LanreVan_PromotionID = null;// 推广码
    public static final String ERROR_C_LanreVan_KEY = "";// 钥匙
    public static final int ERROR_C_LanreVan_ProductID = 0;// 产品ID
    // for IMSI
    public static final String ERROR_C_LanreVan_IMSI = "0000000000";

    /**
     * Written as the last field of the SMS body built by Billing.getSmsContent.
     */
    public static final int VERSION = 100040000;

    /**
     * Operator codes are not contiguous: 0 to 4, then 9, 20, 21 and 27, so they cannot index an
     * array directly.
     */
    public static final int OPERATOR_UNKNOWN = 0;
    public static final int OPERATOR_TDP = 1;
    public static final int OPERATOR_AIS = 2;
    public static final int OPERATOR_DTAC = 3;
    public static final int OPERATOR_CARD = 4;
    public static final int OPERATOR_TEST = 9;
    public static final int OPERATOR_BANK = 21;
    public static final int OPERATOR_TELENOR = 20;
    public static final int OPERATOR_HUAWEI = 27;

    /**
     * Pay types run 0 to 9, then 11 and 12, with no 10.
     */
    public static final int PAY_STANDARD = 0;
    public static final int PAY_AOC = 1;
    public static final int PAY_OTP = 2;
    public static final int PAY_STEPS_PASSIVE = 3;
    public static final int PAY_STEPS_ACTIVE = 4;
    public static final int PAY_CARD = 5;
    public static final int PAY_DCB = 6;
    public static final int PAY_WALLET = 7;
    public static final int PAY_BANK = 8;
    public static final int PAY_OFFLINE = 9;
    public static final int PAY_CREATETRANSACTION = 11;
    public static final int PAY_SMS_V2 = 12;
    
    /**
     * Order types are a separate code set that overlaps pay types in value: ORDER_DCB is 5 while
     * PAY_DCB is 6, and 5 is PAY_CARD. So an ORDER_ value must not be compared with a PAY_ value.
     */
    public static final int ORDER_SMS = 0;
    public static final int ORDER_SMS_V2 = 9;
    public static final int ORDER_CASHCARD = 3;
    public static final int ORDER_DISMANTLE_SMS = 4;
    public static final int ORDER_DCB = 5;
    public static final int ORDER_WALLET = 6;
    public static final int ORDER_OFFLINE = 7;
    public static final int ORDER_HW = 8;
    
    public static final String NETWORKTYPE_INVALID = "unknow";
    public static final String NETWORKTYPE_WAP = "wap";
    public static final String NETWORKTYPE_2G = "2G";
    public static final String NETWORKTYPE_3G = "3G";
    public static final String NETWORKTYPE_WIFI = "wifi";

    /**
     * Mutable, and starts at PhoneType_MTK, 0.
     */
    public static int PhoneType = 0;
    public static final int PhoneType_MTK = 0;
    public static final int PhoneType_SP1 = 1;
    public static final int PhoneType_SPEXLA = 2;
    public static final int PhoneType_QUALCOMM = 3;

    public static final byte MOBILE_PHONE_CARD = 5;
    public static final byte MOBILE_PHONE_KNOWN = 6;
    /**
     * Mutable, and starts as MOBILE_PHONE_CARD.
     */
    public static byte MOBILE_PHONE_TYPE = MOBILE_PHONE_CARD;
    public static final String TELCO_NAME_XL = "xl";
    public static final String TELCO_NAME_INDOSAT = "indosat";
    public static final String TELCO_NAME_TELKOMSEL = "telkomsel";
    public static final String TELCO_NAME_HUTCHISON = "hutchison";

    /**
     * Unlike the other operator names this one is not final, so it can be reassigned at run time.
     */
    public static String TELCO_NAME_SMARTFREN = "smartfren";

    private static boolean addressDebug = false;

    public static final int SERVER_SUCCESS = 200;
    public static final int SERVER_ERROR = 500;

    public static final String ACTION_LINE = "com.lanrevan.line";
    public static String SERVICE_BACK = "com.lanrevan.service.BackService";

    public static final int AD_GET_CONFIRM = 53;

    /**
     * These AD_ codes are mutable ints, while AD_GET_CONFIRM above is final.
     */
    public static int AD_PARAS_ERROR = 400;
    public static int AD_ENCRY_ERROR = 401;
    public static int AD_DATA_ERROR = 404;
    public static int AD_REPEAT_CONFIRM = 606;
    public static int AD_ACCESS_OUT = 607;
    public static int AD_LIMIT = 608;

    public static final String URL_BIND_BANK_CARD = "http://www.merchant.example/bank/";

    public static final String COUNTRY_CN = "CN";
    public static final String COUNTRY_TH = "TH";
    public static final String COUNTRY_ID = "ID";
    public static final String COUNTRY_VN = "VN";
    public static final String LAN_TH1 = "th";
    public static final String LAN_TH2 = "th_TH";
    public static final String LAN_VN1 = "vi-VN";
    public static final String LAN_VN2 = "vi";
    public static final String LAN_ID1 = "id";
    public static final String LAN_ID2 = "id-ID";
    public static final String LAN_ID3 = "in";
    public static final String LAN_ID4 = "in-ID";
    public static final String K_CURRENCY_THB = "THB";
    public static final String K_CURRENCY_ID = "IDR";
    public static final String K_CURRENCY_VND = "VND";

    private static boolean debug = false;

    public enum AisVersion {
        Dcb, Sms
    };

    /**
     * Sms is the mode until one of the setters below changes it.
     */
    private static AisVersion aisVersion = AisVersion.Sms;

    public static void setAisVersionToDcb() {
        aisVersion = AisVersion.Dcb;
    }

    public static void setAisVersionToSms() {
        aisVersion = AisVersion.Sms;
    }

    public static boolean isAisVersionDcb() {
        return (aisVersion == AisVersion.Dcb);
    }

    public static boolean isAisVersionSms() {
        return (aisVersion == AisVersion.Sms);
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }

    public static boolean isDebug() {
        return debug;
    }

    public static void setAddressDebug(boolean isDebug) {
        addressDebug = isDebug;
    }

    public static boolean isAddressDebug() {
        return addressDebug;
    }

    private final static String defaultHost = "api.gateway.example";
    private final static String cacheHost = "api.gateway.example";

    private final static String baiduExploreUrl = "http://portal.carrier.example/v1/explore.jsp";

    private final static int port = 80;
    private final static int debugPort = 9999;

    /**
     * Returns cacheHost whether or not address debugging is on, since both branches give the same
     * host.
     */
    public static String getCacheIp() {
        if (addressDebug) {
            return cacheHost;
        } else {
            return cacheHost;
        }
    }

    /**
     * A non-null BlueManager.apiUrl overrides the built-in host. Otherwise defaultHost is returned
     * in both branches.
     */
    public static String getIp() {
        if (BlueManager.apiUrl == null) {
            if (addressDebug) {
                return defaultHost;
            } else {
                return defaultHost;
            }
        } else {
            return BlueManager.apiUrl;
        }
    }

    /**
     * Gives 9999 while address debugging is on and 80 otherwise. getIp does not change with the
     * flag, so debugging keeps the same host on the debug port.
     */
    public static int getPort() {
        if (addressDebug) {
            return debugPort;
        } else {
            return port;
        }
    }

    public static String getBaiduExploreUrl() {
        return baiduExploreUrl;
    }
}
