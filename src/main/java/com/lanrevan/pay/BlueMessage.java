/*
 * Mutable holder for a payment result: status code, transaction id, item name, price and
 * publisher, plus an offline payment code and a deprecated description. Price is kept as text, not
 * a number. Fields are package-private, so classes in com.lanrevan.pay can set them without the
 * setters.
 */
package com.lanrevan.pay;

public class BlueMessage {

	int code;
    String desc;
	String transactionId;
	String propsName;
	String price;
	
	String publisher;
	
	String offlinePaymentCode;


	public BlueMessage(){}
	/**
	 * Leaves desc and offlinePaymentCode null; those are set only through their setters.
	 */
	public BlueMessage(int code, String transactionId, String propsName,
			String price, String publisher) {
		super();
		this.code = code;
		this.transactionId = transactionId;
		this.propsName = propsName;
		this.price = price;
		this.publisher = publisher;
	}
	
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	public String getTransactionId() {
		return transactionId;
	}
	public void setTransactionId(String transactionId) {
		this.transactionId = transactionId;
	}
	public String getPropsName() {
		return propsName;
	}
	public void setPropsName(String propsName) {
		this.propsName = propsName;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
    @Deprecated
	public String getDesc() {
		return desc;
	}

    public String getOfflinePaymentCode() {
        return offlinePaymentCode;
    }

    public void setOfflinePaymentCode(String offlinePaymentCode) {
        this.offlinePaymentCode = offlinePaymentCode;
    }
    public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

    @Deprecated
    public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * Leaves out desc, so the deprecated description never shows in the string form.
	 */
	@Override
	public String toString() {
		return "BlueMessage [code=" + code + ", transactionId="
				+ transactionId + ", propsName=" + propsName
				+ ", price=" + price + ", publisher="
				+ publisher + ", offlinePaymentCode=" + offlinePaymentCode + "]";
	}
}
