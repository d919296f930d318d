/*
 * Runs a carrier-billing checkout dialog. placeOrder stores the Billing and its Activity, settles
 * the shared static Client.telcoName, and then builds the dialog on the UI thread with one radio
 * button and one input panel for each carrier. The chosen carrier is kept in both Client.telcoName
 * and telcoType, and it decides what confirm does. For telcoType 1 it requests an order and shows
 * SMS keyword instructions. For 2 to 5 it posts the phone number to the SMS init endpoint. For 6
 * it requests and verifies a one-time code and then charges the number. Network calls run on new
 * threads, their UI changes are posted back with runOnUiThread, and results are reported with
 * Config.SHOW_FINAL_RESULT through callback or BlueManager.mExecuteCallback.
 */
package com.lanrevan.core.pay;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lanrevan.sms.SmsCodeReader;
import com.lanrevan.sms.SmsReceiver;
import com.lanrevan.base.exception.PayException;
import com.lanrevan.base.http.HttpRequester;
import com.lanrevan.base.log.PayLogger;
import com.lanrevan.base.util.Encryptor;
import com.lanrevan.base.util.OtpService;
import com.lanrevan.base.util.ParamBuilder;
import com.lanrevan.base.util.PayUtils2;
import com.lanrevan.base.util.SendCodeTimer;
import com.lanrevan.base.util.SmsSender;
import com.lanrevan.data.ApiUrls;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.ErrorCode;
import com.lanrevan.data.MessageTable;
import com.lanrevan.interfaceClass.ClientExecutor;
import com.lanrevan.interfaceClass.DebouncedClickListener;
import com.lanrevan.interfaceClass.ExecuteCallback;
import com.lanrevan.interfaceClass.PayResponse;
import com.lanrevan.pay.Client;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Each instance drives one dialog. The fields below hold its widgets, its selection flags and the
 * pending SMS text, and all of them are shared by the listeners built in showPaymentDialog.
 * placeOrder resets none of these flags, so a second order on the same instance starts with the
 * flags the previous dialog left behind.
 */
public class TelcoPaymentDialog extends ClientExecutor {

    /**
     * Receives the final status from the cancel, help, auto-send, order, code and charge paths.
     * doLogic sends its results for carriers other than telcoType 6 through
     * BlueManager.mExecuteCallback instead.
     */
    ExecuteCallback callback;

    /**
     * Set only in submitMsisdn, when automatic SMS reading applies. The error branches in
     * submitMsisdn and doLogic unregister it, and the field still points at the last receiver
     * afterwards.
     */
    SmsReceiver smsReceiver;

    /**
     * Mirrors autoCheckBox for telcoType 3 to 5. It adds the auto-read sentence to tipsText and
     * gates SmsReceiver registration in submitMsisdn and the result handling in doLogic.
     * refreshTelcoViews forces it false whenever it hides the checkbox.
     */
    private boolean autoReadSms = false;

    private Activity activity;

    /**
     * Set by placeOrder before the dialog is built. Every listener, request method and
     * refreshTelcoViews reads it, so placeOrder has to run before showPaymentDialog.
     */
    private Billing billing;

    /**
     * Created on the UI thread in showPaymentDialog. The cancel icon, the send buttons, confirm
     * for telcoType 3 to 5, a successful code check and the error handlers dismiss it.
     */
    AlertDialog dialog;

    public TelcoPaymentDialog(ExecuteCallback callback) {
        this.callback = callback;
    }

    /**
     * 初始化SDK
     */
    @Override
    public void InitSDK(Billing billing) {

    }

    /**
     * execution of MobileActive
     */
    @Override
    public void onMobileActive(Billing billing) throws PayException {
        // Mobile and Wi-Fi activation take exactly the same path. Nothing here depends on the
        // network type.
        placeOrder(billing);
    }

    /**
     * execution of Wifi Active
     */
    @Override
    public void onWifiActive(Billing billing) throws PayException {
        placeOrder(billing);
    }

    /**
     * Stores billing and its Activity, then keeps Client.telcoName only if it is one of the five
     * carriers that have a panel. Any other name is replaced by Client.telcoName1, the first SIM's
     * carrier, which may itself not be one of the five. The dialog is then built asynchronously,
     * so this returns before the user sees anything.
     */
    private void placeOrder(Billing billing) throws PayException {
        PayLogger.info("request the createTransaction");
        this.billing = billing;
        activity = billing.getActivity();

        if (!(Client.telcoName.equals("telkomsel") ||
              Client.telcoName.equals("xl") ||
              Client.telcoName.equals("indosat") ||
              Client.telcoName.equals("hutchison") ||
              Client.telcoName.equals(Config.TELCO_NAME_SMARTFREN))) {
            Client.telcoName = Client.telcoName1;
        }

        showPaymentDialog();
    }

    /**
     * Each support section starts expanded. Tapping its label flips the flag, swaps the icon and
     * shows or hides the support number.
     */
    boolean supportLabelExpanded = true;
    boolean telkomselSupportExpanded = true;
    boolean smartfrenSupportExpanded = true;
    /**
     * telkomselSelected and smartfrenSelected record whether that panel has already been filled.
     * When the radio listener switches back to a filled panel, it keeps what the user typed
     * instead of reloading the saved phone.
     */
    boolean telkomselSelected = false;
    boolean smartfrenSelected = false;
    /**
     * Becomes true only after a successful code request in sendOptCode. From then on, confirm for
     * telcoType 6 verifies the entered code instead of requesting a new one. Nothing in this class
     * sets it back to false.
     */
    boolean optRequested = false;
    /**
     * Mirrors smartfrenAutoCheckBox. When it is true, a successful code request starts an
     * SmsCodeReader on the code field.
     */
    boolean smartfrenAutoRead = false;
    /**
     * Starts true, and refreshTelcoViews only ever clears it, whenever automatic sending is
     * unavailable. showSmsInstructions uses it to choose the third argument of its text. Once
     * cleared, it stays false for this instance even after switching to a carrier that would allow
     * sending.
     */
    boolean sendButtonsEnabled = true;

    RadioGroup telcoGroup;
    ImageView telcoLogo;
    Button confirmButton;
    RelativeLayout confirmLayout;

    LinearLayout telkomselView;
    LinearLayout othersView;
    LinearLayout smartfrenView;

    EditText phoneInput;
    CheckBox autoCheckBox;
    TextView tipsText;
    LinearLayout supportLabelLayout;
    ImageView moreIcon;
    TextView supportLabel;
    TextView supportNumber;

    View telkomselStep1;
    View telkomselStep2;
    LinearLayout telkomselPhoneLayout;
    EditText telkomselPhoneInput;
    TextView telkomselTips;
    LinearLayout telkomselPhoneSupport;
    LinearLayout telkomselSupportLayout;
    TextView telkomselSupportLabel;
    ImageView telkomselMoreIcon;
    TextView telkomselSupportNumber;
    TextView telkomselKeyword;
    LinearLayout sendButtons;
    Button helpEditButton;
    Button autoSendButton;
    View dividerView;

    EditText smartfrenPhoneInput;
    EditText smartfrenOptInput;
    CheckBox smartfrenAutoCheckBox;
    ProgressBar sendCodeProgress;
    LinearLayout smartfrenOptLayout;
    Button getOptButton;
    TextView smartfrenTips;
    LinearLayout smartfrenSupportLayout;
    TextView smartfrenSupportLabel;
    ImageView smartfrenMoreIcon;
    TextView smartfrenSupportNumber;

    // -1: none, 1: telkomsel (mode 0), 2: telkomsel (mode 1),
    // 3: xl, 4: indosat, 5: hutchison, 6: smartfren
    int telcoType = -1;

    /**
     * The SMS text the user is asked to send. handleOrderJson, fallbackToSms or
     * handleTelkomselKeyword sets it before showSmsInstructions runs, and the help and auto-send
     * buttons read it. It stays null until one of those three runs.
     */
    String smsBody;
    /**
     * A new timer is created for each successful code request. smsCodeReader keeps the last reader
     * that was started, and it is passed to the timer even when auto-read is off, so the timer may
     * get null or a reader from an earlier request.
     */
    SendCodeTimer sendCodeTimer;
    SmsCodeReader smsCodeReader;
    /**
     * Kept in a field so that request threads and callbacks can zero its lastClickTime once their
     * work finishes. That resets the click timing for the next confirm tap.
     */
    DebouncedClickListener confirmClickListener;

    /**
     * Posts all its work to the UI thread, so it returns before any view exists. The listeners
     * installed here read and write the fields above on the UI thread, and the request threads
     * they start call back into this instance later.
     */
    private void showPaymentDialog() throws PayException {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new AlertDialog.Builder(activity).create();
                // The dialog is shown before setContentView is called. AlertDialog installs its
                // own content when it is first shown, and that would replace a view set earlier.
                dialog.show();

                // Layout and view ids are looked up by name at run time through
                // PayUtils2.getResourceId. Every name used below must therefore exist in the host
                // app's resources.
                final View view = LayoutInflater.from(activity).inflate(PayUtils2.getResourceId(activity, "layout", "bluep_indonesia_sms_portrait"), null);
                view.findViewById(PayUtils2.getResourceId(activity, "id", "iv_telco_logo")).setVisibility(View.GONE);
                ImageView cancelIcon = (ImageView) view.findViewById(PayUtils2.getResourceId(activity, "id", "btn_cancel"));
                telcoGroup = (RadioGroup)view.findViewById(PayUtils2.getResourceId(activity, "id", "rg_telco"));
                // These ids are captured by the radio listener below, which maps a checked id back
                // to a carrier, a telcoType and a panel.
                final int telkomselRadioId = PayUtils2.getResourceId(activity, "id", "rb_telkomsel");
                int xlRadioId = PayUtils2.getResourceId(activity, "id", "rb_xl");
                int indosatRadioId = PayUtils2.getResourceId(activity, "id", "rb_indosat");
                int h3RadioId = PayUtils2.getResourceId(activity, "id", "rb_h3");
                int smartfrenRadioId = PayUtils2.getResourceId(activity, "id", "rb_smartfren");

                // hide the telkomsel option when no SIM is telkomsel
                if (!Client.telcoName1.equals("telkomsel") && !Client.telcoName2.equals("telkomsel")) {
                    view.findViewById(PayUtils2.getResourceId(activity, "id", "rb_telkomsel")).setVisibility(View.GONE);
                }

                telcoLogo = (ImageView)view.findViewById(PayUtils2.getResourceId(activity, "id", "iv_telco_logo"));
                confirmButton = (Button)view.findViewById(PayUtils2.getResourceId(activity, "id", "btn_lanrevan_opt_confirm"));
                confirmLayout = (RelativeLayout)view.findViewById(PayUtils2.getResourceId(activity, "id", "rl_confirm"));

                telkomselView = (LinearLayout)view.findViewById(PayUtils2.getResourceId(activity, "id", "view_telkomsel"));
                othersView = (LinearLayout)view.findViewById(PayUtils2.getResourceId(activity, "id", "view_others"));
                smartfrenView = (LinearLayout)view.findViewById(PayUtils2.getResourceId(activity, "id", "view_smartfren"));

                phoneInput = (EditText)view.findViewById(PayUtils2.getResourceId(activity, "id", "et_bluep_phone"));
                autoCheckBox = (CheckBox)view.findViewById(PayUtils2.getResourceId(activity, "id", "cb_auto"));
                tipsText = (TextView)view.findViewById(PayUtils2.getResourceId(activity, "id", "tv_tips"));

                supportLabelLayout = (LinearLayout)view.findViewById(PayUtils2.getResourceId(activity, "id", "ll_support_label"));
                supportLabel = (TextView)view.findViewById(PayUtils2.getResourceId(activity, "id", "tv_support_label"));
                moreIcon = (ImageView)view.findViewById(PayUtils2.getResourceId(activity, "id", "iv_more"));
                supportNumber = (TextView)view.findViewById(PayUtils2.getResourceId(activity, "id", "tv_support_number"));

                telkomselStep1 = view.findViewById(PayUtils2.getResourceId(activity, "id", "telkomsel_step1"));
                telkomselStep2 = view.findViewById(PayUtils2.getResourceId(activity, "id", "telkomsel_step2"));

                telkomselPhoneLayout = (LinearLayout)view.findViewById(PayUtils2.getResourceId(activity, "id", "ll_telkomsel_input_phone"));
                telkomselPhoneInput = (EditText)view.findViewById(PayUtils2.getResourceId(activity, "id", "et_telkomsel_phone"));
                telkomselTips = (TextView)view.findViewById(PayUtils2.getResourceId(activity, "id", "tv_telkomsel_tips"));
                telkomselPhoneSupport = (LinearLayout)view.findViewById(PayUtils2.getResourceId(activity, "id", "ll_telkomsel_phone_support"));
                telkomselSupportLayout = (LinearLayout)view.findViewById(PayUtils2.getResourceId(activity, "id", "ll_telkomsel_support_label"));
                telkomselSupportLabel = (TextView)view.findViewById(PayUtils2.getResourceId(activity, "id", "tv_telkomsel_support_label"));
                telkomselMoreIcon = (ImageView)view.findViewById(PayUtils2.getResourceId(activity, "id", "iv_telkomsel_more"));
                telkomselSupportNumber = (TextView)view.findViewById(PayUtils2.getResourceId(activity, "id", "tv_telkomsel_support_number"));
                telkomselKeyword = (TextView)view.findViewById(PayUtils2.getResourceId(activity, "id", "tv_telkomsel_keyword"));
                sendButtons = (LinearLayout)view.findViewById(PayUtils2.getResourceId(activity, "id", "ll_send_buttons"));
                helpEditButton = (Button)view.findViewById(PayUtils2.getResourceId(activity, "id", "btn_help_edit"));
                autoSendButton = (Button)view.findViewById(PayUtils2.getResourceId(activity, "id", "btn_auto_send"));
                dividerView = view.findViewById(PayUtils2.getResourceId(activity, "id", "view_divider"));

                smartfrenPhoneInput = (EditText)view.findViewById(PayUtils2.getResourceId(activity, "id", "et_smartfren_phone"));
                smartfrenOptInput = (EditText)view.findViewById(PayUtils2.getResourceId(activity, "id", "et_smartfren_opt"));
                smartfrenAutoCheckBox = (CheckBox)view.findViewById(PayUtils2.getResourceId(activity, "id", "cb_smartfren_auto"));
                sendCodeProgress = (ProgressBar)view.findViewById(PayUtils2.getResourceId(activity, "id", "pb_send_code"));
                smartfrenOptLayout = (LinearLayout)view.findViewById(PayUtils2.getResourceId(activity, "id", "ll_smartfren_opt"));
                getOptButton = (Button)view.findViewById(PayUtils2.getResourceId(activity, "id", "btn_smartfren_get_opt"));
                smartfrenTips = (TextView)view.findViewById(PayUtils2.getResourceId(activity, "id", "tv_smartfren_tips"));
                smartfrenSupportLayout = (LinearLayout)view.findViewById(PayUtils2.getResourceId(activity, "id", "ll_smartfren_support_label"));
                smartfrenSupportLabel = (TextView)view.findViewById(PayUtils2.getResourceId(activity, "id", "tv_smartfren_support_label"));
                smartfrenMoreIcon = (ImageView)view.findViewById(PayUtils2.getResourceId(activity, "id", "iv_smartfren_more"));
                smartfrenSupportNumber = (TextView)view.findViewById(PayUtils2.getResourceId(activity, "id", "tv_smartfren_support_number"));

                // Fixed labels come from MessageTable by numeric key. Key 59 labels all three
                // support sections.
                confirmButton.setText(MessageTable.getMessage((byte) 69));
                autoCheckBox.setText(MessageTable.getMessage((byte) 60));
                smartfrenAutoCheckBox.setText(MessageTable.getMessage((byte) 58));
                autoSendButton.setText(MessageTable.getMessage((byte) 56));
                helpEditButton.setText(MessageTable.getMessage((byte) 57));

                supportLabel.setText(MessageTable.getMessage((byte) 59));
                telkomselSupportLabel.setText(MessageTable.getMessage((byte) 59));
                smartfrenSupportLabel.setText(MessageTable.getMessage((byte) 59));

                // Runs before the initial branch so that the SIM selection and the visibility of
                // the auto-send and auto-read controls already match the starting carrier. It
                // reads billing, which placeOrder has set.
                refreshTelcoViews();

                // At most one branch applies, and two branches cover the same carrier, split by
                // Client.m_DcbInfo.telkomselMode. Mode 0 shows no phone field, and confirm then
                // requests an order; mode 1 asks for a number. If that carrier has a mode other
                // than 0 or 1, or telcoName matches none of the five names, telcoType stays -1 and
                // confirm does nothing.
                if (Client.telcoName.equals("telkomsel") && Client.m_DcbInfo.telkomselMode == 0) {
                    telcoType = 1;
                    telkomselSelected = true;
                    smartfrenSelected = false;

                    telkomselView.setVisibility(View.VISIBLE);
                    othersView.setVisibility(View.GONE);
                    smartfrenView.setVisibility(View.GONE);

                    // The check listener is attached further down, so these initial check calls do
                    // not run it. Each branch therefore sets its panel, logo and texts itself.
                    telcoGroup.check(telkomselRadioId);
                    telcoLogo.setImageResource(PayUtils2.getResourceId(activity, "drawable", "bluep_logo_telkomsel"));
                    telkomselPhoneLayout.setVisibility(View.GONE);
                    telkomselTips.setText(MessageTable.getMessage((byte) 62));
                    telkomselPhoneSupport.setVisibility(View.GONE);
                } else if (Client.telcoName.equals("telkomsel") && Client.m_DcbInfo.telkomselMode == 1){
                    telcoType = 2;
                    telkomselSelected = true;
                    smartfrenSelected = false;

                    telkomselView.setVisibility(View.VISIBLE);
                    othersView.setVisibility(View.GONE);
                    smartfrenView.setVisibility(View.GONE);

                    telcoGroup.check(telkomselRadioId);
                    telcoLogo.setImageResource(PayUtils2.getResourceId(activity, "drawable", "bluep_logo_telkomsel"));
                    telkomselPhoneLayout.setVisibility(View.VISIBLE);
                    // A number that phoneWatcher saved during an earlier visit prefills the field.
                    // When nothing is saved, the hint shows an example prefix instead.
                    if (!TextUtils.isEmpty(PayUtils2.getSavedPhone(activity))) {
                        telkomselPhoneInput.setText(PayUtils2.getSavedPhone(activity));
                    } else {
                        telkomselPhoneInput.setHint("(contoh:0811xxx)masukkan nomor hp anda");
                    }
                    telkomselTips.setText(MessageTable.getMessage((byte) 63));
                    telkomselPhoneSupport.setVisibility(View.VISIBLE);
                    telkomselSupportNumber.setText(PayUtils2.getSupportNumber(1));
                } else if (Client.telcoName.equals("xl")){
                    telcoType = 3;
                    telkomselSelected = false;
                    smartfrenSelected = false;

                    telkomselView.setVisibility(View.GONE);
                    othersView.setVisibility(View.VISIBLE);
                    smartfrenView.setVisibility(View.GONE);

                    telcoGroup.check(xlRadioId);
                    telcoLogo.setImageResource(PayUtils2.getResourceId(activity, "drawable", "bluep_logo_xl"));

                    if (!TextUtils.isEmpty(PayUtils2.getSavedPhone(activity))) {
                        phoneInput.setText(PayUtils2.getSavedPhone(activity));
                    } else {
                        phoneInput.setHint("(contoh:0818xxx)masukkan nomor hp anda");
                    }
                    // All three arguments to message 65 matter. The first is the carrier tip from
                    // Client.m_DcbInfo. The second is empty for telcoType 3 and message 66 for
                    // telcoType 4 and 5. The third adds message 67 only while autoReadSms is true.
                    tipsText.setText(MessageTable.formatMessage((byte) 65, new Object[]{Client.m_DcbInfo.getTelcoTip(Client.telcoName), "", autoReadSms ? MessageTable.getMessage((byte) 67) : ""}));
                    supportNumber.setText(PayUtils2.getSupportNumber(2));
                } else if (Client.telcoName.equals("indosat")){
                    telcoType = 4;
                    telkomselSelected = false;
                    smartfrenSelected = false;

                    telkomselView.setVisibility(View.GONE);
                    othersView.setVisibility(View.VISIBLE);
                    smartfrenView.setVisibility(View.GONE);

                    telcoGroup.check(indosatRadioId);
                    telcoLogo.setImageResource(PayUtils2.getResourceId(activity, "drawable", "bluep_logo_indosat"));

                    if (!TextUtils.isEmpty(PayUtils2.getSavedPhone(activity))) {
                        phoneInput.setText(PayUtils2.getSavedPhone(activity));
                    } else {
                        phoneInput.setHint("(contoh:0857xxx)masukkan nomor hp anda");
                    }
                    tipsText.setText(MessageTable.formatMessage((byte) 65, new Object[]{Client.m_DcbInfo.getTelcoTip(Client.telcoName), MessageTable.getMessage((byte) 66), autoReadSms ? MessageTable.getMessage((byte) 67) : ""}));
                    supportNumber.setText(PayUtils2.getSupportNumber(3));
                } else if (Client.telcoName.equals("hutchison")){
                    telcoType = 5;
                    telkomselSelected = false;
                    smartfrenSelected = false;

                    telkomselView.setVisibility(View.GONE);
                    othersView.setVisibility(View.VISIBLE);
                    smartfrenView.setVisibility(View.GONE);

                    telcoGroup.check(h3RadioId);
                    telcoLogo.setImageResource(PayUtils2.getResourceId(activity, "drawable", "bluep_logo_h3"));

                    if (!TextUtils.isEmpty(PayUtils2.getSavedPhone(activity))) {
                        phoneInput.setText(PayUtils2.getSavedPhone(activity));
                    } else {
                        phoneInput.setHint("(contoh:0898xxx)masukkan nomor hp anda");
                    }
                    tipsText.setText(MessageTable.formatMessage((byte) 65, new Object[]{Client.m_DcbInfo.getTelcoTip(Client.telcoName), MessageTable.getMessage((byte) 66), autoReadSms ? MessageTable.getMessage((byte) 67) : ""}));
                    supportNumber.setText(PayUtils2.getSupportNumber(4));
                } else if (Client.telcoName.equals(Config.TELCO_NAME_SMARTFREN)) {
                    telcoType = 6;
                    telkomselSelected = false;
                    smartfrenSelected = true;

                    telkomselView.setVisibility(View.GONE);
                    othersView.setVisibility(View.GONE);
                    smartfrenView.setVisibility(View.VISIBLE);

                    telcoGroup.check(smartfrenRadioId);
                    telcoLogo.setImageResource(PayUtils2.getResourceId(activity, "drawable", "bluep_logo_smartfren"));

                    if (!TextUtils.isEmpty(PayUtils2.getSavedPhone(activity))) {
                        smartfrenPhoneInput.setText(PayUtils2.getSavedPhone(activity));
                    } else {
                        smartfrenPhoneInput.setHint("(contoh:0881xxx)masukkan nomor hp anda");
                    }
                    // For telcoType 6, the auto-read suffix is message 68, and it is driven by
                    // smartfrenAutoRead instead of autoReadSms.
                    smartfrenTips.setText(MessageTable.formatMessage((byte) 65, new Object[]{Client.m_DcbInfo.getTelcoTip(Client.telcoName), "", smartfrenAutoRead ? MessageTable.getMessage((byte) 68) : ""}));
                    smartfrenSupportNumber.setText(PayUtils2.getSupportNumber(5));
                }

                dialog.setContentView(view);

                // Back presses and outside taps cannot close the dialog. It closes only through
                // the listeners installed below and through the request and error handlers.
                dialog.setCancelable(false);
                // Clearing FLAG_ALT_FOCUSABLE_IM lets the soft keyboard open for the dialog's text
                // fields. AlertDialog sets that flag when it finds no focusable content at
                // creation.
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

                // Fullscreen is requested on API 19 and later only. Older devices keep the default
                // window flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    dialog.getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }

                // One watcher serves all three phone fields, so typing in any of them overwrites
                // the same saved number. The prefills above ran before the watcher was attached,
                // so they saved nothing.
                phoneInput.addTextChangedListener(phoneWatcher);
                telkomselPhoneInput.addTextChangedListener(phoneWatcher);
                smartfrenPhoneInput.addTextChangedListener(phoneWatcher);

                // A carrier switch writes the shared Client.telcoName first and then calls
                // refreshTelcoViews, which reads that name and moves the global SIM selection.
                // Reversing these two steps would configure the controls for the previous carrier.
                telcoGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        if(checkedId == telkomselRadioId) {
                            Client.telcoName = "telkomsel";
                            refreshTelcoViews();
                            // telcoType follows the current telkomselMode: 0 gives 1, and any
                            // other value gives 2. The initial setup, by contrast, requires
                            // exactly 0 or 1.
                            if (Client.m_DcbInfo.telkomselMode == 0) {
                                telcoType = 1;
                            } else {
                                telcoType = 2;
                            }
                            telcoLogo.setImageResource(PayUtils2.getResourceId(activity, "drawable", "bluep_logo_telkomsel"));

                            telkomselView.setVisibility(View.VISIBLE);
                            othersView.setVisibility(View.GONE);
                            smartfrenView.setVisibility(View.GONE);

                            // Once showSmsInstructions has replaced step 1 with step 2, confirm
                            // stays hidden when the user comes back to this carrier. Only step 2's
                            // send buttons remain.
                            if (telkomselStep1.getVisibility() == View.GONE) {
                                confirmLayout.setVisibility(View.GONE);
                            } else {
                                confirmLayout.setVisibility(View.VISIBLE);
                            }
                            // The panel is filled only on the first visit. Later visits keep the
                            // typed number and whatever tips or step 2 text are already shown.
                            if (!telkomselSelected) {
                                if (Client.m_DcbInfo.telkomselMode == 0) {
                                    telkomselPhoneLayout.setVisibility(View.GONE);
                                    telkomselTips.setText(MessageTable.getMessage((byte) 62));
                                    telkomselPhoneSupport.setVisibility(View.GONE);
                                } else {
                                    telkomselPhoneLayout.setVisibility(View.VISIBLE);
                                    telkomselTips.setText(MessageTable.getMessage((byte) 63));
                                    telkomselPhoneSupport.setVisibility(View.VISIBLE);
                                    if (!TextUtils.isEmpty(PayUtils2.getSavedPhone(activity))) {
                                        telkomselPhoneInput.setText(PayUtils2.getSavedPhone(activity));
                                    } else {
                                        telkomselPhoneInput.setHint("(contoh:0811xxx)masukkan nomor hp anda");
                                    }
                                    telkomselSupportNumber.setText(PayUtils2.getSupportNumber(1));
                                }
                            }
                            telkomselSelected = true;
                        } else if (checkedId == xlRadioId) {
                            Client.telcoName = "xl";
                            refreshTelcoViews();
                            telcoType = 3;
                            telcoLogo.setImageResource(PayUtils2.getResourceId(activity, "drawable", "bluep_logo_xl"));

                            telkomselView.setVisibility(View.GONE);
                            othersView.setVisibility(View.VISIBLE);
                            smartfrenView.setVisibility(View.GONE);
                            confirmLayout.setVisibility(View.VISIBLE);
                            // telcoType 3 to 5 share phoneInput and reload it from the saved
                            // number on every switch. A number typed for one of them therefore
                            // carries over to the others. The example hint changes only when
                            // nothing is saved.
                            if (!TextUtils.isEmpty(PayUtils2.getSavedPhone(activity))) {
                                phoneInput.setText(PayUtils2.getSavedPhone(activity));
                            } else {
                                phoneInput.setHint("(contoh:0818xxx)masukkan nomor hp anda");
                            }

                            tipsText.setText(MessageTable.formatMessage((byte) 65, new Object[]{Client.m_DcbInfo.getTelcoTip(Client.telcoName), "", autoReadSms ? MessageTable.getMessage((byte) 67) : ""}));
                            supportNumber.setText(PayUtils2.getSupportNumber(2));
                        } else if (checkedId == indosatRadioId) {
                            Client.telcoName = "indosat";
                            refreshTelcoViews();
                            telcoType = 4;
                            telcoLogo.setImageResource(PayUtils2.getResourceId(activity, "drawable", "bluep_logo_indosat"));

                            telkomselView.setVisibility(View.GONE);
                            othersView.setVisibility(View.VISIBLE);
                            smartfrenView.setVisibility(View.GONE);
                            confirmLayout.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(PayUtils2.getSavedPhone(activity))) {
                                phoneInput.setText(PayUtils2.getSavedPhone(activity));
                            } else {
                                phoneInput.setHint("(contoh:0857xxx)masukkan nomor hp anda");
                            }
                            tipsText.setText(MessageTable.formatMessage((byte) 65, new Object[]{Client.m_DcbInfo.getTelcoTip(Client.telcoName), MessageTable.getMessage((byte) 66), autoReadSms ? MessageTable.getMessage((byte) 67) : ""}));
                            supportNumber.setText(PayUtils2.getSupportNumber(3));
                        } else if (checkedId == h3RadioId) {
                            Client.telcoName = "hutchison";
                            refreshTelcoViews();
                            telcoType = 5;
                            telcoLogo.setImageResource(PayUtils2.getResourceId(activity, "drawable", "bluep_logo_h3"));

                            telkomselView.setVisibility(View.GONE);
                            othersView.setVisibility(View.VISIBLE);
                            smartfrenView.setVisibility(View.GONE);
                            confirmLayout.setVisibility(View.VISIBLE);
                            if (!TextUtils.isEmpty(PayUtils2.getSavedPhone(activity))) {
                                phoneInput.setText(PayUtils2.getSavedPhone(activity));
                            } else {
                                phoneInput.setHint("(contoh:0898xxx)masukkan nomor hp anda");
                            }
                            tipsText.setText(MessageTable.formatMessage((byte) 65, new Object[]{Client.m_DcbInfo.getTelcoTip(Client.telcoName), MessageTable.getMessage((byte) 66), autoReadSms ? MessageTable.getMessage((byte) 67) : ""}));
                            supportNumber.setText(PayUtils2.getSupportNumber(4));
                        } else if (checkedId == smartfrenRadioId) {
                            Client.telcoName = Config.TELCO_NAME_SMARTFREN;
                            refreshTelcoViews();
                            telcoType = 6;
                            telcoLogo.setImageResource(PayUtils2.getResourceId(activity, "drawable", "bluep_logo_smartfren"));

                            telkomselView.setVisibility(View.GONE);
                            othersView.setVisibility(View.GONE);
                            smartfrenView.setVisibility(View.VISIBLE);
                            confirmLayout.setVisibility(View.VISIBLE);
                            // As with the other guarded panel, the saved phone, tips and support
                            // number load only on the first switch to telcoType 6. Later switches
                            // keep the user's input.
                            if (!smartfrenSelected) {
                                if (!TextUtils.isEmpty(PayUtils2.getSavedPhone(activity))) {
                                    smartfrenPhoneInput.setText(PayUtils2.getSavedPhone(activity));
                                } else {
                                    smartfrenPhoneInput.setHint("(contoh:0881xxx)masukkan nomor hp anda");
                                }
                                smartfrenTips.setText(MessageTable.formatMessage((byte) 65, new Object[]{Client.m_DcbInfo.getTelcoTip(Client.telcoName), "", smartfrenAutoRead ? MessageTable.getMessage((byte) 68) : ""}));
                                smartfrenSupportNumber.setText(PayUtils2.getSupportNumber(5));
                            }
                            smartfrenSelected = true;
                        }
                    }
                });

                // Besides storing the flag, this rebuilds tipsText for the current telcoType so
                // that the auto-read sentence appears or disappears at once. For telcoType values
                // outside 3 to 5, only the flag changes.
                autoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            autoReadSms = true;
                        } else {
                            autoReadSms = false;
                        }
                        if (telcoType == 3) {
                            tipsText.setText(MessageTable.formatMessage((byte) 65, new Object[]{Client.m_DcbInfo.getTelcoTip(Client.telcoName), "", autoReadSms ? MessageTable.getMessage((byte) 67) : ""}));
                        } else if (telcoType == 4) {
                            tipsText.setText(MessageTable.formatMessage((byte) 65, new Object[]{Client.m_DcbInfo.getTelcoTip(Client.telcoName), MessageTable.getMessage((byte) 66), autoReadSms ? MessageTable.getMessage((byte) 67) : ""}));
                        } else if (telcoType == 5) {
                            tipsText.setText(MessageTable.formatMessage((byte) 65, new Object[]{Client.m_DcbInfo.getTelcoTip(Client.telcoName), MessageTable.getMessage((byte) 66), autoReadSms ? MessageTable.getMessage((byte) 67) : ""}));
                        }
                    }
                });

                // The code auto-read flag is re-read by sendOptCode only when the next code
                // request succeeds. The tips text is refreshed immediately with message 68 or an
                // empty suffix.
                smartfrenAutoCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            smartfrenAutoRead = true;
                        } else {
                            smartfrenAutoRead = false;
                        }
                        smartfrenTips.setText(MessageTable.formatMessage((byte) 65, new Object[]{Client.m_DcbInfo.getTelcoTip(Client.telcoName), "", smartfrenAutoRead ? MessageTable.getMessage((byte) 68) : ""}));
                    }
                });

                // Same toggle for the panel shared by telcoType 3 to 5. The starting true value
                // means the first tap collapses the section.
                supportLabelLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (supportLabelExpanded) {
                            supportLabelExpanded = false;
                            moreIcon.setImageResource(PayUtils2.getResourceId(activity, "drawable", "bluep_icon_expand_more"));
                            supportNumber.setVisibility(View.GONE);
                        } else {
                            supportLabelExpanded = true;
                            moreIcon.setImageResource(PayUtils2.getResourceId(activity, "drawable", "bluep_icon_expand_less"));
                            supportNumber.setVisibility(View.VISIBLE);
                        }
                    }
                });

                telkomselSupportLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (telkomselSupportExpanded) {
                            telkomselSupportExpanded = false;
                            telkomselMoreIcon.setImageResource(PayUtils2.getResourceId(activity, "drawable", "bluep_icon_expand_more"));
                            telkomselSupportNumber.setVisibility(View.GONE);
                        } else {
                            telkomselSupportExpanded = true;
                            telkomselMoreIcon.setImageResource(PayUtils2.getResourceId(activity, "drawable", "bluep_icon_expand_less"));
                            telkomselSupportNumber.setVisibility(View.VISIBLE);
                        }
                    }
                });

                smartfrenSupportLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (smartfrenSupportExpanded) {
                            smartfrenSupportExpanded = false;
                            smartfrenMoreIcon.setImageResource(PayUtils2.getResourceId(activity, "drawable", "bluep_icon_expand_more"));
                            smartfrenSupportNumber.setVisibility(View.GONE);
                        } else {
                            smartfrenSupportExpanded = true;
                            smartfrenMoreIcon.setImageResource(PayUtils2.getResourceId(activity, "drawable", "bluep_icon_expand_less"));
                            smartfrenSupportNumber.setVisibility(View.VISIBLE);
                        }
                    }
                });

                helpEditButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the SMS app, addressed through the smsto: URI to the billing short
                        // code, with smsBody passed in the sms_body extra. It then reports
                        // STATUS_OK at once; whether the user really sends the message is not
                        // observed here. A PayException from any step reports PAY_ERROR instead,
                        // and the dialog closes either way.
                        try {
                            Uri uri = Uri.parse("smsto:" + billing.getShortCode());
                            Intent it = new Intent(Intent.ACTION_SENDTO, uri);
                            it.putExtra("sms_body", smsBody);
                            activity.startActivity(it);
                            callback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.STATUS_OK, 0, billing);
                        } catch (PayException e) {
                            callback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.PAY_ERROR, 0, billing);
                        }
                        dialog.dismiss();
                    }
                });

                autoSendButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // Sends smsBody to the short code directly. A false return reports
                        // SMS_SEND_FAILED, and a true return reports nothing here. A PayException
                        // reports PAY_ERROR with a fixed desc, and the dialog closes in every
                        // case.
                        try {
                            boolean isSendOk = SmsSender.send(billing, billing.getShortCode(), smsBody);
                            PayLogger.info("isSendOk:" + isSendOk);
                            if (!isSendOk && callback != null) {
                                callback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.SMS_SEND_FAILED, 0, billing);
                            }
                        } catch (PayException e) {
                            e.printStackTrace();
                            if (null != callback) {
                                billing.desc = "get telco phone number error";
                                callback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.PAY_ERROR, 0, billing);
                            }
                        }
                        dialog.dismiss();
                    }
                });

                getOptButton.setOnClickListener(new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // An empty or invalid number shows a toast and returns early. Each such
                        // return first zeroes lastClickTime, resetting the listener's click timing
                        // so the corrected retry goes through.
                        final String msisdn = smartfrenPhoneInput.getText().toString().trim();
                        if (TextUtils.isEmpty(msisdn)) {
                            Toast.makeText(activity, MessageTable.getMessage((byte) 2), Toast.LENGTH_SHORT).show();
                            lastClickTime = 0L;
                            return;
                        }
                        if (!PayUtils2.isValidPhone(msisdn, Config.TELCO_NAME_SMARTFREN)) {
                            Toast.makeText(activity, MessageTable.formatMessage((byte) 19, new Object[]{Client.telcoName}), Toast.LENGTH_SHORT).show();
                            lastClickTime = 0L;
                            return;
                        }
                        // The loading view appears only when the Billing asks for UI. sendOptCode
                        // dismisses it once the code request finishes or fails.
                        if (billing.getShowUI()) {
                            PayUtils2.showLoading(activity, "", "");
                        }
                        sendOptCode(msisdn);
                    }
                });

                confirmButton.setOnClickListener(confirmClickListener = new DebouncedClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        // telcoType picks the flow. -1, or any value outside 1 to 6, falls into
                        // default and does nothing.
                        switch (telcoType) {
                            case 1: {
                                // Runs off the UI thread because requestOrder makes a blocking
                                // HTTP call. If requestOrder still throws after its own fallback,
                                // a second fallbackToSms is tried, and PAY_ERROR is reported only
                                // if that also throws. The dialog stays open so that step 2 can be
                                // shown in it.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            requestOrder();
                                        } catch (PayException e) {
                                            try {
                                                fallbackToSms();
                                            } catch (PayException ignored) {
                                                callback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.PAY_ERROR, 0, billing);
                                            }
                                        }
                                    }
                                }).start();
                                break;
                            }
                            case 2: {
                                // The dialog is not dismissed here, because a successful reply
                                // leads handleTelkomselKeyword to show step 2 instructions inside
                                // it.
                                final String msisdn = telkomselPhoneInput.getText().toString().trim();
                                if (TextUtils.isEmpty(msisdn)) {
                                    Toast.makeText(activity, MessageTable.getMessage((byte) 2), Toast.LENGTH_SHORT).show();
                                    lastClickTime = 0L;
                                    return;
                                }
                                if (!PayUtils2.isValidPhone(msisdn, "telkomsel")) {
                                    Toast.makeText(activity, MessageTable.formatMessage((byte) 19, new Object[]{Client.telcoName}), Toast.LENGTH_SHORT).show();
                                    lastClickTime = 0L;
                                    return;
                                }

                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        submitMsisdn(billing, msisdn);
                                    }
                                }).start();
                                break;
                            }
                            case 3: {
                                // For telcoType 3 to 5, the dialog closes as soon as the request
                                // thread starts. The outcome then arrives through doLogic or the
                                // error handlers in submitMsisdn.
                                final String msisdn = phoneInput.getText().toString().trim();
                                if (TextUtils.isEmpty(msisdn)) {
                                    Toast.makeText(activity, MessageTable.getMessage((byte) 2), Toast.LENGTH_SHORT).show();
                                    lastClickTime = 0L;
                                    return;
                                }
                                if (!PayUtils2.isValidPhone(msisdn, "xl")) {
                                    Toast.makeText(activity, MessageTable.formatMessage((byte) 19, new Object[]{Client.telcoName}), Toast.LENGTH_SHORT).show();
                                    lastClickTime = 0L;
                                    return;
                                }
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        submitMsisdn(billing, msisdn);
                                    }
                                }).start();
                                dialog.dismiss();
                                break;
                            }
                            case 4: {
                                final String msisdn = phoneInput.getText().toString().trim();
                                if (TextUtils.isEmpty(msisdn)) {
                                    Toast.makeText(activity, MessageTable.getMessage((byte) 2), Toast.LENGTH_SHORT).show();
                                    lastClickTime = 0L;
                                    return;
                                }
                                if (!PayUtils2.isValidPhone(msisdn, "indosat")) {
                                    Toast.makeText(activity, MessageTable.formatMessage((byte) 19, new Object[]{Client.telcoName}), Toast.LENGTH_SHORT).show();
                                    lastClickTime = 0L;
                                    return;
                                }
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        submitMsisdn(billing, msisdn);
                                    }
                                }).start();
                                dialog.dismiss();
                                break;
                            }
                            case 5: {
                                final String msisdn = phoneInput.getText().toString().trim();
                                if (TextUtils.isEmpty(msisdn)) {
                                    Toast.makeText(activity, MessageTable.getMessage((byte) 2), Toast.LENGTH_SHORT).show();
                                    lastClickTime = 0L;
                                    return;
                                }
                                if (!PayUtils2.isValidPhone(msisdn, "hutchison")) {
                                    // Case 5 puts the literal "h3" into its error toast, where the
                                    // other cases use Client.telcoName.
                                    Toast.makeText(activity, MessageTable.formatMessage((byte) 19, new Object[]{"h3"}), Toast.LENGTH_SHORT).show();
                                    lastClickTime = 0L;
                                    return;
                                }
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        submitMsisdn(billing, msisdn);
                                    }
                                }).start();
                                dialog.dismiss();
                                break;
                            }
                            case 6: {
                                final String msisdn = smartfrenPhoneInput.getText().toString().trim();
                                if (TextUtils.isEmpty(msisdn)) {
                                    Toast.makeText(activity, MessageTable.getMessage((byte) 2), Toast.LENGTH_SHORT).show();
                                    lastClickTime = 0L;
                                    return;
                                }
                                if (!PayUtils2.isValidPhone(msisdn, Config.TELCO_NAME_SMARTFREN)) {
                                    Toast.makeText(activity, MessageTable.formatMessage((byte) 19, new Object[]{Client.telcoName}), Toast.LENGTH_SHORT).show();
                                    lastClickTime = 0L;
                                    return;
                                }
                                // The same button first requests a code. After a successful
                                // request sets optRequested, it verifies the code typed into
                                // smartfrenOptInput instead.
                                if (!optRequested) {
                                    if (billing.getShowUI()) {
                                        PayUtils2.showLoading(activity, "", "");
                                    }
                                    sendOptCode(msisdn);
                                } else {
                                    final String optCode = smartfrenOptInput.getText().toString();
                                    if (TextUtils.isEmpty(optCode)) {
                                        Toast.makeText(activity, MessageTable.getMessage((byte) 20), Toast.LENGTH_SHORT).show();
                                        lastClickTime = 0L;
                                        return;
                                    }
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // verifyOtp reports through onVerifyResult. Code 1
                                                // means the code was verified: msg then replaces the
                                                // destination number in billing, and the charge is
                                                // requested on this same background thread. Any
                                                // other code shows message 21 and resets confirm's
                                                // click timing. Only onVerifyResult matters for
                                                // verification.
                                                OtpService.verifyOtp(activity, msisdn, optCode, new OtpService.OtpCallback() {
                                                    @Override
                                                    public void onRequestResult(int code) {

                                                    }

                                                    @Override
                                                    public void onVerifyResult(int code, String msg) {
                                                        if (code == 1) {
                                                            dialog.dismiss();
                                                            billing.setDesMsisdn(msg);
                                                            // request dcb
                                                            requestDcb(billing);
                                                        } else {
                                                            activity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    PayUtils2.showMessage(activity, MessageTable.getMessage((byte) 21));
                                                                    smartfrenTips.setVisibility(View.VISIBLE);
                                                                    smartfrenTips.setText(MessageTable.getMessage((byte) 21));
                                                                    confirmClickListener.lastClickTime = 0L;
                                                                }
                                                            });
                                                        }
                                                    }
                                                });
                                            } catch (PayException e) {
                                                // A PayException thrown by verifyOtp itself is
                                                // reported as PAY_ERROR with its message in desc.
                                                // The dialog is left open.
                                                e.printStackTrace();
                                                billing.desc = e.getMessage();
                                                callback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.PAY_ERROR, 0, billing);
                                            }
                                        }
                                    }).start();
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                });

                cancelIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Closes the dialog and reports USER_CANCEL. Because the dialog is not
                        // cancelable, this is the path by which the user backs out.
                        dialog.dismiss();
                        callback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.USER_CANCEL, 0, billing);
                    }
                });
            }
        });

    }

    /**
     * Serves both the get-code button and confirm before a code has been requested. It empties the
     * button label, shows the spinner, and calls OtpService.requestOtp on a new thread; the result
     * is posted back to the UI thread. Code 1 reveals the code field, optionally starts an
     * SmsCodeReader, locks the button and starts the timer. Any other code shows message 6 and
     * restores the label with message 35.
     */
    private void sendOptCode(final String msisdn) {
        getOptButton.setText("");
        sendCodeProgress.setVisibility(View.VISIBLE);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    OtpService.requestOtp(activity, msisdn, new OtpService.OtpCallback() {
                        @Override
                        public void onRequestResult(final int code) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    PayUtils2.dismissLoading();
                                    sendCodeProgress.setVisibility(View.GONE);
                                    if (code == 1) {
                                        if (smartfrenAutoRead) {
                                            smsCodeReader = new SmsCodeReader(billing.getActivity(), smartfrenOptInput);
                                            smsCodeReader.start();
                                        }
                                        // The timer receives 60 * 1000 = 60000 ms and a 1000 ms
                                        // step, together with the button it drives. It also
                                        // receives the current smsCodeReader, which is null or an
                                        // earlier reader when auto-read is off.
                                        sendCodeTimer = new SendCodeTimer(60 * 1000L, 1000L, activity, getOptButton, smsCodeReader);
                                        // Nothing in this class makes the button clickable again,
                                        // so any later re-enabling happens outside it.
                                        getOptButton.setClickable(false);
                                        smartfrenOptLayout.setVisibility(View.VISIBLE);
                                        smartfrenTips.setVisibility(View.VISIBLE);

                                        sendCodeTimer.start();
                                        smartfrenOptInput.requestFocus();
                                        optRequested = true;
                                    } else {
                                        PayUtils2.showMessage(activity, MessageTable.getMessage((byte) 6));
                                        getOptButton.setText(MessageTable.getMessage((byte) 35));
                                    }
                                    // Zeroed on both outcomes, so confirm accepts the next tap
                                    // whether or not a code was sent.
                                    confirmClickListener.lastClickTime = 0L;
                                }
                            });
                        }

                        @Override
                        public void onVerifyResult(int code, String msg) {

                        }
                    });
                } catch (PayException e) {
                    // If requestOtp throws, the spinner and the label are restored on the UI
                    // thread. optRequested stays false, so the next confirm tap requests a code
                    // again.
                    e.printStackTrace();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            PayUtils2.dismissLoading();
                            sendCodeProgress.setVisibility(View.GONE);
                            getOptButton.setText(MessageTable.getMessage((byte) 35));
                        }
                    });
                    confirmClickListener.lastClickTime = 0L;
                }
            }
        }).start();
    }

    /**
     * Adjusts the send and auto-read controls for the carrier in Client.telcoName. When that
     * carrier is on one of the SIMs, it also points the shared SIM globals at that SIM. Only the
     * first branch can show controls; every check after the if-chain can only hide them and clear
     * the matching flag. For example, with READ_SMS granted and SEND_SMS denied, autoSendButton
     * and autoCheckBox are both hidden, while smartfrenAutoCheckBox can stay visible.
     */
    private void refreshTelcoViews() {
        // When both SIMs carry the chosen carrier, the first comparison wins and SIM 1 is
        // selected.
        if (Client.telcoName.equals(Client.telcoName1) || Client.telcoName.equals(Client.telcoName2)) {
            autoCheckBox.setVisibility(View.VISIBLE);
            autoSendButton.setVisibility(View.VISIBLE);
            dividerView.setVisibility(View.VISIBLE);
            smartfrenAutoCheckBox.setVisibility(View.VISIBLE);
            if (Client.telcoName.equals(Client.telcoName1)) {
                // Each value copied here is shared static state that other request code reads. For
                // example, Client.m_iIMSI is sent as imsi by both charge requests.
                PayUtils2.simIndex = 0;
                Client.m_iIMSI = Client.m_iIMSI1;
                PayUtils2.currentSimData = PayUtils2.sim1Data;
                Client.m_iOperatorId = Client.m_iOperatorId1;
                Client.m_hashChargeList = Client.m_hashChargeList1;
            } else {
                PayUtils2.simIndex = 1;
                Client.m_iIMSI = Client.m_iIMSI2;
                PayUtils2.currentSimData = PayUtils2.sim2Data;
                Client.m_iOperatorId = Client.m_iOperatorId2;
                Client.m_hashChargeList = Client.m_hashChargeList2;
            }
        } else if (Client.telcoName.equals("telkomsel")) {
            autoSendButton.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
            sendButtonsEnabled = false;
        } else if (Client.telcoName.equals(Config.TELCO_NAME_SMARTFREN)) {
            smartfrenAutoCheckBox.setChecked(false);
            smartfrenAutoCheckBox.setVisibility(View.GONE);
            smartfrenAutoRead = false;
        } else {
            autoCheckBox.setChecked(false);
            autoCheckBox.setVisibility(View.GONE);
            autoReadSms = false;
        }

        // The brand checks apply whatever carrier is chosen. One brand loses both auto-read boxes;
        // the other loses automatic sending and the first auto-read box.
        if (android.os.Build.BRAND.equalsIgnoreCase("Xiaomi")) {
            smartfrenAutoCheckBox.setVisibility(View.GONE);
            smartfrenAutoCheckBox.setChecked(false);
            smartfrenAutoRead = false;
            autoCheckBox.setVisibility(View.GONE);
            autoCheckBox.setChecked(false);
            autoReadSms = false;

        }
        if (android.os.Build.BRAND.equalsIgnoreCase("OPPO")) {
            autoSendButton.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
            sendButtonsEnabled = false;
            autoCheckBox.setVisibility(View.GONE);
            autoCheckBox.setChecked(false);
            autoReadSms = false;
        }
        // A missing SEND_SMS removes automatic sending, and a missing READ_SMS removes the code
        // auto-read box. Missing either one removes autoCheckBox, which needs both permissions.
        if (!PayUtils2.hasPermission(billing.getActivity(), Manifest.permission.SEND_SMS)) {
            autoSendButton.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
            sendButtonsEnabled = false;
        }
        if (!PayUtils2.hasPermission(billing.getActivity(), Manifest.permission.READ_SMS)) {
            smartfrenAutoCheckBox.setVisibility(View.GONE);
            smartfrenAutoCheckBox.setChecked(false);
            smartfrenAutoRead = false;
        }
        if (!PayUtils2.hasPermission(billing.getActivity(), Manifest.permission.READ_SMS) ||
                !PayUtils2.hasPermission(billing.getActivity(), Manifest.permission.SEND_SMS)) {
            autoCheckBox.setVisibility(View.GONE);
            autoCheckBox.setChecked(false);
            autoReadSms = false;
        }
        // Any smsMode other than 2 turns off all three automatic features and clears their flags,
        // overriding everything above.
        if (Client.m_DcbInfo.smsMode != 2) {
            autoSendButton.setVisibility(View.GONE);
            dividerView.setVisibility(View.GONE);
            sendButtonsEnabled = false;
            autoCheckBox.setVisibility(View.GONE);
            autoCheckBox.setChecked(false);
            autoReadSms = false;
            smartfrenAutoCheckBox.setVisibility(View.GONE);
            smartfrenAutoCheckBox.setChecked(false);
            smartfrenAutoRead = false;
        }
    }

    /**
     * Called on a background thread for telcoType 1. It builds the order request from billing and
     * Client, signs it, and hands the reply to handleOrderId. Every failure, whether a
     * PayException or any other exception, ends in fallbackToSms, so the user still gets SMS
     * instructions based on the billing's own content.
     */
    private void requestOrder() throws PayException {
        if (billing.getShowUI()) {
            PayUtils2.showLoading(billing.getActivity(), "", MessageTable.getMessage((byte) 3));
        }
        String url = ApiUrls.getOrderGenerateUrl();
        Map params = new HashMap();
        params.put("price", billing.getPrice());
        params.put("telco", Client.telcoName);
        params.put("shortcode", billing.getShortCode());
        params.put("smsMsg", billing.getSmsContent());
        params.put("productId", Client.getProductId());

        String temp = null;
        try {
            // temp is built before encrypt is added, so the signature covers the five fields above
            // and not itself. Both temp and the full map are passed to HttpRequester.request.
            temp = ParamBuilder.build(params).toString();
            params.put("encrypt", Encryptor.encrypt(temp + Client.getEncrypt()));
            handleOrderId(HttpRequester.request(billing.getActivity(), url, temp, params));
        } catch (PayException e) {
            e.printStackTrace();
            fallbackToSms();
        } catch (Exception e) {
            e.printStackTrace();
            PayLogger.error("the get is ERROR >>>> " + params.toString());
            fallbackToSms();
        }
    }

    /**
     * Returns 0 only when the HTTP result code is not REQUEST_OK, after falling back to SMS.
     * Otherwise it returns 1: either the body held status "200" and handleOrderJson ran, or the
     * status was missing, different or unparsable and fallbackToSms ran.
     */
    public int handleOrderId(PayResponse result) throws PayException {
        if (result.getCode() == ErrorCode.REQUEST_OK) {
            String text = result.getBody();
            Log.i("LanreVan","----generateOrder---"+text);
            ResponseParser.MapResult json = null;
            String status = null;
            try {
                // Parsing errors are swallowed and leave status null. The check below treats null
                // like any non-200 status.
                json = ResponseParser.parseResult(text);
                status = json.optString("status");
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (!TextUtils.isEmpty(status) && "200".equals(status)) {
                handleOrderJson(json);
            } else {
                fallbackToSms();
                return 1;
            }
        } else {
            fallbackToSms();
            return 0;
        }
        return 1;
    }

    /**
     * With a non-empty orderId, the order id becomes the billing's SMS content, and smsBody is the
     * price prefix followed by it; a prefix "P" and orderId "9001" give "P9001". An empty or
     * unreadable orderId falls back to SMS instead.
     */
    private void handleOrderJson(ResponseParser.MapResult json) throws PayException {
        String orderId = null;
        try {
            orderId = json.optString("orderId");
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (!TextUtils.isEmpty(orderId)) {
            billing.setSmsContent(orderId);
            smsBody = billing.getPricePre() + orderId;
            billing.setCPPayType("SMS");
            billing.setPaytype(Config.PAY_STANDARD);
            showSmsInstructions(billing.getShortCode());
        } else {
            fallbackToSms();
        }
    }

    /**
     * Uses the billing's existing SMS content in place of a server order id, with the same prefix
     * and pay type settings as handleOrderJson, and then shows step 2. If it throws, requestOrder
     * and the confirm thread each call it again, so one tap can run it more than once, each time
     * rewriting smsBody.
     */
    private void fallbackToSms() throws PayException {
        billing.setCPPayType("SMS");
        billing.setPaytype(Config.PAY_STANDARD);
        smsBody = billing.getPricePre() + billing.getSmsContent();
        showSmsInstructions(billing.getShortCode());
    }

    /**
     * Posts to the UI thread. It re-enables confirm, closes the loading view, swaps telkomsel step 1
     * for step 2 and hides confirm. Both branches set the same text; the send buttons appear only
     * when a SIM is telkomsel.
     */
    private void showSmsInstructions(final String shortCode) {
        billing.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                confirmClickListener.lastClickTime = 0L;
                PayUtils2.dismissLoading();

                telkomselStep1.setVisibility(View.GONE);
                confirmLayout.setVisibility(View.GONE);
                telkomselStep2.setVisibility(View.VISIBLE);

                // The branch depends on whether either SIM carries that carrier, not on the
                // carrier picked in the dialog. While sendButtonsEnabled is false, the third
                // format argument is empty.
                if (Client.telcoName1.equals("telkomsel") || Client.telcoName2.equals("telkomsel")) {
                    telkomselKeyword.setText(MessageTable.formatMessage((byte) 64, new Object[]{smsBody, shortCode, sendButtonsEnabled ? MessageTable.getMessage((byte) 70) : ""}));
                    sendButtons.setVisibility(View.VISIBLE);
                } else {
                    telkomselKeyword.setText(MessageTable.formatMessage((byte) 64, new Object[]{smsBody, shortCode, sendButtonsEnabled ? MessageTable.getMessage((byte) 70) : ""}));
                    sendButtons.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Saves the text of whichever field changed whenever it is non-empty. Clearing a field does
     * not erase the saved number, so the last non-empty value is what later prefills use.
     */
    TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // remember the entered phone number
            if (s.length() > 0) {
                PayUtils2.savePhone(activity, s.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * Runs on a background thread for telcoType 2 to 5. It stores the typed number in billing,
     * posts the transaction, product, price, carrier and formatted number to the SMS init
     * endpoint, and passes the reply to doLogic. On any exception, it unregisters the receiver if
     * one exists, closes the dialog, and reports either the PayException's own code with its
     * message in desc or REQUEST_ERROR.
     */
    private void submitMsisdn(Billing billing, String msisdn) {
        billing.setDesMsisdn(msisdn);
        if (billing.getShowUI()) {
            PayUtils2.showLoading(billing.getActivity(), "", MessageTable.getMessage((byte) 3));
        }
        String url = ApiUrls.getPaysBySmsInitUrl();
        Map params = new HashMap();
        params.put("transactionId", billing.getTransactionId());
        params.put("productId", billing.getProductId());
        params.put("promotionId", billing.getPromotionId());
        params.put("propsName", billing.getPropsName());
        params.put("price", billing.getPrice());
        params.put("telco_name", Client.telcoName);
        // Only the request parameter is formatted. desMsisdn keeps the number as typed.
        params.put("msisdn", PayUtils2.formatMsisdn(msisdn));
        params.put("version", Config.VERSION);

        String temp = null;
        try {
            temp = ParamBuilder.build(params).toString();
            params.put("encrypt", Encryptor.encrypt(temp + Client.getEncrypt()));

            // A receiver is registered before the request is sent, and only when the carrier is
            // not telcoType 1 or 2's, READ_SMS is granted, the device brand is not the excluded
            // one, and the user chose auto-read. This brand comparison is case-sensitive, unlike
            // the one in refreshTelcoViews.
            if (!"telkomsel".equals(Client.telcoName) && PayUtils2.hasPermission(billing.getActivity(), Manifest.permission.READ_SMS) && !android.os.Build.BRAND.equals("Xiaomi") && autoReadSms) {
                smsReceiver = new SmsReceiver(billing);
                smsReceiver.register();
            }

            doLogic(HttpRequester.request(billing.getActivity(), url, temp, params), billing);
        } catch (PayException e) {
            if (smsReceiver != null) {
                smsReceiver.unregister(smsReceiver);
            }
            if (dialog != null) {
                dialog.dismiss();
            }
            e.printStackTrace();
            billing.desc = e.getMessage();
            callback.onExecute(Config.SHOW_FINAL_RESULT, e.getCode(), 0, billing);
        } catch (Exception e) {
            if (smsReceiver != null) {
                smsReceiver.unregister(smsReceiver);
            }
            if (dialog != null) {
                dialog.dismiss();
            }
            e.printStackTrace();
            callback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.REQUEST_ERROR, 0, billing);
            PayLogger.error("the get is ERROR >>>> " + params.toString());
        }
    }

    @Override
    public int doLogic(PayResponse result, final Billing billing) throws PayException {
        // Smartfren responses, including the DCB charge that follows OTP verification, are handled
        // by the superclass, which reports all but success and pending; those two are reported
        // here, and 0 is returned whatever it does.
        if (Client.telcoName.equals(Config.TELCO_NAME_SMARTFREN)) {
            int status = super.doLogic(result, billing);
            if (status == ErrorCode.CODE_SUCCESS || status == ErrorCode.CODE_PENDING) {
                callback.onExecute(Config.SHOW_FINAL_RESULT, status, 0, billing);
            }
            return 0;
        }
        // For the other carriers, a reply whose code is not REQUEST_OK returns 0 with no report
        // here and leaves any receiver registered. A parsed status other than STATUS_OK
        // unregisters the receiver, closes the dialog if it is showing, and reports that status.
        if (result.getCode() == ErrorCode.REQUEST_OK) {
            String text = result.getBody();
            PayLogger.info("doLogic" + text);
            ResponseParser.MapResult json = ResponseParser.parseResult(text);
            int status = json.getInt("status");
            if (status == ErrorCode.STATUS_OK) {
                // A successful reply for telcoType 1 and 2's carrier carries the short code and
                // keyword that step 2 shows. For the other carriers, the path depends on
                // autoReadSms.
                if ("telkomsel".equals(Client.telcoName)) {
                    handleTelkomselKeyword(json);
                } else if (autoReadSms) {
                    // With auto-read on, the excluded brand and a missing READ_SMS both fall back
                    // to a manual reply. desc is filled with message 61 from the number, the
                    // carrier tip and, except for telcoType 3's carrier, message 66, and the
                    // status is reported. With auto-read on and permission granted, nothing is
                    // reported here and the registered receiver keeps running.
                    if (android.os.Build.BRAND.equals("Xiaomi")) {
                        PayLogger.info("Xiaomi mobile phone need manually reply");
                        billing.desc = MessageTable.formatMessage((byte) 61, new Object[]{billing.getDesMsisdn(), Client.m_DcbInfo.getTelcoTip(Client.telcoName), Client.telcoName.equals("xl") ? "" :  MessageTable.getMessage((byte) 66)});
                        BlueManager.mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT, status, 0, billing);
                        return 1;
                    }

                    if (!PayUtils2.hasPermission(billing.getActivity(), Manifest.permission.READ_SMS)) {
                        PayLogger.info("no READ_SMS permission");
                        if (smsReceiver != null) {
                            smsReceiver.unregister(smsReceiver);
                        }
                        billing.desc = MessageTable.formatMessage((byte) 61, new Object[]{billing.getDesMsisdn(), Client.m_DcbInfo.getTelcoTip(Client.telcoName), Client.telcoName.equals("xl") ? "" :  MessageTable.getMessage((byte) 66)});
                        BlueManager.mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT, status, 0, billing);
                    }
                } else {
                    // Without auto-read, the same message 61 text is shown as a long toast on the
                    // UI thread and is also reported in desc.
                    billing.desc = MessageTable.formatMessage((byte) 61, new Object[]{billing.getDesMsisdn(), Client.m_DcbInfo.getTelcoTip(Client.telcoName), Client.telcoName.equals("xl") ? "" :  MessageTable.getMessage((byte) 66)});
                    billing.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(billing.getActivity(), billing.desc, Toast.LENGTH_LONG).show();
                        }
                    });
                    BlueManager.mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT, status, 0, billing);
                }
                return 1;
            } else {
                if (null != smsReceiver) {
                    smsReceiver.unregister(smsReceiver);
                }
                if (null != dialog && dialog.isShowing()) {
                    dialog.dismiss();
                }
                BlueManager.mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT, status, 0, billing);
                return 1;
            }
        }
        return 0;
    }

    /**
     * Both shortcode and content must be in the reply. They overwrite the billing's short code and
     * SMS content, become smsBody, and are shown as step 2. If either is missing, the dialog
     * closes and a PAY_ERROR PayException is thrown, which submitMsisdn catches and reports.
     */
    private void handleTelkomselKeyword(ResponseParser.MapResult json) throws PayException {
        final String shortCode = json.optString("shortcode");
        final String content = json.optString("content");

        if (!TextUtils.isEmpty(shortCode) && !TextUtils.isEmpty(content)) {
            billing.setShortCode(shortCode);
            billing.setSmsContent(content);
            smsBody = content;
            showSmsInstructions(shortCode);
        } else {
            if (dialog != null) {
                dialog.dismiss();
            }
            throw new PayException(ErrorCode.PAY_ERROR, "get telkomsel keyword error");
        }
    }

    /**
     * Called from the code verification callback on a background thread. dcbType 4 selects the
     * basic request; 7 and every other value use the full one.
     */
    private void requestDcb(Billing billing) {
        if (Client.m_DcbInfo.dcbType == 4) {
            requestDcbBasic(billing);
        } else if (Client.m_DcbInfo.dcbType == 7) {
            requestDcbFull(billing);
        } else {
            requestDcbFull(billing);
        }
    }

    /**
     * Uses a LinkedHashMap so that signParams sees the fields in insertion order: productId,
     * price, promotionId, transactionId, imsi, msisdn, telco_name. The data string is assembled by
     * hand in that same order, so adding or moving a field means changing both. A PayException
     * reports its own code, and any other exception reports PAY_ERROR.
     */
    private void requestDcbFull(Billing billing) {
        PayLogger.info("request the dcb");
        if (billing.getShowUI()) {
            PayUtils2.showLoading(billing.getActivity(), "", "");
        }
        Map params = new LinkedHashMap();
        PayLogger.info("paytype:" + billing.getCPPayType());


        CharSequence temp = null;
        int price = billing.getPrice();
        params.put("productId", billing.getProductId() + "");

        params.put("price", price);
        params.put("promotionId", billing.getPromotionId());
        params.put("transactionId", billing.getTransactionId());

        try {
            String url = ApiUrls.getDcbChargeUrl(7);
            params.put("imsi", Client.m_iIMSI);
            params.put("msisdn", billing.getDesMsisdn());
            params.put("telco_name", Client.telcoName);

            temp = signParams(params, Client.getEncrypt()).toString();
            // msisdn and telco_name are concatenated without toString, so a null value becomes the
            // text null there. A null in any of the other fields would throw and be reported as
            // PAY_ERROR.
            String data = "productId=" + params.get("productId").toString() + "&price=" + params.get("price").toString() +
                    "&promotionId=" + params.get("promotionId").toString() + "&transactionId=" + params.get("transactionId").toString() +
                    "&imsi=" + params.get("imsi").toString() + "&msisdn=" + params.get("msisdn")+ "&telco_name=" + params.get("telco_name");
            params.put("encrypt", temp);

            doLogic(HttpRequester.request(billing.getActivity(), url, data, params), billing);
        } catch (PayException e) {
            billing.desc = e.getMessage();
            callback.onExecute(Config.SHOW_FINAL_RESULT, e.getCode(), 0, billing);
            e.printStackTrace();
            PayLogger.error("the dcb is ERROR >>>> " + params.toString());
        } catch (Exception e) {
            billing.desc = e.getMessage();
            callback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.PAY_ERROR, 0, billing);
            e.printStackTrace();
        }
    }

    /**
     * Uses lower-case keys and signs the map before imsi and msisdn are added. The signature
     * therefore covers only productid, price, promotionid and transactionid, while the data string
     * starts with imsi and msisdn. Any exception, including a PayException from the request, is
     * reported as PAY_ERROR with its message in desc.
     */
    private void requestDcbBasic(Billing billing) {
        PayLogger.info("request the dcb");
        if (billing.getShowUI()) {
            PayUtils2.showLoading(billing.getActivity(), "", "");
        }
        Map params = new LinkedHashMap();
        PayLogger.info("paytype:" + billing.getCPPayType());


        CharSequence temp = null;
        params.put("productid", billing.getProductId() + "");

        params.put("price", billing.getPrice());
        params.put("promotionid", billing.getPromotionId());
        params.put("transactionid", billing.getTransactionId());

        try {
            String url = ApiUrls.getDcbChargeUrl(4);

            // Keep this call ahead of the two puts below if the signed fields are to stay the
            // same. Moving it would add imsi and msisdn to the signed text.
            temp = signParams(params, Client.getEncrypt()).toString();

            params.put("imsi", Client.m_iIMSI);
            params.put("msisdn", billing.getDesMsisdn());
            String data = "imsi=" + params.get("imsi").toString() + "&msisdn=" + params.get("msisdn").toString() +
                          "&productid=" + params.get("productid").toString() + "&price=" + params.get("price").toString() +
                          "&promotionid=" + params.get("promotionid").toString()+ "&transactionid=" + params.get("transactionid");
            params.put("encrypt", temp);

            doLogic(HttpRequester.request(billing.getActivity(), url, data, params), billing);
        } catch (Exception e) {
            e.printStackTrace();
            PayLogger.error("the dcb is ERROR >>>> " + params.toString());
            billing.desc = e.getMessage();
            callback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.PAY_ERROR, 0, billing);

        }
    }

    /**
     * Joins each entry as key=value, separated by &, in the map's iteration order, appends encry
     * with no separator, and returns Encryptor.encrypt of the result. For example, {a=1, b=2} with
     * encry "k" encrypts "a=1&b=2k". An empty map gives a substring end index of -1, which throws.
     * Like any failure here, that is rethrown wrapped in a new Exception.
     */
    public String signParams(Map<String, Object> params, String encry) throws Exception {
        try {
            StringBuffer tmpBuffer = new StringBuffer();
            for (String key : params.keySet()) {
                // String.valueOf turns a null value into the text null, so a missing entry is
                // signed as that text rather than as an empty value.
                String value = String.valueOf(params.get(key));
                value = value == null ? "" : value;
                tmpBuffer.append(key + "=" + value + "&");
            }
            String paramString = tmpBuffer.toString().substring(0, tmpBuffer.toString().length() - 1);
            String string = paramString + encry;
            // the signing key is not logged
            PayLogger.info("encry:" + paramString);
            return Encryptor.encrypt(string);
        } catch (Exception e) {
            e.printStackTrace();
            throw new Exception(e);
        }
    }
}
