package com.lanrevan.data;

/**
 * Wallet setup sent by the server at init: 1 shows the shopping link, and the wallet number's
 * digit count.
 */
public class BlueWallet {
	public int showShopping;
	public int coinsNoLength;
}
