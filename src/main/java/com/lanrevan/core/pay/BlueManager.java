package com.lanrevan.core.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanrevan.base.exception.PayException;
import com.lanrevan.base.util.PayUtils2;
import com.lanrevan.base.log.PayLogger;
import com.lanrevan.common.util.PreferenceStore;
import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.ErrorCode;
import com.lanrevan.data.MessageTable;
import com.lanrevan.data.PaymentOrder;
import com.lanrevan.interfaceClass.DebouncedClickListener;
import com.lanrevan.pay.BlueMessage;
import com.lanrevan.pay.LanreVan;
import com.lanrevan.pay.Client;
import com.lanrevan.pay.ClientHelper;
import com.lanrevan.pay.IPayCallback;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BlueManager {

    /**
     * Set by checkPreState and by the card dialog's confirm, and cleared by results 2 and 3 and
     * by any exception in onExecute. Result 5 only goes on to the next task, and results 2 and 3
     * are only handled, while this is true, so a repeated 2 or 3 after the first one is ignored.
     */
    private static boolean payProcessing = false;

    public static void setPayCallback(IPayCallback payCallback) {
        BlueManager.payCallback = payCallback;
    }

     public static IPayCallback getPayCallback() {
		return payCallback;
	}

	public static boolean isPayProcessing() {
		return payProcessing;
	}

	public static boolean g_bIsShowSecondDialog = false;
    public static boolean isPayByUI = false;


    public static String apiUrl = null;
    public static String statUrl = null;
    public static String queryTransUrl = null;
    public static String smsUrl = null;
    public static String userCentreUrl = null;

    public static int versionTime = 0;
    public static String spliteFlag = null;

    private static IPayCallback payCallback;

    public static Map<String, String> apiUrlMap = null;

    public static Vector<Billing> BillingList = new Vector<Billing>();
    /**
     * Keyed by transaction id. handleCallback removes the entry for the billing's order TID.
     */
    static HashMap<String, PaymentOrder> pendingOrders = new HashMap<String, PaymentOrder>();

    public static int[] chargeArray = null;
    public static int succefulNum = 0;

    /**
     * Both the result dialog and the callback run on the UI thread, with the dialog first. A null
     * activity throws instead of silently dropping the result.
     */
    private static void notifyFinished(final Activity activity,
                                       final BlueMessage message, boolean loading) {

        if (activity == null) {
            PayLogger.info("activity null");
            throw new RuntimeException("run on ui error,activity == null");
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (LanreVan.getShowResult()
                        && shouldShowResultDialog(message))
                    showPayResultDialog(activity, message);
                if (payCallback != null) {
                    payCallback.onFinished(message);
                }
            }
        });

    }

    /**
     * Publishers are compared without regard to case. A null publisher throws a
     * NullPointerException here.
     */
    private static boolean shouldShowResultDialog(BlueMessage message) {
        if (message.getCode() == ErrorCode.USER_CANCEL) {
            return false;
        }
        if (message.getPublisher().equalsIgnoreCase("atm")
                || message.getPublisher().equalsIgnoreCase("atm_permata") || message.getPublisher().equalsIgnoreCase("atm_mandiri")
                || message.getPublisher().equalsIgnoreCase("otc")
                || (message.getPublisher().equalsIgnoreCase("line")
                && message.getCode() == ErrorCode.CODE_PENDING))
            return false;

        return true;
    }

    /**
     * Maps the operator to a pay type and queues the billing, then sends result 5 to continue. An
     * operator outside the listed cases queues nothing but still sends result 5. Any exception is
     * only logged, and nothing is reported to the callback.
     */
    public static void checkPreState(int operator, int wifiEnabled,
                                      final PaymentOrder order) {
        PayLogger.info("checkPreState");
        try {

            Billing tempBilling = new Billing(order);
            // The transaction id becomes the order TID, so that handleCallback can find and remove
            // the matching pending order.
            tempBilling.setOrderTID(order.getTransactionId());
            // Set before the switch, because the result 5 sent at the end only proceeds while this
            // is true.
            payProcessing = true;


            if (order.getShowUI()) {
                PayUtils2.showLoading(order.getActivity(), "", MessageTable
                        .getMessage((byte) 3));
            }
            switch (operator) {
                case Config.ORDER_SMS:
                    if (order.getOperator() == Config.OPERATOR_DTAC) {
                        tempBilling.setPaytype(Config.PAY_AOC);
                    } else {
                        tempBilling.setPaytype(Config.PAY_STANDARD);
                    }
                    // This check runs after the operator check, so this pay type wins even when
                    // the operator is 3.
                    if (order.getCPPayType().equals(
                            "bankcharge"))
                        tempBilling.setPaytype(Config.PAY_BANK);
                    BillingList.add(tempBilling);
                    break;
                case Config.ORDER_CASHCARD:
                    tempBilling.setPaytype(Config.PAY_CARD);
                    String card = order.getCard();
                    // With no card number, the method returns before queueing and before result 5,
                    // leaving payProcessing set. The card dialog's confirm then queues its own
                    // billing and sends result 5.
                    if (card == null || card.trim().length() < 1) {
                        // no card number yet: ask the user for it first
                        order.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showCardDialog(order);
                            }
                        });
                        return;
                    }

                    if (LanreVan.getShowCardLoading()) {
                        PayUtils2.showLoading(order.getActivity(), "", MessageTable
                                .getMessage((byte) 3));
                    }
                    BillingList.add(tempBilling);
                    break;
                case Config.ORDER_DCB:
                    tempBilling.setPaytype(Config.PAY_DCB);
                    BillingList.add(tempBilling);
                    break;
                case Config.ORDER_WALLET:
                    tempBilling.setPaytype(Config.PAY_WALLET);
                    BillingList.add(tempBilling);
                    break;
                case Config.ORDER_OFFLINE:
                    tempBilling.setPaytype(Config.PAY_OFFLINE);
                    BillingList.add(tempBilling);
                    break;
                case Config.ORDER_HW:
                    tempBilling.setPaytype(Config.PAY_CREATETRANSACTION);
                    BillingList.add(tempBilling);
                    break;
                case Config.ORDER_SMS_V2:
                    tempBilling.setPaytype(Config.PAY_SMS_V2);
                    BillingList.add(tempBilling);
                    break;
            }
            // Continues only if payProcessing is still set, which is the case for every path that
            // reaches this line.
            mExecuteCallback.onExecute(Config.SHOW_LOGIC, operator, 0,
                    tempBilling);
        } catch (Exception e) {
            e.printStackTrace();
            PayLogger.error("error:checkPreState():");
            try {
                throw new PayException(ErrorCode.CHECK_STATE_ERROR,
                        "error:checkPreState()", e);
            } catch (PayException payException) {
                payException.printStackTrace();
            }
        }
    }

    /**
     * The first order stored for a key wins. A duplicate key leaves the stored order in place and
     * returns false.
     */
    public static boolean addPendingOrder(String key, PaymentOrder order) {
        if (!pendingOrders.containsKey(key)) {
            pendingOrders.put(key, order);
            return true;
        }
        return false;
    }

    /**
     * Static and set by each opening of the card dialog from its pay type, so the confirm handler
     * always sees the mode of the most recently built dialog.
     */
    static boolean cardOnlyMode = false;

    /**
     * The dialog is shown before its content view is set, because an AlertDialog installs its own
     * default content while it is first shown and would replace a view set earlier. The home-key
     * receiver lives only as long as the dialog: it is registered here and unregistered in the
     * dismiss listener, which also runs after cancel().
     */
    private static void showCardDialog(final PaymentOrder order) {
        try {
            order.setShowUI(true);
            final Activity activity = order.getActivity();
            final AlertDialog alert = new AlertDialog.Builder(activity)
                    .create();
            alert.show();

            final HomeKeyReceiver receiver = new HomeKeyReceiver(order
                    .getActivity(), alert, order);
            receiver.register();
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {

                    receiver.unregister();
                }
            });
            if (LanreVan.getLandscape()) {
                if (order.getCPPayType().equals("dtac")) {
                    alert.getWindow().setContentView(
                            PayUtils2.getResourceId(activity, "layout", "bluep_by_otc_landscape_happy"));
                } else {
                    alert.getWindow().setContentView(
                            PayUtils2.getResourceId(activity, "layout", "bluep_by_otc_landscape"));
                }
            } else {
                if (order.getCPPayType().equals("dtac")) {
                    alert.getWindow().setContentView(
                            PayUtils2.getResourceId(activity, "layout", "bluep_pay_otc_portrait_happy"));
                } else {
                    alert.getWindow().setContentView(
                            PayUtils2.getResourceId(activity, "layout", "bluep_by_otc_portrait"));
                }
            }
            final EditText payEdit = (EditText) alert.getWindow().findViewById(
                    PayUtils2.getResourceId(activity, "id", "payEdit"));
            final TextView payTip = (TextView) alert.getWindow().findViewById(
                    PayUtils2.getResourceId(activity, "id", "payTip"));

            final Button payButton = (Button) alert.getWindow().findViewById(
                    PayUtils2.getResourceId(activity, "id", "paybyYes"));
            final ImageView payNo = (ImageView) alert.getWindow().findViewById(
                    PayUtils2.getResourceId(activity, "id", "paybyNo"));

            final ImageView tipIv = (ImageView) alert.getWindow().findViewById(
                    PayUtils2.getResourceId(activity, "id", "tipIv"));

            final TextView paySerialNoTip = (TextView) alert.getWindow().findViewById(
                    PayUtils2.getResourceId(activity, "id", "Bluep_paySerialNoTip"));
            final EditText paySerialNoEdit = (EditText) alert.getWindow().findViewById(
                    PayUtils2.getResourceId(activity, "id", "Bluep_paySerialNoEdit"));

            final LinearLayout rl_CardNo_for_unipin = (LinearLayout) alert.getWindow().findViewById(
                    PayUtils2.getResourceId(activity, "id", "rl_CardNo_for_unipin"));
            final LinearLayout rl_serialNo_for_unipin = (LinearLayout) alert.getWindow().findViewById(
                    PayUtils2.getResourceId(activity, "id", "rl_serialNo_for_unipin"));

            final EditText et_unipin_first_input = (EditText) alert.getWindow()
                    .findViewById(PayUtils2.getResourceId(activity, "id", "et_unipin_first_input"));
            final EditText et_unipin_last_input = (EditText) alert.getWindow()
                    .findViewById(PayUtils2.getResourceId(activity, "id", "et_unipin_last_input"));

            final EditText et_Seral_first = (EditText) alert.getWindow()
                    .findViewById(PayUtils2.getResourceId(activity, "id", "et_Seral_first"));
            final EditText et_Seral_second = (EditText) alert.getWindow()
                    .findViewById(PayUtils2.getResourceId(activity, "id", "et_Seral_second"));
            final EditText et_Seral_third = (EditText) alert.getWindow()
                    .findViewById(PayUtils2.getResourceId(activity, "id", "et_Seral_third"));
            final EditText et_Seral_fourth = (EditText) alert.getWindow()
                    .findViewById(PayUtils2.getResourceId(activity, "id", "et_Seral_fourth"));

            // each input hands the focus on to the next view once it is filled
            et_unipin_first_input.addTextChangedListener(new SerialInputWatcher(
                    et_unipin_first_input, et_unipin_last_input, order.getActivity()));
            et_unipin_last_input.addTextChangedListener(new SerialInputWatcher(
                    et_unipin_last_input, payButton, order.getActivity()));

            et_Seral_first.addTextChangedListener(new SerialInputWatcher(
                    et_Seral_first, et_Seral_second, order.getActivity()));
            et_Seral_second.addTextChangedListener(new SerialInputWatcher(
                    et_Seral_second, et_Seral_third, order.getActivity()));
            et_Seral_third.addTextChangedListener(new SerialInputWatcher(
                    et_Seral_third, et_Seral_fourth, order.getActivity()));
            et_Seral_fourth.addTextChangedListener(new SerialInputWatcher(
                    et_Seral_fourth, et_unipin_first_input, order.getActivity()));

            payButton.setText(MessageTable.getMessage((byte) 0));
            tipIv.setImageResource(PayUtils2.getResourceId(activity, "drawable",
                    "bluep_logo_" + order.getCPPayType().toLowerCase(Locale.ROOT)));
            if (order.getCPPayType().equals("12call")
                    || order.getCPPayType().equals("truemoney")
                    || order.getCPPayType().equals("indomog")
                    || order.getCPPayType().equals("lytocard")) {
                paySerialNoTip.setVisibility(View.GONE);
                cardOnlyMode = true;
                payEdit.setHint(MessageTable.getMessage((byte) 40));
                paySerialNoEdit.setVisibility(View.GONE);
                payTip.setTextSize(13);
                payTip.setSingleLine(false);
                payTip.setTextColor(Color.BLACK);
                if (order.getCPPayType().equals("indomog")) {
                    payTip.setVisibility(View.VISIBLE);
                    payTip
                            .setText("Note : Kamu dapat membeli voucher MOGPLAY di Alfamart dan 7-11 (Seven Eleven)");
                } else if (order.getCPPayType().equals("lytocard")) {
                    payTip.setVisibility(View.VISIBLE);
                    payTip
                            .setText("Note : Kamu dapat membeli voucher game on melalui warnet dan indomaret terdekat");
                }
            } else if (order.getCPPayType().equals("bluecoins")) {
                paySerialNoTip.setVisibility(View.GONE);
                cardOnlyMode = true;
                payEdit.setHint(MessageTable.getMessage((byte) 40));
                paySerialNoEdit.setVisibility(View.GONE);
                payEdit.addTextChangedListener(new PayEditWatcher(payEdit,
                        activity));
                if (Client.m_BlueWallet.showShopping == 1) {
                    payTip.setVisibility(View.VISIBLE);
                    payTip.setTextColor(Color.BLUE);
                    payTip.setGravity(Gravity.RIGHT);
                    payTip.setText(MessageTable.getMessage((byte) 52));
                    payTip.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (payTip.getText().toString().equals(
                                    MessageTable.getMessage((byte) 52))) {
                                PayUtils2.openShopping(order.getActivity());
                            }
                        }
                    });
                } else {
                    payTip.setVisibility(View.GONE);
                }
            } else if (order.getCPPayType().equals("unipin")) {
                payEdit.setVisibility(View.GONE);
                paySerialNoEdit.setVisibility(View.GONE);
                cardOnlyMode = false;
                rl_CardNo_for_unipin.setVisibility(View.VISIBLE);
                rl_serialNo_for_unipin.setVisibility(View.VISIBLE);
            } else if (order.getCPPayType().equals("dtac")) {
                cardOnlyMode = false;
                paySerialNoEdit.setVisibility(View.VISIBLE);
            } else {
                cardOnlyMode = false;
                payEdit.setHint(MessageTable.getMessage((byte) 40));
                paySerialNoEdit.setHint(MessageTable.getMessage((byte) 41));
                paySerialNoTip.setVisibility(View.VISIBLE);
                paySerialNoEdit.setVisibility(View.VISIBLE);
            }
            // An AlertDialog whose views wanted no input focus when it was built keeps the soft
            // keyboard away. Clearing these flags lets the card and serial fields open the
            // keyboard.
            alert.getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            // Not cancelable, so the back key does nothing. The dialog closes only through its
            // buttons or the home-key receiver.
            alert.setCancelable(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                alert.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            // Validation failures show a tip in the dialog and leave it open. Only a passing input
            // cancels the dialog and queues a billing.
            payButton.setOnClickListener(new DebouncedClickListener() {
                @Override
                public void onNoDoubleClick(View v) {
                    try {
                        String serial = "";
                        String cardNo = "";

                        if (order.getCPPayType().equals("unipin")) {
                            if (et_Seral_first != null && et_Seral_second != null
                                    && et_Seral_third != null && et_Seral_fourth != null) {
                                // The four serial parts are joined with no separator, for example
                                // "1234" + "5678" + "9012" + "34567890" gives a 20-digit card
                                // number.
                                cardNo = et_Seral_first.getText().toString().trim()
                                        + et_Seral_second.getText().toString().trim()
                                        + et_Seral_third.getText().toString().trim()
                                        + et_Seral_fourth.getText().toString().trim();
                            }
                        } else {
                            if (payEdit != null) {
                                // For this pay type the card number is the card field followed by
                                // the serial field. The billing's serial is then left empty
                                // further down so that the serial is not sent twice.
                                if (order.getCPPayType().equals("dtac"))
                                    cardNo = payEdit.getText().toString().trim()
                                            + paySerialNoEdit.getText().toString().trim();
                                else
                                    cardNo = payEdit.getText().toString().trim();
                            }
                        }

                        if (order.getCPPayType().equals("unipin")) {
                            if (et_unipin_first_input != null && et_unipin_last_input != null) {
                                // The serial is built as "IDMB", the first input, "S" and the last
                                // input, for example "1" and "42" give "IDMB1S42".
                                serial = "IDMB" + et_unipin_first_input.getText().toString().trim()
                                        + "S" + et_unipin_last_input.getText().toString().trim();
                            }
                        } else {
                            if (paySerialNoEdit != null) {
                                serial = paySerialNoEdit.getText().toString().trim();
                            }
                        }

                        if (order.getCPPayType().equals("unipin") && (et_unipin_first_input.getText().toString().trim() == null
                                        || et_unipin_first_input.getText().toString().trim().length() < 1
                                        || et_unipin_last_input.getText().toString().trim() == null
                                        || et_unipin_last_input.getText().toString().trim().length() < 1)) {
                            payTip.setText(MessageTable.getMessage((byte) 4));
                            payTip.setTextColor(Color.RED);
                            payTip.setVisibility(View.VISIBLE);
                            // Clears lastClickTime so that the next tap after a failed check is
                            // handled and not dropped as a repeat.
                            lastClickTime = 0;
                            return;
                        }

                        // A card number and a serial are required unless the dialog is in card-only
                        // mode.
                        if (!cardOnlyMode && (serial == null || serial.trim().length() < 1
                                || cardNo == null || cardNo.trim().length() < 1)) {
                            payTip.setGravity(Gravity.LEFT);
                            payTip.setText(MessageTable.getMessage((byte) 4));
                            payTip.setVisibility(View.VISIBLE);
                            if (order.getCPPayType().equals(
                                    "12call"))
                                tipIv
                                        .setImageResource(PayUtils2.getResourceId(
                                                activity, "drawable",
                                                "bluep_icon_one_calltip"));
                            else
                                tipIv
                                        .setImageResource(PayUtils2.getResourceId(
                                                activity, "drawable",
                                                "bluep_icon_true_tip"));
                            lastClickTime = 0;
                            return;
                        }
                        // In card-only mode the card number is the only required field.
                        if (cardOnlyMode
                                && (cardNo == null || cardNo.trim().length() < 1)) {
                            payTip.setGravity(Gravity.LEFT);
                            payTip.setText(MessageTable.getMessage((byte) 4));
                            payTip.setTextColor(Color.RED);

                            payTip.setVisibility(View.VISIBLE);
                            if (order.getCPPayType().equals(
                                    "12call"))
                                tipIv
                                        .setImageResource(PayUtils2.getResourceId(
                                                activity, "drawable",
                                                "bluep_icon_one_calltip"));
                            else if (order.getCPPayType().equals(
                                    "dtac"))
                                tipIv
                                        .setImageResource(PayUtils2.getResourceId(
                                                activity, "drawable",
                                                "bluep_icon_happy_tip"));
                            else if (order.getCPPayType().equals(
                                    "truemoney"))
                                tipIv
                                        .setImageResource(PayUtils2.getResourceId(
                                                activity, "drawable",
                                                "bluep_icon_true_tip"));
                            lastClickTime = 0;
                            return;
                        }

                        PayLogger.info(serial);
                        // Cancelling runs the dismiss listener, so the home-key receiver is
                        // unregistered before the payment goes on.
                        alert.cancel();


                        if (LanreVan.getShowCardLoading()) {
                            PayUtils2.showLoading(order.getActivity(), "", MessageTable
                                    .getMessage((byte) 3));
                        }

                        Billing billing = new Billing(order);
                        billing.setCard(cardNo);
                        // A serial is attached only outside card-only mode, and never for the pay
                        // type whose serial is already joined into the card number.
                        if (cardNo != null && !cardOnlyMode) {
                            if (order.getCPPayType().equals("dtac")) {
                                billing.setSerialNo("");
                            } else
                                billing.setSerialNo(serial);
                        } else {
                            billing.setSerialNo("");
                        }
                        // The same pay type that checkPreState assigns to a cash card order.
                        billing.setPaytype(Config.PAY_CARD);
                        PayLogger.info("confirm to pay");
                        BillingList.add(billing);
                        payProcessing = true;
                        // payProcessing is set just above, so this result 5 proceeds to the next
                        // task.
                        mExecuteCallback.onExecute(Config.SHOW_LOGIC, 0, 0,
                                billing);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Billing billing = new Billing(order);
                        billing.desc = "showCardDialog error";
                        mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT,
                                ErrorCode.SYSTEM_ERROR, 0,
                                billing);
                    }
                }

            });

            // Reports USER_CANCEL before dismissing. The dismiss then unregisters the home-key
            // receiver.
            payNo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT,
                            ErrorCode.USER_CANCEL, 0,
                            new Billing(order));

                    alert.dismiss();
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Billing billing = new Billing(order);
            billing.desc = "showCardDialog error";
            mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.SYSTEM_ERROR, 0,
                    billing);
        }
    }

    /**
     * Saves nothing unless the statUrl already held by this class, not the one passed in, is at
     * least 3 characters long. The write runs on the UI thread, and the stored time is what
     * loadUrls later checks.
     */
    public static void saveUrls(final Activity activity, final String statUrl,
                                final String apiUrl) {
        if (BlueManager.statUrl == null || BlueManager.statUrl.length() < 3) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PreferenceStore.open(activity, "LanreVan");
                PreferenceStore.putInt("version", Config.VERSION);
                PreferenceStore.putString(statUrlKey, statUrl);
                PreferenceStore.putString(apiUrlKey, apiUrl);
                versionTime = ClientHelper.generateSystemTime();
                PreferenceStore.putInt(versionTimeKey, versionTime);
                PreferenceStore.commit();
            }
        });
    }

    /**
     * Missing preferences fall back to the defaults. The cached values are reset when the stored
     * time differs from the current one by more than 500 in either direction, which also catches a
     * stored time in the future. On any exception both urls stay null.
     */
    public static void loadUrls(final Activity activity) {
        try {
            PreferenceStore.open(activity, "LanreVan");

            statUrl = PreferenceStore.getString(statUrlKey, ApiUrls.getStatUrlDefault());
            apiUrl = PreferenceStore.getString(apiUrlKey, Config.getCacheIp());
            versionTime = PreferenceStore.getInt(versionTimeKey, 0);
            int currentTime = ClientHelper.generateSystemTime();
            // cached urls are dropped once they are too old
            if (Math.abs(versionTime - currentTime) > 500) {
                versionTime = 0;
                statUrl = ApiUrls.getStatUrlDefault();
                apiUrl = Config.getCacheIp();
            }
        } catch (Exception e) {
            e.printStackTrace();
            statUrl = null;
            apiUrl = null;
        }
    }

    /**
     * These keys are read and written as stored values, so renaming one orphans any data already
     * saved under it.
     */
    private static final String statUrlKey = "LanreVan_statUrl";
    private static final String apiUrlKey = "LanreVan_apiUrl";
    private static final String versionTimeKey = "LanreVan_verionTime";

    /**
     * Returns the pending order's price without removing the order. An unknown id returns the
     * price passed in.
     */
    public static int getPrice(String transactionId, int orderPrice) {
        if (pendingOrders.containsKey(transactionId)) {
            return pendingOrders.get(transactionId).getPrice();
        }
        return orderPrice;
    }

    /**
     * Removing the pending order means that only the first result for a TID sees the order's
     * price. Any later result uses the billing's own price.
     */
    public static void handleCallback(int resultCode, Billing billing) {
        PayLogger.info("handlerCallback");
        billing.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PayUtils2.dismissLoading();
            }
        });

        final BlueMessage message = new BlueMessage(resultCode, billing
                .getTransactionId(), billing.getPropsName(), billing
                .getPrice() + "", billing.getCPPayType());
        message.setOfflinePaymentCode(billing.getPaymentCode());


        if (billing.getCPPayType().equals("huawei")) {
            message.setPublisher("SMS");
        }

        PaymentOrder order = pendingOrders.remove(billing.getOrderTID());
        if (order != null) {
            // A stored price of 0 falls back to the billing's price, for example an order at 0 and
            // a billing at 5000 gives "5000".
            message.setPrice(((order.getPrice() == 0 ? billing.getPrice()
                    : order.getPrice()))
                    + "");
        } else {
            message.setPrice(billing.getPrice() + "");
        }


        // Only these codes carry the billing's own text. Every other code takes the standard
        // description, and an empty text also falls back to it below.
        if (resultCode == ErrorCode.SYSTEM_ERROR) {
            message.setDesc(billing.desc);
        } else if (resultCode == ErrorCode.ERROR_WITH_DESC) {
            message.setDesc(billing.desc);
        } else if (resultCode == ErrorCode.FAILURE_WITH_DESC){
            message.setDesc(billing.desc);
        } else if (resultCode == ErrorCode.BANK_CHECK_REQUIRED) {
            billing.desc = MessageTable.getMessage((byte) 23)
                    + " " + "http://www.payhelp.example/bank/";
            message.setDesc(billing.desc);
            // The offline tips dialog is shown only when the billing asked for UI, but the
            // description is set either way.
            if (billing.getShowUI()) {
                showOfflineTipsDialog(billing.getActivity());
            }
        } else {
            message.setDesc(ErrorCode.getDescription(resultCode));
        }

        if (TextUtils.isEmpty(message.getDesc())) {
            message.setDesc(ErrorCode.getDescription(resultCode));
        }

        // The report name is "ER", the code, "|" and the text, for example code 400 with text "x"
        // gives "ER400|x". The billing's own text wins over the message text when both are
        // present.
        if (Client.m_uploadErrorCode != null && Client.m_uploadErrorCode.contains(resultCode)) {
            String payName = "ER" + message.getCode() + "|"
                    + (TextUtils.isEmpty(billing.desc) ? message.getDesc()
                    : billing.desc);
            String imsiInfo = Client.m_iIMSI;
            String simInfo;

            // The two SIM strings differ only in their first word.
            if (!PayUtils2.isSingleSim()) {
                simInfo = "double sim|imsi1:" + Client.m_iIMSI1 + "|imsi2:"
                        + Client.m_iIMSI2 + "|send_imsi:" + Client.m_iIMSI;
            } else {
                simInfo = "single sim|imsi1:" + Client.m_iIMSI1 + "|imsi2:"
                        + Client.m_iIMSI2 + "|send_imsi:" + Client.m_iIMSI;
            }
            PayUtils2.uploadReport(billing.getActivity(),
                    billing.getTransactionId(), payName,
                    simInfo + "|" + Client.telcoName + "|"
                            + message.getPublisher(),
                    13);
        }

        Log.i("LanreVan", billing.getOperator() + " result:" + "code"
                + resultCode + ", msg:" + billing.desc + " price :"
                + billing.getPrice());
        // notifyFinished throws on a null activity, although this method has already used the
        // activity above.
        notifyFinished(billing.getActivity(), message, billing.getShowUI());
    }

    private static void showPayResultDialog(final Activity activity,
                                            BlueMessage message) {

        final AlertDialog dialog = new AlertDialog.Builder(activity).create();
        dialog.show();
        Display display = activity.getWindowManager().getDefaultDisplay();
        // The dialog is shown first, so that its window exists before its width is set. On a
        // display 1080 pixels wide the dialog is 864 pixels in portrait and 648 in landscape.
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        if (LanreVan.getLandscape()) {
            params.width = (int) (display.getWidth() * 0.6);
        } else {
            params.width = (int) (display.getWidth() * 0.8);
        }
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(params);

        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View view = layoutInflater.inflate(PayUtils2.getResourceId(activity, "layout", "bluep_pay_result"), null);
        ImageView iv_pay_result = (ImageView) view.findViewById(PayUtils2.getResourceId(activity, "id", "iv_pay_result"));
        TextView tv_title = (TextView) view.findViewById(PayUtils2.getResourceId(activity, "id", "tv_title"));
        TextView textView1 = (TextView) view.findViewById(PayUtils2.getResourceId(activity, "id", "textView1"));
        TextView textView2 = (TextView) view.findViewById(PayUtils2.getResourceId(activity, "id", "textView2"));
        TextView tv_payment_price = (TextView) view.findViewById(PayUtils2.getResourceId(activity, "id", "tv_payment_price"));
        TextView tv_payment_channel = (TextView) view.findViewById(PayUtils2.getResourceId(activity, "id", "tv_payment_channel"));
        TextView tv_payment_desc = (TextView) view.findViewById(PayUtils2.getResourceId(activity, "id", "tv_payment_desc"));

        Button btn_ok = (Button) view.findViewById(PayUtils2.getResourceId(activity,
                "id", "btn_ok"));

        String title = "";
        if (message.getCode() == ErrorCode.CODE_SUCCESS) {
            title = MessageTable.getMessage((byte) 30);
            iv_pay_result.setImageResource(PayUtils2.getResourceId(activity, "drawable", "bluep_icon_success"));
            tv_title.setTextColor(Color.parseColor("#57DE40"));
        } else if (message.getCode() == ErrorCode.CODE_PENDING) {
            title = MessageTable.getMessage((byte) 31);
            iv_pay_result.setImageResource(PayUtils2.getResourceId(activity, "drawable", "bluep_icon_success"));
            tv_title.setTextColor(Color.parseColor("#57DE40"));
        } else if (message.getCode() == ErrorCode.USER_CANCEL) {
            title = MessageTable.getMessage((byte) 10);
            iv_pay_result.setImageResource(PayUtils2.getResourceId(activity, "drawable", "bluep_icon_fail"));
            tv_title.setTextColor(Color.parseColor("#FF7E7E"));
        } else {
            title = MessageTable.getMessage((byte) 32);
            iv_pay_result.setImageResource(PayUtils2.getResourceId(activity, "drawable", "bluep_icon_fail"));
            tv_title.setTextColor(Color.parseColor("#FF7E7E"));
        }
        tv_title.setText(title);

        textView1.setText(MessageTable.getMessage((byte) 54));
        textView2.setText(MessageTable.getMessage((byte) 55));

        // country of the payment channel decides the currency shown
        int countryCode = 86;
        String publisher = message.getPublisher();
        if ("12call".equals(publisher) || "truemoney".equals(publisher)
                || "dtac".equals(publisher) || "bluecoins".equals(publisher)
                || "line".equals(publisher) || "bankcharge".equals(publisher)) {
            countryCode = 66;
        } else if ("indomog".equals(publisher) || "lytocard".equals(publisher)
                || "atm".equals(publisher) || "atm_permata".equals(publisher) || "atm_mandiri".equals(publisher)
                || "otc".equals(publisher) || "idbank".equals(publisher)) {
            countryCode = 62;
        } else if ("mobifone".equals(publisher) || "vinaphone".equals(publisher)
                || "viettel".equals(publisher) || "vtc".equals(publisher) || "vnbank".equals(publisher)) {
            countryCode = 84;
        }

        String price = message.getPrice();
        // A Client.CONTRY_CODE of 66 or 86 forces the THB branch whatever the publisher's group.
        // Only the THB branches divide by 100 with integer division, for example "15050" gives
        // "150THB". A price that is not a number throws NumberFormatException, while an empty
        // price counts as 0.
        if (countryCode == 66 || Client.CONTRY_CODE == 66
                || Client.CONTRY_CODE == 86) {
            price = Integer.parseInt(TextUtils.isEmpty(message.getPrice()) ? "0" : message.getPrice()) / 100 + "THB";
        } else if (countryCode == 62 || Client.CONTRY_CODE == 62) {
            // IDR and VND prices are shown as given, with only the suffix appended.
            price = price + "IDR";
        } else if (countryCode == 84 || Client.CONTRY_CODE == 84) {
            price = price + "VND";
        } else {
            price = Integer.parseInt(TextUtils.isEmpty(message.getPrice()) ? "0" : message.getPrice()) / 100 + "THB";
        }
        tv_payment_price.setText(price);

        // Underscores are shown as spaces, for example "a_b" becomes "a b".
        tv_payment_channel.setText(publisher.contains("_") ? publisher.replace("_", " ") : publisher);
        tv_payment_desc.setText(message.getDesc());

        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            dialog.getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        btn_ok.setText(MessageTable.getMessage((byte) 0));
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Posted to the UI thread because handleCallback can run on another thread. The code and
     * expiry rows of the shared layout are hidden, and its labels are reused for the error text
     * and the help address.
     */
    private static void showOfflineTipsDialog(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog dialog = new AlertDialog.Builder(activity).create();
                dialog.show();


                LayoutInflater layoutInflater = LayoutInflater.from(activity);
                View view = layoutInflater.inflate(PayUtils2.getResourceId(activity, "layout", "bluep_tips_offline"), null);

                LinearLayout ll_payment_code = (LinearLayout) view.findViewById(PayUtils2.getResourceId(activity, "id", "linear3"));
                LinearLayout ll_offline_expirytimestamp = (LinearLayout) view.findViewById(PayUtils2.getResourceId(activity, "id", "linear4"));
                ll_payment_code.setVisibility(View.GONE);
                ll_offline_expirytimestamp.setVisibility(View.GONE);

                TextView textView1 = (TextView) view.findViewById(PayUtils2.getResourceId(activity, "id", "textView1"));
                TextView textView2 = (TextView) view.findViewById(PayUtils2.getResourceId(activity, "id", "textView2"));
                TextView tv_offline_fee = (TextView) view.findViewById(PayUtils2.getResourceId(activity, "id", "tv_offline_fee"));
                TextView tv_offline_paymentcode = (TextView) view.findViewById(PayUtils2.getResourceId(activity, "id", "tv_offline_paymentcode"));

                Button btn_offline_goto_tips = (Button) view.findViewById(PayUtils2
                        .getResourceId(activity, "id", "btn_offline_goto_tips"));
                Button btn_offline_concel = (Button) view.findViewById(PayUtils2.getResourceId(activity,
                        "id", "btn_offline_concel"));

                textView2.setText("Error:");
                textView1.setText("Url:");
                tv_offline_paymentcode.setText(MessageTable.getMessage((byte) 23));
                tv_offline_fee.setText("http://www.payhelp.example/bank/");
                dialog.setContentView(view);


                btn_offline_goto_tips.setText(MessageTable
                        .getMessage((byte) 24));
                btn_offline_goto_tips
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                Intent it = new Intent();
                                it.setAction("android.intent.action.VIEW");
                                it.setData(Uri.parse("http://www.payhelp.example/bank/"));
                                activity.startActivity(it);
                                dialog.dismiss();
                            }
                        });
                btn_offline_concel.setText(MessageTable.getMessage((byte) 1));
                btn_offline_concel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

            }
        });
    }

    public static PayExecuteCallback mExecuteCallback = new PayExecuteCallback();

    /**
     * Dispatches on "what": 0 runs the pre-check, 5 goes on to the next task, 14 reports
     * "operator" as the result code, 2 starts the result check and 3 reports at once. Any
     * exception, including a failed cast of a plain PaymentOrder to Billing, clears payProcessing
     * and reports SYSTEM_ERROR for a new Billing built from the order.
     */
    public static class PayExecuteCallback implements
            com.lanrevan.interfaceClass.ExecuteCallback {

        @Override
        public void onExecute(int what, int operator, final int wifiEnabled,
                              final PaymentOrder order) {
            try {
                final Billing billing = (Billing) order;
                switch (what) {
                    case Config.SHOW_LOGIC:
                        PayLogger.info("onExecuted:SHOW_LOGIC");
                        if (BlueManager.isPayProcessing()) {
                            PayTaskRunner.runNext(mExecuteCallback);
                        }
                        break;
                    case Config.SHOW_SEND_CHECK_SAFE:
                        PayLogger.info("onExecuted:SHOW_SEND_CHECK_SAFE");
                        checkPreState(operator, wifiEnabled, billing);
                        break;

                    case Config.SHOW_FINAL_RESULT:
                        handleCallback(operator, billing);
                        break;
                    case Config.SHOW_SMS_SEND_FINISH:
                        if (BlueManager.isPayProcessing()) {
                            PayLogger.info("onExecuted:SHOW_SMS_SEND_FINISH");
                            payProcessing = false;
                            if (order.getShowUI()) {
                                PayUtils2.showLoading(order.getActivity(), "", MessageTable.formatMessage(
                                        (byte) 5,
                                        new Object[]{4}));
                            }
                            PayUtils2.startResultCheck(billing, billing.getTransactionId(),
                                    billing.getCheckNum());
                        }
                        break;
                    case Config.SHOW_SMS_SEND_SUCCESS:
                        if (BlueManager.isPayProcessing()) {
                            PayLogger.info("onExecuted:SHOW_SMS_SEND_SUCCESS");
                            payProcessing = false;
                            handleCallback(operator, billing);
                        }
                        break;
                }
            } catch (Exception e) {
                payProcessing = false;
                e.printStackTrace();
                final Billing billing = new Billing(order);
                handleCallback(ErrorCode.SYSTEM_ERROR, billing);
            }
        }
    }

    /**
     * Moves focus to the next view once a field reaches its length: 4 for the first three serial
     * fields, 8 for the fourth, 1 for the first short input and 15 for the last. The flag is
     * reset after every change, so each field hands the focus on only on the change that reaches
     * its length.
     */
    static class SerialInputWatcher implements TextWatcher {
        EditText editText;
        TextView focusTextView;
        boolean needToFocus = false;
        Context context;

        public SerialInputWatcher(EditText editText, TextView focusTextView, Context context) {
            this.editText = editText;
            this.focusTextView = focusTextView;
            this.context = context;
        }

        @Override
        public void afterTextChanged(Editable arg0) {

        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

        }

        @Override
        public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            if (editText == null)
                return;
            // The ids are looked up by name on every change, so these names must match the layout.
            if (editText.getId() == PayUtils2.getResourceId(context, "id", "et_Seral_first")) {
                if (s.length() == 4) {
                    if (editText != null) {
                        needToFocus = true;
                    }
                }
            } else if (editText.getId() == PayUtils2.getResourceId(context, "id", "et_Seral_second")) {
                if (s.length() == 4) {
                    if (editText != null) {
                        needToFocus = true;
                    }
                }
            } else if (editText.getId() == PayUtils2.getResourceId(context, "id", "et_Seral_third")) {
                if (s.length() == 4) {
                    if (editText != null) {
                        needToFocus = true;
                    }
                }
            } else if (editText.getId() == PayUtils2.getResourceId(context, "id", "et_Seral_fourth")) {
                if (s.length() == 8) {
                    if (editText != null) {
                        needToFocus = true;
                    }
                }
            } else if (editText.getId() == PayUtils2.getResourceId(context, "id", "et_unipin_first_input")) {
                if (s.length() == 1) {
                    if (editText != null) {
                        needToFocus = true;
                    }
                }
            } else if (editText.getId() == PayUtils2.getResourceId(context, "id", "et_unipin_last_input")) {
                if (s.length() == 15) {
                    if (editText != null) {
                        needToFocus = true;
                    }
                }
            }
            if (needToFocus) {
                editText.clearFocus();//让edittext失去焦点
                focusTextView.requestFocus();//Focus到指定的view
            }
            needToFocus = false;
        }
    }

    /**
     * Text longer than 30 characters, such as a pasted message, is replaced by the first run of
     * wallet digits found in it. setText calls onTextChanged again, and the replacement stops
     * there as long as coinsNoLength is 30 or less.
     */
    static class PayEditWatcher implements TextWatcher {
        EditText editText;
        Context context;

        public PayEditWatcher(EditText editText, Context context) {
            this.editText = editText;
            this.context = context;
        }

        @Override
        public void afterTextChanged(Editable edit) {

        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                      int arg3) {

        }

        @Override
        public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {
            if (editText == null)
                return;
            if (editText.getId() == PayUtils2.getResourceId(context, "id", "payEdit")) {
                if (s.length() > 30) {
                    if (editText != null) {
                        editText.setText(extractBlueCoinsNo(s.toString()));
                    }
                }
            }
        }
    }

    /**
     * Returns the first coinsNoLength digits in a row, which can be the start of a longer run of
     * digits. For example, with a length of 10, "code 123456789012" gives "1234567890". With no
     * match it returns "", which clears the field.
     */
    private static String extractBlueCoinsNo(String message) {

        Pattern pattern = Pattern
                .compile("\\d{" + Client.m_BlueWallet.coinsNoLength + "}");
        Matcher m = pattern.matcher(message);
        if (m.find()) {
            return m.group();
        }
        PayLogger.error("message did not contains the bluecoins no");
        return "";
    }

    /**
     * Reports USER_CANCEL for the order, as the dialog's close icon does, and dismisses the loading
     * view and the dialog when the system closes dialogs for the home key or the recent-apps key.
     * Other reasons are ignored.
     */
    static class HomeKeyReceiver extends BroadcastReceiver {
        private AlertDialog dialog;
        private Context context;
        private PaymentOrder order;

        public HomeKeyReceiver(Context context, AlertDialog dialog, PaymentOrder order) {
            this.context = context;
            this.dialog = dialog;
            this.order = order;
        }

        /**
         * A failed registration is ignored, so the dialog still works without the home-key
         * handling.
         */
        public void register() {
            try {
                final IntentFilter theFilter = new IntentFilter();
                theFilter
                        .addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
                this.context.registerReceiver(this, theFilter);
            } catch (Exception e) {

            }
        }

        /**
         * Unregistering twice, or unregistering a receiver that never registered, only throws
         * inside the try block and is ignored.
         */
        public void unregister() {
            try {
                this.context.unregisterReceiver(this);
            } catch (Exception e) {

            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
                // The "reason" extra is set by the system on this broadcast and tells the home key
                // apart from the recent-apps key.
                String reason = intent.getStringExtra("reason");
                if ("homekey".equals(reason)) {
                    Log.i("LanreVan", "home key");
                    mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.USER_CANCEL, 0, new Billing(order));
                    PayUtils2.dismissLoading();
                    dialog.dismiss();
                } else if ("recentapps".equals(reason)) {
                    mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.USER_CANCEL, 0, new Billing(order));
                    PayUtils2.dismissLoading();
                    dialog.dismiss();

                    Log.i("LanreVan", "home key long press");
                }
            }
        }
    }
}
