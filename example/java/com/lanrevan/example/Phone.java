/*
 * Drives a Robolectric run of the host and answers for the device and its user. start() brings up
 * BillingStandIn, routes HTTP through it, sets up the device and starts HostActivity and
 * Client.init. After that, each step() advances the main looper and runs every play method once.
 * Each play method reads what the SDK left behind (the last sent SMS, new toasts, started
 * activities, the top dialog, the server's state) and answers it. settle() repeats step() until
 * the results come and the run goes quiet. The play methods share args, which playOtp adds to, the
 * done set, which makes each reaction happen once, screen, and stuck, which ends settle.
 */
package com.lanrevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lanrevan.pay.Client;
import com.lanrevan.pay.LanreVan;
import com.lanrevan.ui.BankActivity;
import com.lanrevan.ui.PayUIActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import billing.BillingStandIn;

/**
 * The phone the example host runs on, and the user holding it: it starts the stand-in billing
 * server, grants the SIM, network and permissions, starts the host, and then plays the device's
 * part (sent SMS reports, incoming SMS, taps and typing on the SDK's dialogs and screens) as the
 * arguments say. Each thing it does is printed with "device:".
 */
public class Phone {
	/**
	 * Built by parse as a mutable HashMap. playOtp writes "otpCode" into it so that
	 * playTelcoDialog can type the code on a later step.
	 */
	public final Map<String, String> args;
	/**
	 * Set by startServer. playOtp and playTelcoConfirmation query it on every step, so step() must
	 * not run before startServer.
	 */
	public BillingStandIn server;
	public HostActivity host;
	/**
	 * The host at first, then each BankActivity or PayUIActivity that playActivities builds.
	 * bankPageCalls looks up the WebView on it.
	 */
	public Activity screen;
	private Application app;
	/**
	 * Keys of reactions already played. once() stores the action name plus the identity hash of
	 * its dialog. playOtp and playTelcoConfirmation use the bare keys "otp" and "confirmation", so
	 * each of those happens once per run.
	 */
	private final Set<Object> done = new HashSet<Object>();
	/**
	 * Count of toasts already printed. When two toasts show within one step, playToast prints only
	 * the latest.
	 */
	private int toasts;
	/** Each SMS the SDK sent, as "short code: text". */
	public final List<String> sentSms = new ArrayList<String>();
	/** Set when the run can't go further without the user, e.g. a tip in an open dialog. */
	public boolean stuck;

	public Phone(Map<String, String> args) {
		this.args = args;
	}

	/**
	 * The default is used only when the name is missing. A word such as "phone=" parses to an
	 * empty value, which is returned as "".
	 */
	public String arg(String name, String def) {
		String v = args.get(name);
		return v == null ? def : v;
	}

	/** Starts the stand-in and the host, then Client.init; waits for initComplete. */
	public void start() throws Exception {
		// The server comes first so the proxy properties are set before Client.init makes its
		// first request.
		startServer();
		startHost();
	}

	/** Starts the stand-in and points the JVM's HTTP proxy at it. */
	public void startServer() throws Exception {
		server = BillingStandIn.start();
		// These are the JVM's standard proxy properties, which HttpURLConnection honours. Every
		// request from HttpRequester, whatever its URL, therefore reaches the local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.port()));
	}

	/**
	 * Grants the SIM, network and permissions, starts the host and calls Client.init. ref=none
	 * runs a host without LanreVan.ref; ref=code also sets the ref data with Client.setRefInfo.
	 */
	public void startHost() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Grants these on the shadow application, so permission checks made by the SDK pass.
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.SEND_SMS",
				"android.permission.READ_SMS", "android.permission.RECEIVE_SMS", "android.permission.INTERNET",
				"android.permission.ACCESS_NETWORK_STATE");
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId(arg("imsi", "520011000000001"));
		shadowOf(tm).setImei(arg("imei", "356938035643809"));
		// Only network=wifi gives a Wi-Fi connection; an absent argument or any other value gives
		// a mobile one. NetworkUtils reads this type through getActiveNetworkInfo.
		boolean wifi = "wifi".equals(arg("network", "mobile"));
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// line=installed is the default. Any other value skips this, so a package-manager lookup
		// of that package name finds nothing.
		if ("installed".equals(arg("line", "installed"))) {
			PackageInfo line = new PackageInfo();
			line.packageName = "jp.naver.line.android";
			line.versionCode = 300;
			line.applicationInfo = new ApplicationInfo();
			line.applicationInfo.packageName = line.packageName;
			shadowOf(app.getPackageManager()).installPackage(line);
		}
		// Any non-empty ref value (none, code or anything else) makes HostActivity.getResources
		// return resources over an empty AssetManager, so the host's assets are not found.
		HostActivity.withoutRef = !"".equals(arg("ref", ""));
		// ref=code also sets the ref data, before init reads it.
		if ("code".equals(arg("ref", ""))) {
			Client.setRefInfo("en", "example-host-key", 101, "2001");
		}
		// setup() takes the activity through create, start and resume, so Client.init gets a
		// resumed activity.
		host = Robolectric.buildActivity(HostActivity.class).setup().get();
		screen = host;
		Client.init(host, host.initCallback);
		// Reset once init returns, so only what init does synchronously sees the bare resources;
		// later getResources calls return the normal ones.
		HostActivity.withoutRef = false;
		// At most 400 steps, each sleeping 25 ms and moving the looper 100 ms. If initComplete
		// never comes, initResults stays empty and Example skips the payment.
		for (int i = 0; i < 400 && host.initResults.isEmpty(); i++) {
			step();
		}
	}

	/** Lets the main thread run for a while, then plays the device's part once. */
	public void step() throws Exception {
		// The real sleep lets background threads such as HTTP calls make progress. idleFor then
		// moves the main looper's clock forward and runs the tasks that fall due.
		Thread.sleep(25);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Checks both the default manager and the system-service one. If they are the same object,
		// the first call clears the message and the second finds nothing.
		playSms(SmsManager.getDefault());
		playSms(app.getSystemService(SmsManager.class));
		playToast();
		playActivities();
		// playDialog runs before playOtp, so a code stored in otpCode during this step is typed
		// into the dialog on the next step.
		playDialog();
		playOtp();
		playTelcoConfirmation();
	}

	/** Steps until the host has the given number of results and the SDK is quiet, or it is stuck. */
	public void settle(int results) throws Exception {
		// Counts consecutive steps that already have enough results. Because payResults only
		// grows, the loop runs 40 steps from the one where the result arrives, so result dialogs
		// get played. It stops early on stuck, and after 2400 steps at most.
		int quiet = 0;
		for (int i = 0; i < 2400 && quiet < 40 && !stuck; i++) {
			step();
			quiet = host.payResults.size() >= results ? quiet + 1 : 0;
		}
	}

	private void playSms(SmsManager manager) throws Exception {
		ShadowSmsManager sms = shadowOf(manager);
		// Only the last sent message is read, so of two SMS sent within one step only the second
		// is played.
		ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
		if (sent == null) {
			return;
		}
		// Cleared so the same message is not reported again on the next step.
		sms.clearLastSentTextMessageParams();
		// sent=fail turns every send report into a generic failure.
		boolean ok = !"fail".equals(arg("sent", "ok"));
		System.out.println("device: SMS to " + sent.getDestinationAddress() + ": " + sent.getText() + (ok ? "" : " (not sent)"));
		sentSms.add(sent.getDestinationAddress() + ": " + sent.getText());
		// Fires the sent report with the result code, as the platform reports a send outcome. A
		// message sent without a sentIntent gets no report.
		PendingIntent report = sent.getSentIntent();
		if (report != null) {
			report.send(app, ok ? Activity.RESULT_OK : SmsManager.RESULT_ERROR_GENERIC_FAILURE, null);
		}
	}

	private void playToast() {
		// shownToastCount is cumulative over the run, so comparing it with toasts shows whether
		// anything new was shown.
		if (ShadowToast.shownToastCount() > toasts) {
			toasts = ShadowToast.shownToastCount();
			System.out.println("device: toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	/** The SMS the telco or the OTP server sends to this phone. */
	public void receiveSms(String from, String text) {
		// The platform's SMS_RECEIVED broadcast carries its PDUs under "pdus", with "format"
		// naming the 3GPP encoding for SmsMessage.createFromPdu.
		Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
		byte[] pdu = deliverPdu(from, text);
		intent.putExtra("pdus", new Object[] { pdu });
		intent.putExtra("format", "3gpp");
		System.out.println("device: SMS from " + from + ": " + text);
		app.sendBroadcast(intent);
	}

	/** A GSM SMS-DELIVER PDU from a numeric sender, the text in UCS-2. */
	static byte[] deliverPdu(String from, String text) {
		java.io.ByteArrayOutputStream pdu = new java.io.ByteArrayOutputStream();
		pdu.write(0x00);
		pdu.write(0x04);
		// Counts digits, not bytes: a sender of "2828" writes 4 here.
		pdu.write(from.length());
		pdu.write(0x81);
		// An odd number of digits is padded with F, so "12345" becomes "12345F".
		String digits = from.length() % 2 == 0 ? from : from + "F";
		for (int i = 0; i < digits.length(); i += 2) {
			// Each pair of digits is written with its two halves swapped: "12345F" gives the bytes
			// 0x21, 0x43 and 0xF5.
			pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
		}
		pdu.write(0x00);
		pdu.write(0x08);
		// The same fixed seven bytes go into every PDU this builds.
		byte[] time = { 0x62, 0x21, 0x71, 0x21, 0x00, 0x00, 0x00 };
		pdu.write(time, 0, time.length);
		// UTF-16BE uses two bytes for each character in the basic plane, so "OK" gives a body
		// length of 4. The length is written as a single byte.
		byte[] body = text.getBytes(java.nio.charset.StandardCharsets.UTF_16BE);
		pdu.write(body.length);
		pdu.write(body, 0, body.length);
		return pdu.toByteArray();
	}

	private void playOtp() {
		// Polled on every step. It stays null until the server holds a code for the phone
		// argument, which defaults to "".
		String code = server.otpFor(arg("phone", ""));
		if (code == null || done.contains("otp")) {
			return;
		}
		done.add("otp");
		// otp=sms delivers the code by SMS. With otp absent, the default "type" matches neither
		// "sms" nor "none", so the code goes into otpCode for the dialog. otp=none means nobody
		// enters the code.
		if ("sms".equals(arg("otp", "type"))) {
			receiveSms("2828", "Your verification code is " + code);
		} else if (!"none".equals(arg("otp", "type"))) {
			args.put("otpCode", code);
		}
	}

	/** Once xl, indosat or hutchison has the submitted number, the telco asks by SMS to confirm. */
	private void playTelcoConfirmation() {
		String phone = arg("phone", "");
		// A leading 0 becomes the 62 prefix before the lookup, so "0811" is looked up as "62811".
		String telco = server.confirmingTelco(phone.startsWith("0") ? "62" + phone.substring(1) : phone);
		// The telco is checked before done.add, so "confirmation" is recorded only once a telco
		// has the number. After that, the message is never sent again.
		if (telco == null || !done.add("confirmation")) {
			return;
		}
		// The first two telco names checked get 9911 and 9901; every other name gets 9989.
		String from = "xl".equals(telco) ? "9911" : "indosat".equals(telco) ? "9901" : "9989";
		// The amount in the text comes from the price argument, which defaults to 1000, not from
		// what the SDK charged.
		receiveSms(from, telco.toUpperCase() + ": Reply YES to confirm the payment of Rp" + arg("price", "1000") + ".");
	}

	private void playActivities() throws Exception {
		// Each call takes one started intent, so several started within one step are handled over
		// the next steps.
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next == null) {
			return;
		}
		// Built from the SDK's own intent, so the activity sees the intent's extras. setup() takes
		// it through create, start and resume before the page is played.
		if (next.getComponent() != null && next.getComponent().getClassName().equals(BankActivity.class.getName())) {
			ActivityController<BankActivity> bank = Robolectric.buildActivity(BankActivity.class, next).setup();
			screen = bank.get();
			playBankPage(bank.get());
		} else if (next.getComponent() != null && next.getComponent().getClassName().equals(PayUIActivity.class.getName())) {
			screen = Robolectric.buildActivity(PayUIActivity.class, next).setup().get();
			playPayScreen(screen);
		} else {
			// Any other intent, such as one opening a URI, is only printed; nothing is launched
			// for it.
			System.out.println("device: opened " + next.getAction() + " " + next.getData());
		}
	}

	/**
	 * The bank's page: the WebView loads it from the server and its script calls
	 * entry.callback(json) with the page's answer; or the user leaves it (page=cancel, page=back),
	 * or waits (page=wait).
	 */
	private void playBankPage(BankActivity bank) throws Exception {
		// The view is looked up by its resource name in the app's package through id().
		WebView web = (WebView) bank.findViewById(id("wb_content"));
		// The shadow only records the URL; nothing has been fetched at this point.
		String url = shadowOf(web).getLastLoadedUrl();
		System.out.println("device: bank page " + url);
		String page = arg("page", "");
		if ("cancel".equals(page)) {
			tap(bank.findViewById(id("btn_back")));
		} else if ("back".equals(page)) {
			// Pressed twice. Whether the first press is taken by the WebView's history or by the
			// activity depends on BankActivity.
			bank.onBackPressed();
			bank.onBackPressed();
		} else if ("wait".equals(page)) {
			// With stuck set, settle stops, leaving the page unanswered.
			stuck = true;
		} else {
			// This goes through the proxy properties to BillingStandIn. Its whole response body is
			// handed to the page callback as the JSON answer.
			java.net.URLConnection load = new java.net.URL(url).openConnection();
			bankPageCalls(new String(load.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8));
		}
	}

	/** The bank page's script calls entry.callback(json) on the screen's WebView. */
	public void bankPageCalls(String json) throws Exception {
		// The shadow returns the object the SDK registered on this WebView under the name "entry".
		// screen must be the bank activity at this point.
		Object entry = shadowOf((WebView) screen.findViewById(id("wb_content"))).getJavascriptInterface("entry");
		System.out.println("device: page calls entry.callback(" + json + ")");
		java.lang.reflect.Method callback = entry.getClass().getMethod("callback", String.class);
		// The method is public, but invoking it by reflection fails when its class is not public,
		// as with an anonymous class, unless it is made accessible.
		callback.setAccessible(true);
		callback.invoke(entry, json);
	}

	/**
	 * Dialogs are told apart by the views they contain, checked in this order, and the first match
	 * wins.
	 */
	private void playDialog() throws Exception {
		Dialog d = topDialog();
		// A dialog without a window is skipped on this step.
		if (d == null || d.getWindow() == null) {
			return;
		}
		if (view(d, "tv_payment_price") != null) {
			// Keyed to this dialog instance, so a dialog that stays open is tapped once, while a
			// new instance of the same kind is played again.
			once(d, "result", () -> {
				System.out.println("device: result dialog: " + text(d, "tv_title") + " | " + text(d, "tv_payment_price")
						+ " | " + text(d, "tv_payment_channel") + " | " + text(d, "tv_payment_desc"));
				tap(view(d, "btn_ok"));
			});
		} else if (view(d, "btn_offline_goto_tips") != null && view(d, "paybyNo").getVisibility() == View.VISIBLE) {
			once(d, "atm", () -> {
				String tap = arg("tap", "mandiri");
				System.out.println("device: ATM choice dialog, tap " + tap);
				// The tap argument picks one of three buttons, and paybyNo is tapped for any value
				// matching neither name.
				tap(view(d, "mandiri".equals(tap) ? "btn_offline_goto_tips" : "permata".equals(tap) ? "btn_offline_concel" : "paybyNo"));
			});
		} else if (view(d, "tv_offline_channel") != null) {
			once(d, "code", () -> {
				System.out.println("device: payment code dialog: " + text(d, "tv_offline_channel") + " | code "
						+ text(d, "tv_offline_paymentcode") + " | fee " + text(d, "tv_offline_fee") + " | price " + text(d, "tv_offline_price"));
				tap(view(d, "btn_offline_concel"));
			});
		} else if (view(d, "payEdit") != null) {
			playCardDialog(d);
		} else if (view(d, "rg_telco") != null) {
			playTelcoDialog(d);
		} else if (d instanceof android.app.AlertDialog && ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE) != null
				&& ((android.app.AlertDialog) d).getButton(Dialog.BUTTON_POSITIVE).getVisibility() == View.VISIBLE) {
			once(d, "tips", () -> {
				boolean cancel = "cancel".equals(arg("confirm", "ok"));
				System.out.println("device: tips dialog, tap " + (cancel ? "Cancel" : "OK"));
				tap(((android.app.AlertDialog) d).getButton(cancel ? Dialog.BUTTON_NEGATIVE : Dialog.BUTTON_POSITIVE));
			});
		}
	}

	/** The dialog on top: the last one shown that is still showing (a loading view may have closed above it). */
	private static Dialog topDialog() {
		java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks from the newest dialog down. A newer dialog that has been dismissed is skipped, so
		// the one left showing under it is returned.
		for (int i = shown.size() - 1; i >= 0; i--) {
			if (shown.get(i).isShowing()) {
				return shown.get(i);
			}
		}
		return null;
	}

	private void playCardDialog(Dialog d) throws Exception {
		once(d, "card", () -> {
			// tap=close dismisses the dialog with paybyNo without typing anything.
			if ("close".equals(arg("tap", ""))) {
				System.out.println("device: card dialog, tap close");
				tap(view(d, "paybyNo"));
				return;
			}
			if ("home".equals(arg("tap", ""))) {
				System.out.println("device: card dialog, press home");
				// Stands in for the home key with the close-system-dialogs broadcast and the
				// reason "homekey"; the dialog itself is not touched.
				app.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
				return;
			}
			// type writes only to visible text views, so fields hidden for this channel are left
			// empty.
			type(d, "payEdit", arg("card", ""));
			type(d, "Bluep_paySerialNoEdit", arg("serial", ""));
			String[] unipin = arg("unipin", "").split(",");
			// Exactly six comma-separated parts are needed: "a,b,c,d,e,f" fills the six fields in
			// order. With the argument absent, "".split(",") gives one element and nothing is
			// typed.
			if (unipin.length == 6) {
				String[] ids = { "et_Seral_first", "et_Seral_second", "et_Seral_third", "et_Seral_fourth", "et_unipin_first_input", "et_unipin_last_input" };
				for (int i = 0; i < 6; i++) {
					type(d, ids[i], unipin[i]);
				}
			}
			System.out.println("device: card dialog, card=" + arg("card", "") + " serial=" + arg("serial", "") + ", tap pay");
			tap(view(d, "paybyYes"));
			// If the dialog stays open with its tip visible, the tip is printed and the dialog is
			// closed. Under the "card" key only one payment attempt is made per dialog.
			if (d.isShowing() && view(d, "payTip").getVisibility() == View.VISIBLE) {
				System.out.println("device: card dialog tip: " + text(d, "payTip") + "; tap close");
				tap(view(d, "paybyNo"));
			}
		});
	}

	/**
	 * The Indonesian telco dialog: the user picks a telco if told to, types the number and
	 * confirms; then sends the keyword SMS it shows, or types the OTP and confirms again.
	 */
	private void playTelcoDialog(Dialog d) throws Exception {
		if ("cancel".equals(arg("tap", ""))) {
			// Once cancelled, the method returns before any other reaction, so nothing more is
			// played in this dialog.
			once(d, "telco-cancel", () -> {
				System.out.println("device: telco dialog, tap cancel");
				tap(view(d, "btn_cancel"));
			});
			return;
		}
		once(d, "telco", () -> {
			if (args.containsKey("pick")) {
				// Clicking the radio button first changes which panel is visible, and the checks
				// below read the panel after that.
				view(d, "rb_" + args.get("pick")).performClick();
			}
			String phone = arg("phone", "");
			String panel = "";
			// The two panel views are checked in order. When neither is visible, the third panel's
			// field is assumed.
			if (view(d, "view_telkomsel").getVisibility() == View.VISIBLE) {
				panel = "telkomsel";
				type(d, "et_telkomsel_phone", phone);
			} else if (view(d, "view_others").getVisibility() == View.VISIBLE) {
				panel = "others";
				type(d, "et_bluep_phone", phone);
				if ("yes".equals(arg("auto", "")) && view(d, "cb_auto").getVisibility() == View.VISIBLE) {
					// tap toggles a CheckBox, so a box that is already ticked would be unticked
					// here.
					tap(view(d, "cb_auto"));
					panel += ", auto reply ticked";
				}
			} else {
				panel = "smartfren";
				type(d, "et_smartfren_phone", phone);
				if ("sms".equals(arg("otp", "")) && view(d, "cb_smartfren_auto").getVisibility() == View.VISIBLE) {
					tap(view(d, "cb_smartfren_auto"));
					panel += ", read code from SMS ticked";
				}
			}
			// A toast raised during the confirm tap is printed at once and sets stuck, which ends
			// settle.
			int before = ShadowToast.shownToastCount();
			System.out.println("device: telco dialog (" + panel + "), phone=" + phone + ", tap confirm");
			tap(view(d, "btn_lanrevan_opt_confirm"));
			if (ShadowToast.shownToastCount() > before) {
				playToast();
				stuck = true;
			}
		});
		// Checked on every step, not only right after the confirm tap, so step two is played as
		// soon as the server's reply shows it.
		if (view(d, "telkomsel_step2").getVisibility() == View.VISIBLE) {
			once(d, "keyword", () -> {
				System.out.println("device: telco dialog shows: " + text(d, "tv_telkomsel_keyword"));
				// isShown is false when the view or any of its ancestors is not visible.
				if (!view(d, "ll_send_buttons").isShown()) {
					System.out.println("device: no send buttons; the user sends that SMS by hand");
					stuck = true;
					return;
				}
				// Auto send is used when its button is visible, unless send=edit.
				boolean auto = view(d, "btn_auto_send").getVisibility() == View.VISIBLE && !"edit".equals(arg("send", ""));
				System.out.println("device: tap " + (auto ? "auto send" : "help edit"));
				tap(view(d, auto ? "btn_auto_send" : "btn_help_edit"));
			});
		}
		TextView otp = (TextView) view(d, "et_smartfren_opt");
		// Typed only into an empty field, so a code already filled in is kept. If the field is
		// hidden, type skips it and the next step tries again, since otpCode stays in args.
		if (args.containsKey("otpCode") && otp.length() == 0) {
			type(d, "et_smartfren_opt", args.get("otpCode"));
		}
		if (otp.getVisibility() == View.VISIBLE && otp.isShown() && otp.length() > 0) {
			// A key separate from "telco" lets the same confirm button be tapped a second time for
			// the code.
			once(d, "otp", () -> {
				System.out.println("device: OTP " + otp.getText() + " in the dialog, tap confirm");
				tap(view(d, "btn_lanrevan_opt_confirm"));
			});
		}
	}

	/** The SDK's pay screen: pick the channel, fill the card fields if any, pay. */
	private void playPayScreen(Activity ui) throws Exception {
		// text(View) returns "" for a missing view, because instanceof is false for null.
		System.out.println("device: pay screen: " + text(ui.findViewById(id("tv_props_name"))) + " | "
				+ text(ui.findViewById(id("tv_price"))) + " | " + text(ui.findViewById(id("tv_channel_name"))));
		if (args.containsKey("channel")) {
			tap(ui.findViewById(id("ll_channel")));
			// Reads the popup the channel tap just opened from the shadow application.
			PopupWindow pop = shadowOf(app).getLatestPopupWindow();
			ListView list = laidOut((ListView) pop.getContentView().findViewById(id("listview")));
			StringBuilder rows = new StringBuilder();
			for (int i = 0; i < list.getCount(); i++) {
				rows.append(i == 0 ? "" : ",").append(list.getItemAtPosition(i));
			}
			System.out.println("device: channel list " + rows + ", pick " + args.get("channel"));
			// The match ignores case and compares with each row's toString. No match sets stuck
			// and stops before paying.
			if (!pick(list, args.get("channel"))) {
				System.out.println("device: no such channel in the list");
				stuck = true;
				return;
			}
		}
		// Each pair gives a view id and the argument to type into it. Only visible fields are
		// filled.
		for (String[] field : new String[][] { { "et_card_no", "card" }, { "et_serial_no", "serial" } }) {
			View v = ui.findViewById(id(field[0]));
			if (v.getVisibility() == View.VISIBLE) {
				((TextView) v).setText(arg(field[1], ""));
				System.out.println("device: type " + field[1] + "=" + arg(field[1], ""));
			}
		}
		System.out.println("device: pay screen, " + text(ui.findViewById(id("tv_channel_name"))) + ", tap pay");
		tap(ui.findViewById(id("btn_pay")));
		PopupWindow tip = shadowOf(app).getLatestPopupWindow();
		// A popup still showing on an activity that is not finishing is taken as an error tip and
		// ends the run.
		if (!ui.isFinishing() && tip != null && tip.isShowing()) {
			System.out.println("device: error tip: " + text(tip.getContentView().findViewById(id("tv_error_msg"))));
			stuck = true;
		}
	}

	static String text(View v) {
		return v instanceof TextView ? ((TextView) v).getText().toString() : "";
	}

	interface Act {
		void run() throws Exception;
	}

	/**
	 * Runs act only the first time its key is added. For example, "card" plus an identity hash of
	 * 12345678 gives the key "card12345678".
	 */
	void once(Object thing, String what, Act act) throws Exception {
		String key = what + System.identityHashCode(thing);
		if (done.add(key)) {
			act.run();
		}
	}

	int id(String name) {
		// The SDK's views are looked up by name in the app's package resources. getIdentifier
		// returns 0 for a name it does not know.
		return app.getResources().getIdentifier(name, "id", app.getPackageName());
	}

	View view(Dialog d, String name) {
		return d.findViewById(id(name));
	}

	String text(Dialog d, String name) {
		View v = view(d, name);
		return v instanceof TextView ? ((TextView) v).getText().toString() : "";
	}

	/**
	 * A hidden view or one that is not a TextView is left as it is, without any notice.
	 */
	void type(Dialog d, String name, String value) {
		View v = view(d, name);
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			((TextView) v).setText(value);
		}
	}

	void tap(View v) {
		// A CheckBox is flipped with setChecked, which fires its checked-change listener. Any
		// other view gets performClick, so v must not be null.
		if (v instanceof CheckBox) {
			((CheckBox) v).setChecked(!((CheckBox) v).isChecked());
		} else {
			v.performClick();
		}
	}

	/** The screen lays a shown popup's list out, and the list reads its rows then. */
	public static ListView laidOut(ListView list) {
		// Measured at exactly 1080 wide and at most 1920 high, then laid out at its measured size.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
		list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
		return list;
	}

	/** Taps the row of a list whose text is the given one. */
	static boolean pick(AdapterView<?> list, String text) {
		for (int i = 0; i < list.getCount(); i++) {
			if (text.equalsIgnoreCase(String.valueOf(list.getItemAtPosition(i)))) {
				// Taps the first matching row with a view built by the adapter, passing the
				// position as the row id.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return true;
			}
		}
		return false;
	}

	/** Calls the LanreVan method of a job with the arguments given. */
	public void pay(String job) {
		LanreVan lv = LanreVan.getInstance();
		// Both flags are static and true only for the exact value "true".
		LanreVan.setShowResult("true".equals(arg("showResult", "false")));
		LanreVan.setLandscape("true".equals(arg("landscape", "false")));
		// The default is "T" plus the clock in milliseconds modulo 100000000, so 1234567890123
		// gives "T67890123".
		String tranId = arg("tranId", "T" + System.currentTimeMillis() % 100000000);
		String price = arg("price", "1000");
		String props = arg("propsName", "gems");
		boolean showDialog = !"false".equals(arg("showDialog", "true"));
		// A smsId that is not a number throws NumberFormatException before any call is made.
		int smsId = Integer.parseInt(arg("smsId", "1"));
		switch (job) {
		case "sms":
			lv.payBySMS(host, tranId, arg("currency", "THB"), price, smsId, props, showDialog, host.payCallback);
			break;
		case "smsv2":
			lv.payBySMSV2(host, tranId, arg("currency", "THB"), price, smsId, props, arg("telco", ""), showDialog, host.payCallback);
			break;
		case "cashcard":
			lv.payByCashcard(host, arg("consumerId", "c1"), tranId, props, arg("chargeCode", "truemoney"),
					args.containsKey("cardNum") ? args.get("cardNum") : null, args.get("serialNum"), host.payCallback);
			break;
		case "bank":
			lv.payByBank(host, tranId, arg("currency", "THB"), price, props, arg("chargeCode", "bankcharge"), showDialog, host.payCallback);
			break;
		case "offline":
			lv.payByOffline(host, tranId, arg("consumerId", "c1"), arg("currency", "IDR"), price, props, arg("chargeCode", "otc"), showDialog, host.payCallback);
			break;
		case "wallet":
			lv.payByWallet(host, arg("consumerId", "c1"), tranId, arg("currency", "THB"), price, props, arg("chargeCode", "line"),
					arg("scheme", "lanrevan://example"), showDialog, host.payCallback);
			break;
		case "ui":
			lv.payByUI(host, arg("currency", "THB"), arg("consumerId", "c1"), price, props, smsId, args.get("scheme"), host.payCallback);
			break;
		case "query":
			lv.queryTrans(host, host.payCallback, tranId, arg("cp", "SMS"), Integer.parseInt(arg("paySuccess", "200")));
			break;
		default:
			// Any word other than the listed jobs ends the run here; Example still calls stop in
			// its finally block.
			throw new IllegalArgumentException("unknown job " + job);
		}
	}

	public void stop() {
		// The server is stopped only if startServer ran, while Client.exit is always called.
		if (server != null) {
			server.stop();
		}
		Client.exit();
	}

	/** Parses name=value words. */
	public static Map<String, String> parse(String[] words) {
		Map<String, String> m = new HashMap<String, String>();
		for (String w : words) {
			int eq = w.indexOf('=');
			// Words with no '=' or starting with '=' are skipped, which drops the job word. Values
			// split at the first '=', so "price=10=2" maps price to "10=2". A later repeat of a
			// name overwrites the earlier one.
			if (eq > 0) {
				m.put(w.substring(0, eq), w.substring(eq + 1));
			}
		}
		return m;
	}
}
