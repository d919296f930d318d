package com.lanrevan.data;

/**
 * Bank charge and offline payment setup sent by the server at init.
 */
public class BankChargeInfo {
	public boolean supported;
	public String shortCode;
	public int fee;
	public int atmFee;
	public int otcFee;
	public String vnBankUrl;
	public String idBankUrl;
}
