package com.lanrevan.data;

import com.lanrevan.pay.Client;

import java.io.Serializable;

/**
 * What a payment screen needs to know, handed to it as the intent extra "entry". The product,
 * promotion and operator are the SDK's own and are read from Client where needed.
 */
public class PayEntry implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String transactionId;
	private final String customId;
	private final String price;
	private final int smsId;
	private final String propsName;
	private final String currency;
	private final String msisdn;
	private String publisher;
	public String scheme;

	public PayEntry(int productId, String promotionId, String transactionId, String customId,
			String price, int smsId, String propsName, String currency, int operator) {
		this.transactionId = transactionId;
		this.customId = customId;
		this.price = price;
		this.smsId = smsId;
		this.propsName = propsName;
		this.currency = currency;
		this.msisdn = Client.phoneNum();
	}

	public String getTransactionId() {
		return transactionId;
	}

	public String getCustomId() {
		return customId;
	}

	public String getPrice() {
		return price;
	}

	public int getSmsId() {
		return smsId;
	}

	public String getPropsName() {
		return propsName;
	}

	public String getCurrency() {
		return currency;
	}

	public String getMsisdn() {
		return msisdn;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}
}
