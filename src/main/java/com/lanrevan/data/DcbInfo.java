package com.lanrevan.data;

import java.util.HashMap;
import java.util.Map;

/**
 * The carrier-billing setup the server sends at init. type routes payBySMS (1 plain SMS, 2 dcb,
 * 3 dcb_indosat, 4/6/7 the Indonesian telco dialog); dcbMode 1 takes the SMS from the server;
 * dcbType picks the DCB request; telkomselMode picks the Telkomsel flow; smsMode 2 allows the
 * automatic SMS options.
 */
public class DcbInfo {
	public int type;
	public int dcbMode;
	public int dcbType;
	public int telkomselMode;
	public int smsMode;
	public Map<String, String> telcoTips = new HashMap<String, String>();

	public String getTelcoTip(String telco) {
		String tip = telcoTips.get(telco);
		return tip == null ? "" : tip;
	}
}
