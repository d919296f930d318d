/*
 * Entry point for starting a payment. Each public pay method (SMS, SMSV2, cash card, bank,
 * offline, wallet) follows the same path: it reports device and SIM details, checks the request
 * with validatePayParams, turns the price into an int, and hands off to executePay. executePay
 * builds a PaymentOrder, maps the charge code to an order type, registers the order with
 * BlueManager, and passes a Billing to BlueManager.mExecuteCallback, sometimes only after a tips
 * dialog. A PayException at any step is caught by the public method and reported through
 * PayUtils2.notifyPayError. payByUI instead opens PayUIActivity with a PayEntry, and the atm
 * offline path first shows a dialog for choosing a sub-channel. State is shared through the static
 * singleton, static display flags and the checkNum field, which is copied into every order.
 */
package com.lanrevan.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrevan.base.exception.PayException;
import com.lanrevan.base.log.PayLogger;
import com.lanrevan.base.util.PayUtils2;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.ErrorCode;
import com.lanrevan.data.MessageTable;
import com.lanrevan.data.OrderCodeBuilder;
import com.lanrevan.data.PayEntry;
import com.lanrevan.data.PaymentOrder;
import com.lanrevan.interfaceClass.DebouncedClickListener;
import com.lanrevan.ui.PayUIActivity;

import java.util.Calendar;

public class LanreVan {
	public final String TAG = "LanreVan";
	/**
	 * 是否显示支付前官方计费提示类型（不显示、竖版、横版）
	 */
	public final int SHOWDIALOG_NO = 0, SHOWDIALOG_PORTRAIT = 1,
	SHOWDIALOG_LANDSCAPE = 2;
	/**
	 * Static flags, so every caller shares them. They are written and read only through the static
	 * accessors below, and no other code in this class reads them.
	 */
	private static boolean showCardLoading = false, showResult = false,
	landscape = false;
	/**
	 * Copied into each PaymentOrder by executePay. payBySmsPrice and payBySMSV2 reset it to 6
	 * before paying, so a value set with setCheckNum lasts only for the other channels, until one
	 * of those two runs.
	 */
	private byte checkNum = 6;
	public static LanreVan mLanreVan;

	/**
	 * Creates the instance on the first call and returns the stored one after that. The private
	 * constructor makes this the only way to get an instance.
	 */
	public static LanreVan getInstance() {
		return mLanreVan = mLanreVan == null ? new LanreVan() : mLanreVan;
	}

	private LanreVan() {
	}

	public static void setLandscape(boolean _isLandscape) {
		landscape = _isLandscape;
	}

	public static boolean getLandscape() {
		return landscape;
	}

	public static void setShowCardLoading(boolean _isShowCardLoading) {
		showCardLoading = _isShowCardLoading;
	}

	public static boolean getShowCardLoading() {
		return showCardLoading;
	}

	public static void setShowResult(boolean _isShowPayResult) {
		showResult = _isShowPayResult;
	}

	public static boolean getShowResult() {
		return showResult;
	}

	/**
	 * Affects every later executePay call until it is changed again.
	 */
	public void setCheckNum(byte _checkNum) {
		this.checkNum = _checkNum;
	}

	/**
	 * SMS payment through the original channel, reached from payBySMS when the DCB info type is 1.
	 * The price must convert to a positive value through getSafePrice, or a PAY_ERROR is thrown
	 * back to payBySMS, which reports it. The call passes no card data and uses the fixed consumer
	 * id and charge code "SMS", so executePay files it as an ORDER_SMS order.
	 */
	private void payBySmsPrice(Activity context, String tranId,
			String currency, String price, int smsID, String propsName,
			boolean showDialog, IPayCallback mCpPayCallback) throws PayException {
		int temp_price = PaymentOrder.getSafePrice(currency, price);
		if (temp_price <= 0) {
			throw new PayException(ErrorCode.PAY_ERROR, "price error:" + price);
		} else {
			setCheckNum((byte) 6);
			executePay(context, "000000SMS", tranId, currency, propsName, "",
					"", temp_price, smsID, "SMS", "", Client.phoneNum(),
					showDialog, mCpPayCallback);
		}
	}

	/**
	 * 通过运营商卡密进行支付
	 * 
	 * @param activity
	 *            activity
	 * @param consumerId
	 *            消费者ID
	 * @param tranId
	 *            订单号
	 * @param proName
	 *            商品名称
	 * @param chargeCode
	 *            运营商？
	 * @param cardNum
	 *            卡片号
	 * @param serialNum
	 *            序列号
	 * @param mCpPayCallback
	 *            支付返回监听
	 * @return true
	 */
	public boolean payByCashcard(Activity activity, String consumerId,
			String tranId, String proName, String chargeCode, String cardNum,
			String serialNum, IPayCallback mCpPayCallback) {
		// Passed to validatePayParams as the smsID, so the 0..99 range check always passes on this
		// path.
		int sendSMSFree = 0;
		// Card payments always use currency "TRF" and price 0. The amount is not known here.
		String currency = "TRF";
		try {
			// The report logs price 0 and the SIM layout. Single-SIM and dual-SIM devices produce
			// the same IMSI fields under a different label.
			PayUtils2.uploadReport(activity, tranId, "|Phone Model:"
					+ Client.m_Model + "|payByCashcard|" + chargeCode + "|price:0|" + Client.telcoName, PayUtils2.isSingleSim() ? ("single sim|imsi1:"
							+ Client.m_iIMSI1 + "|imsi2:" + Client.m_iIMSI2 + "|send_imsi:" + Client.m_iIMSI) : ("double sim|imsi1:"
									+ Client.m_iIMSI1 + "|imsi2:" + Client.m_iIMSI2
									+ "|send_imsi:" + Client.m_iIMSI), 15);

			validatePayParams(activity, mCpPayCallback,
					consumerId, tranId, proName, cardNum, serialNum, sendSMSFree, chargeCode, "", Client.phoneNum());
			// Runs after validation, so PublisherCode checks "happy" but executePay receives
			// "dtac". Neither code matches a named branch in executePay, so both become
			// ORDER_CASHCARD orders that carry the card and serial number.
			if ("happy".equals(chargeCode)) {
				chargeCode = "dtac";
			}
			// Turns null arguments into empty strings, because the later PaymentOrder setters
			// receive them as they are.
			executePay(activity, (null == consumerId) ? "" : consumerId, tranId,
					currency, (null == proName) ? "" : proName, (null == cardNum) ? ""
							: cardNum, (null == serialNum) ? "" : serialNum, 0, 0,
							chargeCode, "", Client.phoneNum(), false, mCpPayCallback);
		} catch (PayException e) {
			// The card path reports price "0" and the exception's own error code.
			PayUtils2.notifyPayError(activity, tranId, "0", e.getCode(),
					chargeCode, e.getMessage());
		}
		// Returns true whether or not the payment started. Failures reach the caller only through
		// the callback.
		return true;
	}

	/**
	 * Core of every pay path except payByUI. It registers the callback, builds the order, picks
	 * payType from chargeCode, then either reports an error and stops, or queues the order and
	 * starts billing. Any exception inside, including one thrown by the callbacks, is turned into
	 * a PAY_ERROR PayException with a fixed message, so callers see one error type.
	 */
	private void executePay(Activity context, String consumerId,
			String transactionId, String currency, String proName,
			String cardNum, String serialNo, int price, int smsID,
			String chargeCode, String scheme, String phoneNum,
			boolean showDialog, IPayCallback mCpPayCallback) throws PayException {
		try {
			PayLogger.info("pay");

			BlueManager.setPayCallback(mCpPayCallback);
			// The order code packs the operator, product, promotion and price. Price is 0 for cash
			// card orders.
			OrderCodeBuilder orderCode = new OrderCodeBuilder(
					Client.m_iOperatorId, Client.getProductId(), 2, price,
					Client.getPromotionId());
			PaymentOrder paymentOrder = new PaymentOrder(context, consumerId,
					Client.getProductId(), Client.getPromotionId(),
					transactionId, phoneNum, proName, orderCode, showDialog,
					Client.m_iOperatorId);

			paymentOrder.setSmsId(smsID);
			boolean needCard=false;
			int payType = 0;// 支付渠道
			// Matching is exact and case-sensitive. "bankcharge" is billed as an SMS order, and
			// "telenor" joins the DCB codes from isDcbChannel. chargeCode must not be null here,
			// or equals throws and the order fails as a generic PAY_ERROR.
			if (chargeCode.equals("SMS") || chargeCode.equals("bankcharge")) {
				payType = Config.ORDER_SMS;
			} else if (chargeCode.equals("SMSV2")) {
				payType = Config.ORDER_SMS_V2;
			} else if (isDcbChannel(chargeCode)
					|| chargeCode.equals("telenor")) {
				payType = Config.ORDER_DCB;
			} else if (chargeCode.equals("line") || chargeCode.equals("vnbank")
					|| chargeCode.equals("idbank")) {
				payType = Config.ORDER_WALLET;
				paymentOrder.setScheme(scheme);
			} else if (chargeCode.equals("atm") || chargeCode.equals("otc")
					|| chargeCode.equals("atm_permata")
					|| chargeCode.equals("atm_mandiri")) {
				payType = Config.ORDER_OFFLINE;
			} else if (chargeCode.equals("huawei")) {
				payType = Config.ORDER_HW;
			} else {
				// Any code that is not listed falls through to here, for example "dtac" from
				// payByCashcard. This is the only branch that copies the card number and serial
				// into the order and sets needCard.
				payType = Config.ORDER_CASHCARD;//需要填写付费卡
				needCard=true;
				paymentOrder.setCard(cardNum);
				paymentOrder.setSerialNo(serialNo);
			}

			// These setters run for every payType, before the initialization check, so the order
			// sent in an error callback still carries channel, currency and price.
			paymentOrder.setCPPayType(chargeCode);
			paymentOrder.setCheckNum(checkNum);
			paymentOrder.setCurrency(currency);
			paymentOrder.setPrice(price);
			// This reports an error through the callback, and the order is neither queued nor
			// billed.
			if (!Client.isInitialized()) {
				paymentOrder.desc = MessageTable.getMessage((byte) 7);
				BlueManager.mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.PAY_ERROR, 0, new Billing(paymentOrder));
				return;
			}

			// The order is stored under transactionId. If BlueManager refuses it, the failure is
			// reported here and no billing is attempted.
			if (!BlueManager.addPendingOrder(transactionId, paymentOrder)) {
				PayUtils2.notifyPayError(context, transactionId, price
						+ "", ErrorCode.PAY_ERROR, chargeCode, "order insert into order list error");
				return;
			}
			PayLogger.info("begin to deal billing");
			Billing b = new Billing(paymentOrder);
			// The confirmation dialog is skipped for card orders even when the second dialog is
			// turned on. Confirming goes through DialogClickListener to the same
			// SHOW_SEND_CHECK_SAFE step as the else branch. Cancelling sends a final USER_CANCEL
			// result for the same Billing.
			if (BlueManager.g_bIsShowSecondDialog && !needCard) {
				PayUtils2.showTipsDialog(b.getActivity(), "TIPS",
						MessageTable.getMessage((byte) 15), new DialogClickListener(
								b, payType, 0),
								new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0,
							int arg1) {
						BlueManager.mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT,
								ErrorCode.USER_CANCEL, 0, b);
					}
				});
			} else {
				// Without a dialog, billing starts at once with the payType chosen above.
				BlueManager.mExecuteCallback.onExecute(Config.SHOW_SEND_CHECK_SAFE, payType, 0, b);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The original exception is printed and then replaced, so its message does not reach
			// notifyPayError.
			throw new PayException(ErrorCode.PAY_ERROR,
					"ERROR:do pay get an error.");
		}
	}

	/**
	 * Carrier SMS payment. The order of checks matters: parameters first, then a non-empty charge
	 * list, then the currency against the SIM country, then the DCB channel choice, and the price
	 * last. For example, currency "IDR" with country code 66 fails with the Indonesia message, and
	 * currency "USD" with country code 86 fails as unsupported in China. A currency outside these
	 * checks, on a non-86 SIM, passes through unchanged.
	 */
	public void payBySMS(Activity context, String tranId, String currency,
			String price, int smsID, String proName, boolean showDialog,
			IPayCallback mCpPayCallback) {
		try {
			PayUtils2.uploadReport(context, tranId, "|Phone Model:"
					+ Client.m_Model + "|payBySMS|SMS|price:" + price + "|" + Client.telcoName, PayUtils2.isSingleSim() ? ("single sim|imsi1:"
							+ Client.m_iIMSI1 + "|imsi2:" + Client.m_iIMSI2 + "|send_imsi:" + Client.m_iIMSI) : ("double sim|imsi1:"
									+ Client.m_iIMSI1 + "|imsi2:" + Client.m_iIMSI2
									+ "|send_imsi:" + Client.m_iIMSI), 15);
			validatePayParams(context, mCpPayCallback,
					"",
					tranId,
					proName,
					"", "", smsID, "SMS", "", Client.phoneNum());
			// Throws CHARGE_UNAVAILABLE when no charge list is loaded, before any currency or
			// price work is done.
			checkChargeList();
			if (currency.equals("THB") && Client.CONTRY_CODE != 66
					&& Client.CONTRY_CODE != 86) {
				throw new PayException(ErrorCode.PAY_ERROR,
						"SIM error:currency is 'THB',SIM must be China or Thailand.");
			} else if (currency.equals("IDR") && Client.CONTRY_CODE != 62
					&& Client.CONTRY_CODE != 86) {
				throw new PayException(ErrorCode.PAY_ERROR,
						"SIM error:currency is 'IDR',SIM must be China or Indonesia.");
			} else if (currency.equals("VND") && Client.CONTRY_CODE != 84
					&& Client.CONTRY_CODE != 86) {
				throw new PayException(ErrorCode.PAY_ERROR,
						"SIM error:currency is 'VND',SIM must be China or Vietnam.");
			} else if (Client.CONTRY_CODE == 86 && !currency.equals("THB")
					&& !currency.equals("IDR") && !currency.equals("VND")
					&& !currency.equals("TRF")) {
				throw new PayException(ErrorCode.PAY_ERROR,
						"Currency error:currency " + currency
						+ " is not support in China.");
			}
			PayLogger.info("begin to deal order:" + tranId);
			String chargeCode = "SMS";
			// The DCB info type picks the channel. Types 4, 6 and 7 all go to "huawei". Type 1
			// leaves this method through payBySmsPrice. Any other type, or no DCB info, keeps the
			// plain SMS channel.
			if (Client.m_DcbInfo != null) {
				switch (Client.m_DcbInfo.type) {
				case 1: {
					PayLogger.info("begin trade use original channel");
					payBySmsPrice(context, tranId, currency, price, smsID,
							proName, showDialog, mCpPayCallback);
					return;
				}
				case 2:
					chargeCode = "dcb";
					break;
				case 3:
					chargeCode = "dcb_indosat";
					break;
				case 4:
				case 6:
				case 7:
					chargeCode = "huawei";
					break;
				default:
					break;
				}
			}
			// The price is checked only after the channel switch, because DCB type 1 has already
			// left through payBySmsPrice, which makes the same check itself.
			int temp_price = PaymentOrder.getSafePrice(currency, price);
			if (temp_price <= 0) {
				PayLogger.error(MessageTable.format(MessageTable
						.getMessage((byte) 12), new Object[] { "price=" + price
						+ " error!" }));
				throw new PayException(
						ErrorCode.PAY_ERROR,
						MessageTable.format(MessageTable
								.getMessage((byte) 12), new Object[] { "price=" + price + " error!" }));
			}
			// The consumer id is empty here, unlike the fixed id used by payBySmsPrice. checkNum
			// keeps its last value on this path.
			executePay(context, "", tranId, (null == currency) ? "" : currency,
					(null == proName) ? "" : proName, "", "", temp_price, smsID,
					chargeCode, "", Client.phoneNum(), showDialog,
					mCpPayCallback);
		} catch (PayException e) {
			e.printStackTrace();
			PayUtils2.notifyPayError(context, tranId, price, e.getCode(),
					"SMS", e.getMessage());
		}
	}

	/**
	 * Works like payBySMS, with the same validation, charge-list check and currency and SIM rules,
	 * but charges through "SMSV2". The only switch is by country code, with no DCB lookup.
	 */
	public void payBySMSV2(Activity activity, String tranId, String currency,
			String price, int smsID, String proName, String telco,
			boolean showDialog, IPayCallback mCpPayCallback) {
		try {
			PayUtils2.uploadReport(activity, tranId, "|Phone Model:"
					+ Client.m_Model + "|payBySMSV2|SMSV2|price:" + price + "|" + Client.telcoName, PayUtils2.isSingleSim() ? ("single sim|imsi1:"
							+ Client.m_iIMSI1 + "|imsi2:" + Client.m_iIMSI2 + "|send_imsi:" + Client.m_iIMSI) : ("double sim|imsi1:"
									+ Client.m_iIMSI1 + "|imsi2:" + Client.m_iIMSI2
									+ "|send_imsi:" + Client.m_iIMSI), 15);
			validatePayParams(activity, mCpPayCallback,
					"",
					tranId,
					proName,
					"", "", smsID, "SMSV2", 
					"", Client.phoneNum());
			checkChargeList();
			if (currency.equals("THB") && Client.CONTRY_CODE != 66
					&& Client.CONTRY_CODE != 86) {
				throw new PayException(ErrorCode.PAY_ERROR,
						"SIM error:currency is 'THB',SIM must be China or Thailand.");
			} else if (currency.equals("IDR") && Client.CONTRY_CODE != 62
					&& Client.CONTRY_CODE != 86) {
				throw new PayException(ErrorCode.PAY_ERROR,
						"SIM error:currency is 'IDR',SIM must be China or Indonesia.");
			} else if (currency.equals("VND") && Client.CONTRY_CODE != 84
					&& Client.CONTRY_CODE != 86) {
				throw new PayException(ErrorCode.PAY_ERROR,
						"SIM error:currency is 'VND',SIM must be China or Vietnam.");
			} else if (Client.CONTRY_CODE == 86 && !currency.equals("THB")
					&& !currency.equals("IDR") && !currency.equals("VND")
					&& !currency.equals("TRF")) {
				throw new PayException(ErrorCode.PAY_ERROR,
						"Currency error:currency " + currency
						+ " is not support in China.");
			}
			String chargeCode = "SMSV2";
			// On country code 62 the channel becomes "huawei". A non-empty telco then overwrites
			// the global Client.telcoName, which changes what later reports log. For any other
			// country, telco is ignored.
			if (Client.CONTRY_CODE == 62) {
				chargeCode = "huawei";
				if (!TextUtils.isEmpty(telco)) {
					Client.telcoName = telco;
				}
			}
			PayLogger.info("begin to deal order:" + tranId);
			int temp_price = PaymentOrder.getSafePrice(currency, price);
			if (temp_price <= 0) {
				throw new PayException(ErrorCode.PAY_ERROR, "price error:" + price);
			} else {
				// Forces the default checkNum, as payBySmsPrice does, before handing off with a
				// fixed consumer id.
				setCheckNum((byte) 6);
				executePay(activity, "000000SMSV2", tranId, currency,
						(null == proName) ? "" : proName, "", "", temp_price,
						smsID, chargeCode, "", Client.phoneNum(), showDialog,
						mCpPayCallback);
			}
		} catch (PayException e) {
			e.printStackTrace();
			PayUtils2.notifyPayError(activity, tranId, price,
					e.getCode(), "SMSV2", e.getMessage());
		}
	}

	/**
	 * Does not charge directly. It validates the request with tranId fixed to "1" and channel
	 * "ui", checks that the price is a non-zero integer string, then starts PayUIActivity with a
	 * PayEntry and the callback registered. Any failure, including a runtime one, is reported with
	 * tranId "1" and channel "UI2".
	 */
	public void payByUI(Activity context, String currency, String c_id,
			String price, String proName, int smsID, String scheme,
			IPayCallback mCpPayCallback) {
		try {
			validatePayParams(context, mCpPayCallback,
					c_id,
					"1",
					proName,
					"", "", smsID, "ui", scheme, Client.phoneNum());

			// "0" is rejected by an exact string match before parsing. Integer.parseInt then
			// rejects non-numeric text such as "1.5".
			if ("0".equals(price)) {
				throw new PayException(ErrorCode.PAY_ERROR,
						"price can not be 0");
			}
			try {
				Integer.parseInt(price);
			} catch (Exception e) {
				throw new PayException(ErrorCode.PAY_ERROR,
						"parse to int error.price error:" + price);
			}
			Intent intent = new Intent();
			// Set before the activity starts, so BlueManager can tell this flow apart from the
			// direct pay methods.
			BlueManager.isPayByUI = true;
			intent.setClass(context, PayUIActivity.class);
			// The price has already parsed as an int, so getPriceValue returns that int and never
			// uses getSafePrice here.
			int safe_price = getPriceValue(currency, price);
			PayEntry entry = new PayEntry(Client.getProductId(), Client.getPromotionId(), "1", c_id,  safe_price+"", smsID,
					proName, currency,Client.getOperator());

			// An empty scheme falls back to the default lanrevan scheme before the entry is passed
			// to PayUIActivity.
			if (TextUtils.isEmpty(scheme)) {
				scheme = "lanrevan://best.lanrevan.asia";
			}
			entry.scheme = scheme;
			intent.putExtra("entry", entry);
			BlueManager.setPayCallback(mCpPayCallback);
			context.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
			PayUtils2.notifyPayError(context, "1", price,
					ErrorCode.PAY_ERROR, "UI2", e.getMessage());
		}
	}

	/**
	 * Bank payment. It skips the report upload and validatePayParams, so it registers the callback
	 * itself and applies no length or charge-code checks. Only "bankcharge" has extra rules: it
	 * needs a readable IMSI and bank charge support.
	 */
	public void payByBank(Activity context, String tranId, String currency,
			String price, String proName, String chargeCode, boolean showDialog,
			IPayCallback mCpPayCallback) {
		try {
			BlueManager.setPayCallback(mCpPayCallback);
			// An empty IMSI or the configured error IMSI means no usable SIM, and this is reported
			// as CHARGE_UNAVAILABLE rather than PAY_ERROR.
			if ("bankcharge".equals(chargeCode)) {
				if (TextUtils.isEmpty(Client.m_iIMSI)
						|| Client.m_iIMSI.equals(Config.ERROR_C_LanreVan_IMSI)) {
					throw new PayException(ErrorCode.CHARGE_UNAVAILABLE,
							ErrorCode.getDescription(ErrorCode.CHARGE_UNAVAILABLE));
				}
			}
			if ("bankcharge".equals(chargeCode)
					&& !Client.m_BankChargeInfo.supported) {
				throw new PayException(ErrorCode.PAY_ERROR,
						"Bank charge not support");
			}
			// For example "5000" parses directly to 5000. Text that Integer.parseInt rejects goes
			// to getSafePrice, and a result of 0 or less stops the payment.
			int safe_price = getPriceValue(currency, price);
			if (safe_price <= 0)
				throw new PayException(ErrorCode.PAY_ERROR, "price error:"
						+ price);
			executePay(context, "", tranId, (null == currency) ? "" : currency,
					(null == proName) ? "" : proName, "", "", safe_price,
					0, chargeCode, "", Client.phoneNum(), showDialog,
					mCpPayCallback);
		} catch (PayException e) {
			e.printStackTrace();
			PayUtils2.notifyPayError(context, tranId, price,
					e.getCode(), chargeCode, e.getMessage());
		}
	}

	/**
	 * 线下支付
	 */
	public void payByOffline(final Activity context, final String tranId,
			final String consumerId, final String currency, final String price,
			final String proName, final String chargeCode, final boolean showDialog,
			final IPayCallback mCpPayCallback) {
		// Offline (ATM or counter) payment. The price must be a plain positive integer of at least
		// 10000. For example, "9999" fails the minimum and "10.000" fails the parse. "atm" opens
		// the bank choice dialog. Other codes go straight to executePay with no card data and
		// phone number "123456".
		try {
			PayUtils2.uploadReport(context, tranId, "|Phone Model:"
					+ Client.m_Model + "|payByOffline|" + chargeCode + "|price:" + price+"|"+Client.telcoName, PayUtils2.isSingleSim() ? ("single sim|imsi1:"
							+ Client.m_iIMSI1 + "|imsi2:" + Client.m_iIMSI2 + "|send_imsi:" + Client.m_iIMSI) : ("double sim|imsi1:"
									+ Client.m_iIMSI1 + "|imsi2:" + Client.m_iIMSI2
									+ "|send_imsi:" + Client.m_iIMSI), 15);
			validatePayParams(context, mCpPayCallback,
					consumerId,
					tranId,
					proName,
					"", "", 0, chargeCode, "", Client.phoneNum());
			int temp_price = 0;
			try {
				temp_price = Integer.parseInt(price);
			} catch (Exception e) {
				throw new PayException(ErrorCode.PAY_ERROR,
						"parse to int error.price error:" + price);
			}
			if (temp_price <= 0) {
				PayLogger.error(MessageTable.format(MessageTable
						.getMessage((byte) 12), new Object[] { "price=" + price
						+ " error!" }));
				throw new PayException(
						ErrorCode.PAY_ERROR,
						MessageTable.format(MessageTable
								.getMessage((byte) 12), new Object[] { "price=" + price + " error!" }));
			}
			// Checked after the positive check, so a value such as "-1" gets the message-table
			// error and not this one.
			if (temp_price < 10000) {
				throw new PayException(ErrorCode.PAY_ERROR,
						"price must more than 10000");
			}
			// The dialog later calls executePay with "atm_mandiri" or "atm_permata", not "atm".
			// Either code maps to ORDER_OFFLINE.
			if (chargeCode.equals("atm")) {
				showOfflineDialog(context, tranId, consumerId, currency,
						temp_price, proName, showDialog, mCpPayCallback);
				return;
			}

			executePay(context, consumerId, tranId, currency, proName,
					null, null, temp_price, 0, chargeCode, "",
					"123456", showDialog, mCpPayCallback);
		} catch (PayException e) {
			e.printStackTrace();
			PayUtils2.notifyPayError(context, tranId, price,
					e.getCode(), chargeCode, e.getMessage());
		}
	}

	/**
	 * E-wallet payment. The scheme is checked to be at most 200 characters and is passed on, and
	 * executePay stores it only for the wallet codes ("line", "vnbank", "idbank"). The price goes
	 * through getPriceValue and must be positive.
	 */
	public void payByWallet(Activity context, final String consumerId,
			final String tranId, final String currency, String price,
			String proName, final String chargeCode, String scheme, final boolean showDialog,
			final IPayCallback mCpPayCallback) {
		try {
			PayUtils2.uploadReport(context, tranId, "|Phone Model:"
					+ Client.m_Model + "|payByWallet|" + chargeCode + "|price:" + price + "|" + Client.telcoName, PayUtils2.isSingleSim() ? ("single sim|imsi1:"
							+ Client.m_iIMSI1 + "|imsi2:" + Client.m_iIMSI2 + "|send_imsi:" + Client.m_iIMSI) : ("double sim|imsi1:"
									+ Client.m_iIMSI1 + "|imsi2:" + Client.m_iIMSI2
									+ "|send_imsi:" + Client.m_iIMSI), 15);
			validatePayParams(context, mCpPayCallback,
					consumerId,
					tranId,
					proName,
					"", "", 0, chargeCode, scheme, Client.phoneNum());
			int safe_price = getPriceValue(currency, price);
			if (safe_price <= 0) {
				throw new PayException(ErrorCode.PAY_ERROR, "price error;" + price);
			}
			executePay(context, consumerId, tranId, currency, proName,
					null, null, safe_price, 0, chargeCode, scheme,
					Client.phoneNum(), showDialog, mCpPayCallback);
		} catch (PayException e) {
			e.printStackTrace();
			// Reports PAY_ERROR whatever the exception's own code is, unlike the other pay
			// methods, which pass e.getCode().
			PayUtils2.notifyPayError(context, tranId, price,
					ErrorCode.PAY_ERROR, chargeCode, e.getMessage());
		}
	}

	/**
	 * Passes straight to PayUtils2.queryTrans with no checks here.
	 */
	public void queryTrans(Activity context, IPayCallback payCallback,
			String tranId, String cp, int paySuccess) {
		PayUtils2.queryTrans(context, payCallback, tranId, cp, paySuccess);
	}

	/**
	 * 验证支付参数
	 */
	private void validatePayParams(Activity context,
			IPayCallback mCpPayCallback, String consumerId,
			String tranId, String proName, String cardNum,
			String serialNum, int smsID, String chargeCode,
			String payScheme, String phoneNum) throws PayException {
		// A null activity or callback throws RuntimeException, which the catch(PayException)
		// blocks in most pay methods do not catch, so it reaches the caller. Every other check
		// throws PARAM_ERROR, and the first check that fails decides the message.
		if (context == null) {
			throw new RuntimeException("activity can not be null");
		}
		if (mCpPayCallback == null) {
			throw new RuntimeException("callback can not be null");
		}
		// Registered before any PayException can be thrown here.
		BlueManager.setPayCallback(mCpPayCallback);
		// Accepts 0 to 99. For example, 99 passes and 100 fails.
		if (smsID >= 100 || smsID < 0) {
			throw new PayException(ErrorCode.PARAM_ERROR,
					"smsID should just between 100 and 0");
		}
		if (TextUtils.isEmpty(proName)) {
			throw new PayException(ErrorCode.PARAM_ERROR,
					"propsName is null");
		}
		if (TextUtils.isEmpty(tranId)) {
			throw new PayException(ErrorCode.PARAM_ERROR,
					"transactionId is null");
		}
		// Limits in characters: transactionId 1..50, consumerId 0..50, scheme 0..200, propsName
		// 1..50, msisdn 0..15, card 0..25, serial 0..20. Empty optional values pass.
		if (tranId.length() > 50) {
			throw new PayException(ErrorCode.PARAM_ERROR,
					"transactionId length more than 50");
		}
		if (!TextUtils.isEmpty(consumerId) && consumerId.length() > 50) {
			throw new PayException(ErrorCode.PARAM_ERROR,
					"customId length more than 50");
		}
		if (!TextUtils.isEmpty(payScheme) && payScheme.length() > 200) {
			throw new PayException(ErrorCode.PARAM_ERROR,
					"scheme length more than 200");
		}
		if (proName.length() > 50) {
			throw new PayException(ErrorCode.PARAM_ERROR,
					"propsName length more than 50");
		}
		if (!TextUtils.isEmpty(phoneNum) && phoneNum.length() > 15) {
			throw new PayException(ErrorCode.PARAM_ERROR, "msisdn length more than 15");
		}
		if (!TextUtils.isEmpty(cardNum) && cardNum.length() > 25) {
			throw new PayException(ErrorCode.PARAM_ERROR,
					"cardNo length must be less  than 25");
		}
		if (!TextUtils.isEmpty(serialNum) && serialNum.length() > 20) {
			throw new PayException(ErrorCode.PARAM_ERROR,
					"SerialNo length must be less than 20");
		}
		// Runs last, so a bad charge code is reported only after all the length checks pass.
		if (!PublisherCode.isPublisherValid(chargeCode)) {
			throw new PayException(ErrorCode.PARAM_ERROR,
					"publisher error: " + chargeCode);
		}
	}

	/**
	 * 检查Client.m_hashChargeList合法
	 */
	private boolean checkChargeList() throws PayException {
		// Either throws CHARGE_UNAVAILABLE or returns true. Callers use it only as a gate.
		if (Client.m_hashChargeList == null
				|| Client.m_hashChargeList.size() < 1) {
			throw new PayException(ErrorCode.CHARGE_UNAVAILABLE,
					ErrorCode.getDescription(ErrorCode.CHARGE_UNAVAILABLE));
		}
		return true;
	}

	/**
	 * Tries Integer.parseInt first and falls back to PaymentOrder.getSafePrice only when parsing
	 * fails. For example, "2000" gives 2000 whatever the currency. A result of 0 is left for
	 * callers to reject.
	 */
	private int getPriceValue(String currency, String price) {
		int safe_price = 0;
		try {
			safe_price = Integer.parseInt(price);
		} catch (Exception e) {
			safe_price = PaymentOrder.getSafePrice(currency, price);
		}
		return safe_price;
	}

	/**
	 * Exact, case-sensitive match against the four DCB codes. executePay adds "telenor" to the
	 * same order type on its own.
	 */
	private static boolean isDcbChannel(String channelCode) {
		if (channelCode.equals("dcb")
				|| channelCode.equals("dcb_indosat")
				|| channelCode.equals("dcb_smartfren")
				|| channelCode.equals("dcb_xl"))
			return true;
		else {
			return false;
		}
	}

	/**
	 * Positive-button handler for the tips dialog in executePay. Confirming starts billing with
	 * the stored order and payType. Negative only dismisses, and neutral does nothing. mode is
	 * stored but not read in this class.
	 */
	class DialogClickListener implements DialogInterface.OnClickListener {
		PaymentOrder order;
		int payType, mode;
		// 60秒
		public static final int MIN_CLICK_DELAY_TIME = 1000 * 60;

		/**
		 * Starts at 0, so the first click always passes the delay check. Later clicks within 60
		 * seconds of the last accepted one are ignored, even if they are on a different button.
		 */
		private long lastClickTime = 0;

		public DialogClickListener(PaymentOrder order, int payType, int mode) {
			this.order = order;
			this.payType = payType;
			this.mode = mode;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Uses wall-clock time, so a change to the system clock can shorten or lengthen the
			// blocking window.
			long currentTime = Calendar.getInstance().getTimeInMillis();
			if (currentTime - lastClickTime < MIN_CLICK_DELAY_TIME) {
				return;
			}
			lastClickTime = currentTime;
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				BlueManager.mExecuteCallback.onExecute(Config.SHOW_SEND_CHECK_SAFE, payType, 0, order);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				dialog.dismiss();
				break;
			case DialogInterface.BUTTON_NEUTRAL:
				break;

			}
		}

	}

	/**
	 * Runs on the UI thread because it may be called from payByOffline on any thread. It builds a
	 * non-cancelable dialog from the bluep_tips_offline layout, which is looked up by name. The
	 * layout shows the bank fee, the item price and a combined total. It offers two banks that
	 * retry the payment with a specific sub-channel, and a close image that reports USER_CANCEL.
	 * Each button dismisses the dialog after its payment attempt, whether or not the attempt
	 * succeeded.
	 */
	private void showOfflineDialog(final Activity context,
			final String tranId, final String consumerId,
			final String currency, final int temp_price,
			final String proName, final boolean showDialog,
			final IPayCallback mCpPayCallback) throws PayException {
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				final AlertDialog dialog = new AlertDialog.Builder(context)
				.create();
				dialog.show();
				// Being non-cancelable means back and outside taps do nothing, so the close image
				// and the two bank buttons are the only ways out.
				dialog.setCancelable(false);
				View view = LayoutInflater.from(context).inflate(
						PayUtils2.getResourceId(context, "layout", "bluep_tips_offline"), null);
				LinearLayout liner = (LinearLayout) view
						.findViewById(PayUtils2.getResourceId(context, "id", "linear3"));
				liner.setVisibility(View.GONE);
				TextView tv_pay_channel = (TextView) view
						.findViewById(PayUtils2.getResourceId(context, "id", "textView1"));
				TextView tv_total = (TextView) view
						.findViewById(PayUtils2.getResourceId(context, "id", "textView2"));
				TextView tv_tip = (TextView) view
						.findViewById(PayUtils2.getResourceId(context, "id", "textView4"));
				TextView tv_offline_fee = (TextView) view.findViewById(PayUtils2.getResourceId(
						context, "id", "tv_offline_fee"));
				TextView tv_offline_price = (TextView) view.findViewById(PayUtils2
						.getResourceId(context, "id", "tv_offline_price"));
				TextView tv_offline_paymentcode = (TextView) view
						.findViewById(PayUtils2.getResourceId(context, "id",
								"tv_offline_paymentcode"));
				Button btn_go = (Button) view.findViewById(PayUtils2.getResourceId(context, "id",
						"btn_offline_goto_tips"));
				Button btn = (Button) view.findViewById(PayUtils2.getResourceId(context, "id",
						"btn_offline_concel"));
				ImageView iv = (ImageView) view.findViewById(PayUtils2.getResourceId(context,
						"id", "paybyNo"));
				iv.setVisibility(View.VISIBLE);
				tv_tip.setText(MessageTable.getMessage((byte) 26));
				tv_pay_channel.setText(MessageTable
						.getMessage((byte) 27));
				tv_total.setText("Jumlah Tagihan");
				// The view named tv_offline_price gets the bank charge fee and tv_offline_fee gets
				// the item price. The payment-code view shows an amount built from both values.
				tv_offline_price.setText("Rp."
						+ PayUtils2.formatAmount(Client.m_BankChargeInfo.fee
								+ ""));
				tv_offline_fee.setText("Rp."
						+ PayUtils2.formatAmount(temp_price + ""));
				tv_offline_paymentcode.setText("Rp."
						+ PayUtils2.formatAmount(Client.m_BankChargeInfo.fee
								+ temp_price + ""));
				dialog.setContentView(view);
				btn_go.setText("Mandiri");
				// Closing counts as a user cancel. It is reported on channel "atm" with the
				// order's price, and executePay is never called.
				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						dialog.dismiss();
						PayUtils2.notifyPayError(context, tranId, temp_price
								+ "", ErrorCode.USER_CANCEL,
								"atm", MessageTable.getMessage((byte) 10));
					}
				});
				// DebouncedClickListener protects against repeated taps, so each tap creates at
				// most one order per transaction id. Errors from executePay are reported under
				// "atm_mandiri".
				btn_go.setOnClickListener(new DebouncedClickListener() {
					@Override
					public void onNoDoubleClick(View v) {
						try {
							executePay(context, consumerId, tranId, currency,
									proName, null, null, temp_price, 0,
									"atm_mandiri", "", "123456", showDialog, mCpPayCallback);
						} catch (PayException e) {
							PayUtils2.notifyPayError(context, tranId,
									temp_price + "", ErrorCode.PAY_ERROR, "atm_mandiri", e.getMessage());
						}
						dialog.dismiss();

					}
				});
				btn.setText("Permata");
				// Same flow as the Mandiri button, using the "atm_permata" sub-channel.
				btn.setOnClickListener(new DebouncedClickListener() {
					@Override
					public void onNoDoubleClick(View v) {
						try {
							executePay(context, consumerId, tranId, currency,
									proName, null, null, temp_price, 0,
									"atm_permata", "", "123456", showDialog, mCpPayCallback);
						} catch (PayException e) {
							PayUtils2.notifyPayError(context, tranId,
									temp_price + "", ErrorCode.PAY_ERROR, "atm_permata", e.getMessage());
						}
						dialog.dismiss();

					}
				});
			}
		});
	}

}
