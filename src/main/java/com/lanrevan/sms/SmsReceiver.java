package com.lanrevan.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.lanrevan.base.log.PayLogger;
import com.lanrevan.base.util.SmsSender;
import com.lanrevan.core.pay.BlueManager;
import com.lanrevan.data.Billing;
import com.lanrevan.data.Config;
import com.lanrevan.data.ErrorCode;
import com.lanrevan.pay.Client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * While registered, answers the telco's confirmation SMS as the telco tip says ("Reply YES to
 * ..."): the first incoming SMS that contains the reply word gets that word sent back to its
 * sender through SmsSender, which reports the result with what=2. Then it unregisters itself.
 */
public class SmsReceiver extends BroadcastReceiver {

    private static final Pattern REPLY = Pattern.compile("Reply (\\w+)");

    private final Billing billing;

    public SmsReceiver(Billing billing) {
        this.billing = billing;
    }

    public void register() {
        IntentFilter filter = new IntentFilter(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
        // SMS_RECEIVED comes from the telephony process, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            billing.getActivity().registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
        } else {
            billing.getActivity().registerReceiver(this, filter);
        }
    }

    /**
     * Unregisters the given receiver; unregistering twice does nothing.
     */
    public void unregister(SmsReceiver receiver) {
        try {
            billing.getActivity().unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages.length == 0) {
            return;
        }
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            body.append(message.getMessageBody());
        }
        String tip = Client.m_DcbInfo.getTelcoTip(Client.telcoName);
        Matcher matcher = REPLY.matcher(tip);
        if (!matcher.find()) {
            unregister(this);
            billing.desc = "no reply word in the " + Client.telcoName + " tip: " + tip;
            BlueManager.mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.ERROR, 0, billing);
            return;
        }
        String word = matcher.group(1);
        // Only the SMS that asks for the reply word is answered; others are left alone.
        if (!body.toString().contains(word)) {
            return;
        }
        unregister(this);
        String sender = messages[0].getOriginatingAddress();
        PayLogger.info("reply " + word + " to " + sender);
        if (!SmsSender.send(billing, sender, word)) {
            BlueManager.mExecuteCallback.onExecute(Config.SHOW_FINAL_RESULT, ErrorCode.SMS_SEND_FAILED, 0, billing);
        }
    }
}
