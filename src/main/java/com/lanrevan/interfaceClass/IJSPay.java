/*
 * Contract for starting cashcard, SMS, offline OTC or ATM, Line and payByBlueClient payments,
 * cancelling, and fetching per-vendor strings, including cashcard prices for a vendor.
 */
package com.lanrevan.interfaceClass;

public interface IJSPay {

	void payByCashcard(String pro_id, String serial_no, String cash_code);

	void payBySms();

	void payByOfflineOTC();

	String truemoney();
	String oneTwoCall();
	String mobifone();
	String viettel();
	String vinaphone();
	String vtc();
	String happy();
	String idr();
	String unipin();
	String getPrices4cashcard(String vendor);

	void payByOfflineATM();
	
	void payByLine();
	void cancel();

	void payByBlueClient();
	String indomog();
}
