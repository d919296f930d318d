/*
 * Holds one billing attempt on top of PaymentOrder. It adds progress state for SMS charging
 * (sequence number, process flag, SMS counter, pay type, result flag and an order transaction id)
 * and builds the short code and SMS body to send. Both builders branch on cpPayType and read
 * shared state from Client (bank-charge info, DCB mode and the price-keyed charge list), so that
 * list must be filled before a price lookup. The copy constructors bring an order into a Billing,
 * either from a plain PaymentOrder with fresh progress state, or from another Billing with a new
 * price and its progress kept.
 */
package com.lanrevan.data;

import android.app.Activity;

import com.lanrevan.base.exception.PayException;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.pay.Client;

import java.io.Serializable;

public class Billing extends PaymentOrder implements Serializable {

    private static final long serialVersionUID = -6919461967497580385L;
    private int sequenceId;
    /**
     * The value 2 marks the final step for isFinalSms, and every constructor except the
     * four-argument one starts here at 2.
     */
    private int processFlag;
    private int priceIndex;
    private int smsIndex;
    private String orderTid;
    private int payType;
    private boolean resultReceived;

    /* BankCharge start */
    private String paymentCode;
    /* BankCharge end */

    private String shortCode;
    private String smsContent;
    public static final String PUBLISHER_HUAWEI = "huawei";

    public Billing(Activity activity, OrderCodeBuilder reference, String card) {
        super(activity, reference, card);
        sequenceId = 0;
        processFlag = 2;
        payType = 0;
        smsIndex = 0;
        resultReceived = false;
    }

    public Billing(Activity activity, String customId, int productId, String promotionId,
            String transactionId, String dsMins, String propsName, OrderCodeBuilder reference,
            boolean showUI, int operator) {
        super(activity, customId, productId, promotionId, transactionId, dsMins, propsName, reference,
                showUI, operator);
        sequenceId = 0;
        processFlag = 2;
        payType = 0;
        smsIndex = 0;
        resultReceived = false;
    }

    public Billing(Activity activity, String transactionId, int price, int smsId, String propsName) {
        super(activity, transactionId, price, smsId, propsName);
        sequenceId = 0;
        processFlag = 2;
        payType = 0;
        smsIndex = 0;
        resultReceived = false;
    }

    /**
     * Unlike the other constructors this one leaves the progress fields at Java defaults. So
     * processFlag is 0, and isFinalSms reports false until setProcessFlag is called.
     */
    public Billing(Activity activity, String currency, int price, String transId) {
        super(activity, currency, price, transId);
    }

    /**
     * The explicit copies further down replace the values taken from getters. They turn a null
     * card, serialNo or cpPayType into an empty string, and orderTid starts as the transaction id.
     */
    public Billing(PaymentOrder order) {
        super(order.getActivity(), order.getReference());
        this.customId = order.getCustomId();
        this.productId = order.getProductId();
        this.promotionId = order.getPromotionId();
        this.transactionId = order.getTransactionId();
        this.price = order.getPrice();
        this.smsId = order.getSmsId();
        this.propsName = order.getPropsName();
        this.operator = order.getOperator();
        this.desMsisdn = order.getDesMsisdn();
        this.card = order.getCard();
        this.showUI = order.getShowUI();
        this.currency = order.getCurrency();
        this.checkNum = order.getCheckNum();
        this.scheme = order.getScheme();
        if (order.desc != null) {
            this.desc = new String(order.desc);
        }

        if (order.card != null) {
            this.card = new String(order.card);
        } else {
            this.card = "";
        }

        if (order.serialNo != null) {
            this.serialNo = new String(order.serialNo);
        } else {
            this.serialNo = "";
        }

        if (order.cpPayType != null) {
            this.cpPayType = new String(order.cpPayType);
        } else {
            this.cpPayType = "";
        }
        this.orderTid = order.getTransactionId();
        sequenceId = 0;
        processFlag = 2;
        payType = 0;
        smsIndex = 0;
        resultReceived = false;
    }

    /**
     * Builds a Billing equal to order except for price. Unlike the PaymentOrder copy, it keeps
     * sequence, process flag, pay type, SMS count, result flag and orderTid, so the copy continues
     * from the same progress.
     */
    public Billing(Billing order, int price) {
        super(order.getActivity(), order.getReference());
        this.customId = order.getCustomId();
        this.productId = order.getProductId();
        this.promotionId = order.getPromotionId();
        this.transactionId = order.getTransactionId();
        this.price = price;
        this.smsId = order.getSmsId();
        this.propsName = order.getPropsName();
        this.operator = order.getOperator();
        this.desMsisdn = order.getDesMsisdn();
        this.card = order.getCard();
        this.showUI = order.getShowUI();
        this.currency = order.getCurrency();
        this.checkNum = order.getCheckNum();
        if (order.desc != null) {
            this.desc = new String(order.desc);
        }

        sequenceId = order.getSequenceId();
        processFlag = order.getProcessFlag();
        payType = order.getPayType();
        smsIndex = order.getSMSIndex();
        resultReceived = order.isGetResult();
        this.orderTid = order.getOrderTID();
    }

    public void setPaytype(int _payType) {
        this.payType = _payType;
    }

    public int getPayType() {
        return payType;
    }

    public int getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(int _sequenceId) {
        sequenceId = _sequenceId;
    }

    public int getProcessFlag() {
        return processFlag;
    }

    public void setProcessFlag(int _processFlag) {
        processFlag = _processFlag;
    }

    public int getPriceIndex() {
        return priceIndex;
    }

    public void setPriceIndex(int _priceIndex) {
        priceIndex = _priceIndex;
    }

    /**
     * Only ever increments. The count starts at zero in a new Billing, or is carried over by the
     * Billing copy constructor.
     */
    public void addSMSIndex() {
        smsIndex++;
    }

    public int getSMSIndex() {
        return smsIndex;
    }

    public void setOrderTID(String _orderTransaction) {
        // The argument is copied with the String constructor, so a null argument throws
        // NullPointerException.
        orderTid = new String(_orderTransaction);
    }

    public String getOrderTID() {
        return orderTid;
    }

    /**
     * True exactly when processFlag is 2. Most constructors set that value, so a fresh order
     * counts as its final SMS until the flag is changed.
     */
    public boolean isFinalSms() {
        if (processFlag == 2) {
            return true;
        }

        return false;
    }

    public void setGetResult(boolean _isFinal) {
        resultReceived = _isFinal;
    }

    public boolean isGetResult() {
        return resultReceived;
    }

    @Override
    public void copyOrder(PaymentOrder order) {
    }

    /* BankCharge start */
    public String getPaymentCode() {
        return paymentCode;
    }

    public void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    /* BankCharge end */

    public String getShortCode() throws PayException {

        // Bank charges take the short code from Client.m_BankChargeInfo and store it. With
        // PUBLISHER_HUAWEI in DCB mode 1, the value given to setShortCode is returned unchanged.
        if (cpPayType.equals("bankcharge")) {
            shortCode = Client.m_BankChargeInfo.shortCode;
        } else if (cpPayType.equals(PUBLISHER_HUAWEI)
                && Client.m_DcbInfo.dcbMode == 1) {
            return shortCode;
        } else {
            // Every other pay type looks up the price as a decimal string, so price 500 reads key
            // "500" and takes that node's up number. A price missing from the list throws
            // DATA_ERROR, and a key mapped to null keeps the previous shortCode.
            if (Client.m_hashChargeList.containsKey(price + "")) {
                PriceNode pn = Client.m_hashChargeList.get(price + "");
                if (null != pn) {
                    shortCode = pn.getUpNum();
                }
            } else {
                throw new PayException(ErrorCode.DATA_ERROR, "PRICE IS ERROR! " + price);
            }
        }
        return shortCode;
    }

    /**
     * @param shortCode the shortCode to set
     */
    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    /**
     * @param smsContent the smsContent to set
     */
    public void setSmsContent(String smsContent) {
        this.smsContent = smsContent;
    }

    public String getSmsContent() {
        OrderCodeBuilder tbuilder = this.getReference();
        StringBuilder sbsmsContent = new StringBuilder();
        String itemName = null;

        // Bank charges use the joinFields layout instead of the four-field layout built below.
        if (cpPayType.equals("bankcharge")) {
            return joinFields(this, BlueManager.spliteFlag);
        } else if (cpPayType.equals("SMS")) {
            itemName = tbuilder.buildShortCode(orderTid);
        } else if (cpPayType.equals("SMSV2")) {
            itemName = tbuilder.buildShortCode(orderTid);
        } else if (cpPayType.equals(PUBLISHER_HUAWEI)
                && Client.m_DcbInfo.dcbMode == 1) {
            // In DCB mode 1 the text stored by setSmsContent is returned as is, without the layout
            // below.
            return smsContent;
        } else if (cpPayType.equals(PUBLISHER_HUAWEI)
                && Client.m_DcbInfo.dcbMode == 0) {
            itemName = tbuilder.buildShortCode(orderTid);
        }

        // Layout: the short code built from orderTid, then smsId, promotionId and Config.VERSION.
        // Each is followed by BlueManager.spliteFlag, so the text ends with a separator.
        sbsmsContent.append(itemName);
        sbsmsContent.append(BlueManager.spliteFlag);

        sbsmsContent.append(smsId);
        sbsmsContent.append(BlueManager.spliteFlag);

        sbsmsContent.append(promotionId);
        sbsmsContent.append(BlueManager.spliteFlag);

        sbsmsContent.append(Config.VERSION);
        sbsmsContent.append(BlueManager.spliteFlag);

        return sbsmsContent.toString();
    }

    /**
     * Returns the keyword of the charge-list node for the current price. It gives an empty string
     * when the price is not listed or its node is null; unlike getShortCode, an unknown price does
     * not throw.
     */
    public String getPricePre() {
        String res = "";
        if (Client.m_hashChargeList.containsKey(price + "")) {
            PriceNode pn = Client.m_hashChargeList.get(price + "");
            if (null != pn) {
                res = pn.getStringPre();
            }
        }
        return res;
    }

    /**
     * Joins the buildPrefix6Code result for transactionId, promotionId, price, IMSI and IMEI, with
     * flag between fields and none after the last.
     */
    private String joinFields(Billing order, String flag) {
        OrderCodeBuilder tbuilder = this.getReference();
        StringBuilder sbitemName = new StringBuilder();
        sbitemName.append(tbuilder.buildPrefix6Code(this.transactionId));
        sbitemName.append(flag);

        sbitemName.append(this.promotionId);
        sbitemName.append(flag);

        sbitemName.append(this.price);
        sbitemName.append(flag);

        sbitemName.append(Client.getIMSI());
        sbitemName.append(flag);

        sbitemName.append(Client.getIMEI());

        return sbitemName.toString();
    }

}
