/*
 * Carries one payment's data between payment steps: ids, price, currency, operator, card details,
 * UI flags and the OrderCodeBuilder used as its reference for order codes. Each constructor
 * pre-fills a different set of defaults, and setters fill in the rest later. copyOrder moves all
 * fields but the activity from another order. The static getSafePrice turns a currency and a price
 * key into an integer amount using the price tables held in Client.
 */
package com.lanrevan.data;

import android.app.Activity;

import com.lanrevan.base.util.PayUtils2;
import com.lanrevan.pay.Client;

import java.io.Serializable;

public class PaymentOrder implements Serializable {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Two of the constructors put this value in place of a null transaction id or props name.
	 */
	protected static final String defaultValue = "0";


	protected String promotionId;
	protected String transactionId;
	protected int smsId;
	protected String desMsisdn;
	protected OrderCodeBuilder reference;
	protected int price;
	protected int operator;
	protected String propsName;
	protected int productId;
	protected boolean showUI;
	protected final Activity activity;
	protected String customId;
	protected String currency;
	protected String card;
	protected String serialNo;

	protected String cpPayType;

	/**
	 * With the default of 6, isShowLoading2Dialog follows showUI alone until checkNum is set to 2
	 * or less.
	 */
	protected int checkNum = 6;

	protected String scheme;

	/**
	 * Sets only the activity and the reference; every other field keeps Java's default (null, 0 or
	 * false), apart from checkNum.
	 */
	public PaymentOrder(Activity activity, OrderCodeBuilder reference) {
		super();
		this.activity = activity;
		this.reference = reference;
	}


	/**
	 * Builds its own reference from Client's current operator id, product id and promotion id,
	 * with charge type 2 and the given price. This order's own productId stays 0, its promotionId
	 * "1000" and its operator 0; currency is THB.
	 */
	public PaymentOrder(Activity activity, String _transactionId, int _price, int _smsId, String _propsName) {
		this.activity = activity;
		this.customId = "";
		this.productId = 0;
		this.promotionId = "1000";
		this.transactionId = _transactionId != null ? _transactionId : PaymentOrder.defaultValue;
		this.price = _price;
		this.smsId = _smsId;
		this.propsName = _propsName != null ? _propsName : PaymentOrder.defaultValue;
		this.reference = new OrderCodeBuilder(Client.m_iOperatorId, Client.getProductId(),2,
				_price,Client.getPromotionId());
		this.operator = 0;
		this.desMsisdn = "";
		this.card = "";
		this.showUI = false;
		this.currency = "THB";
	}

	/**
	 * Sets only currency, price and transaction id, and the transaction id may be null here;
	 * reference is explicitly null.
	 */
	public PaymentOrder(Activity activity, String _currency, int _price, String _transactionId) {
		this.activity = activity;
		this.currency = _currency;
		this.price = _price;
		this.transactionId = _transactionId;
		this.reference = null;
	}


	/**
	 * Uses the caller's reference and currency, with price 0; promotionId is left null.
	 */
	public PaymentOrder(Activity activity, OrderCodeBuilder reference, String currency) {
		this.activity = activity;
		this.customId = "";
		this.productId = 0;
		this.transactionId = "0";
		this.price = 0;
		this.smsId =0;
		this.propsName = "0";
		this.reference = reference;
		this.operator = 0;
		this.desMsisdn = "";
		this.card = "";
		this.showUI = false;
		this.currency = currency;
	}


	/**
	 * Price and smsId start at 0, card at "00000" and currency at THB; desMsisdn takes the given
	 * msisdn.
	 */
	public PaymentOrder(Activity activity,String _customId, int _productId, String _promotionId,
			String _transactionId, String _msisdn, String _propsName,
			OrderCodeBuilder _reference, boolean _showUI, int _operator) {
		super();
		this.activity = activity;
		this.customId = _customId;
		this.productId = _productId;
		this.promotionId = _promotionId;
		this.transactionId = _transactionId != null ? _transactionId : PaymentOrder.defaultValue;
		this.price = 0;
		this.smsId = 0;
		this.propsName = _propsName != null ? _propsName : PaymentOrder.defaultValue;
		this.reference = _reference;
		this.operator = _operator;
		this.desMsisdn = _msisdn;
		this.card = "00000";
		this.showUI = _showUI;
		this.currency = "THB";
	}

	public void setCurrency(String _currency) {
		this.currency = _currency;
	}

	public String getCurrency() {
		return currency;
	}

	public Activity getActivity() {
		return activity;
	}

	/**
	 * This setter and the others that wrap the value in new String (transaction id, props name,
	 * msisdn, card, serial number and pay type) throw NullPointerException on null. The remaining
	 * setters store any value.
	 */
	public void setCustomId(String _customId) {
		this.customId = new String(_customId);
	}

	public String getCustomId() {
		return customId;
	}

	public void setProductId(int _productId) {
		this.productId = _productId;
	}

	public int getProductId() {
		return this.productId;
	}

	public void setPromotionId(String _promotionId) {
		this.promotionId = _promotionId;
	}

	public String getPromotionId() {
		return this.promotionId;
	}

	public void setTransactionId(String _transactionId) {
		this.transactionId = new String(_transactionId);
	}

	public String getTransactionId() {
		return transactionId;
	}

	public void setPrice(int _price) {
		this.price = _price;
	}

	public int getPrice() {
		return this.price;
	}

	public void setSmsId(int _smsID) {
		this.smsId = _smsID;
	}

	public int getSmsId() {
		return this.smsId;
	}

	public void setPropsName(String _propsName) {
		this.propsName = new String(_propsName);
	}

	public String getPropsName() {
		return this.propsName;
	}

	public void setReference(OrderCodeBuilder _reference) {
		this.reference = _reference;
	}

	public OrderCodeBuilder getReference() {
		return this.reference;
	}

	public void setOperator(int _operator) {
		this.operator = _operator;
	}

	public int getOperator() {
		return this.operator;
	}

	public void setDesMsisdn(String _msisdn) {
		this.desMsisdn = new String(_msisdn);
	}

	public String getDesMsisdn() {
		return this.desMsisdn;
	}

	public void setShowUI(boolean _isShow) {
		this.showUI = _isShow;
	}

	public boolean getShowUI() {
		return showUI;
	}

	public void setCard(String _cardNo) {
		this.card = new String( _cardNo );
	}

	public String getCard() {
		return this.card;
	}



	public void setSerialNo(String _serialNo) {
		this.serialNo = new String( _serialNo );
	}

	public String getSerialNo() {
		return this.serialNo;
	}



	public void setCPPayType(String _payType) {
		this.cpPayType = new String( _payType );
	}

	public String getCPPayType() {
		return this.cpPayType;
	}

	public void setCheckNum(int _checkNum) {
		this.checkNum = _checkNum;
	}

	public int getCheckNum() {
		return this.checkNum;
	}

	public boolean isShowLoading2Dialog() {
		return showUI && checkNum > 2;
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	/**
	 * Copies the given order's fields onto this one; the activity stays this order's own.
	 */
	public void copyOrder(PaymentOrder order) {
		// Copies references, so both orders share the same OrderCodeBuilder and the same string
		// objects.
		this.customId = order.customId;
		this.productId = order.productId;
		this.promotionId = order.promotionId;
		this.transactionId = order.transactionId;
		this.price = order.price;
		this.smsId = order.smsId;
		this.propsName = order.propsName;
		this.reference = order.reference;
		this.operator = order.operator;
		this.desMsisdn = order.desMsisdn;
		this.card = order.card;
		this.serialNo = order.serialNo;
		this.cpPayType = order.cpPayType;
		this.showUI = order.showUI;
		this.currency = order.currency;
		this.checkNum = order.checkNum;
		this.scheme = order.scheme;
		this.desc = order.desc;
	}

	public String desc = "";
	
	/**
	 * 获取合法的金额price
	 */
	public static int getSafePrice(String currentCurrency, String currentPrice) {

        // Returns 0 whenever no price is found. Example for TRF: currentPrice "A" maps through
        // m_hashTRFPriceList to key "B", and the price text "100" of B's m_hashChargeList entry is
        // parsed to 100. Other currencies look currentPrice up in m_hashChargeList directly, and a
        // null or empty TRF table gives 0.
        int iPrice = 0;

        if ("TRF".equals(currentCurrency)) {
            if (Client.m_hashTRFPriceList == null){
                return iPrice;
            }
            if (Client.m_hashTRFPriceList.size()>0){
                if (Client.m_hashTRFPriceList.containsKey(currentPrice)) {
                    String foreignPrice = Client.m_hashTRFPriceList.get(currentPrice);
                    if (Client.m_hashChargeList.containsKey(foreignPrice)) {
						iPrice = PayUtils2.parseInt(
								Client.m_hashChargeList.get(foreignPrice).getPrice(), 0);
                    }
                }
            }
        } else {
            if (Client.m_hashChargeList.containsKey(currentPrice)) {
				iPrice = PayUtils2.parseInt(
						Client.m_hashChargeList.get(currentPrice).getPrice(), 0);
            }
        }

		return iPrice;
	}
}
