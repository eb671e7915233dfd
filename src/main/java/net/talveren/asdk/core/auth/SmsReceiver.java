/*
 * Broadcast receiver that pulls pin codes out of incoming SMS. getIntentFilter supplies the filter
 * for the SMS-received action used when registering it. onReceive decodes each PDU, keeps only
 * messages from two fixed sender addresses, extracts a four-digit code and passes it to the
 * listener. setListener can replace that listener at any time.
 */
package net.talveren.asdk.core.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.SmsMessage;

import net.talveren.asdk.core.RR;

public class SmsReceiver extends BroadcastReceiver implements ISmsReceiver {

    static final String SMS_RECEIVED_ACTION = "android.provider.Telephony.SMS_RECEIVED";
    private static final String SMS_ORIGINATING_ADDRESS_FOR_TEST = "testG";
    private static final String SMS_ORIGINATING_ADDRESS = "GREE";

    private SmsListener mListener;

    private IntentFilter mIntentFilter;

    public SmsReceiver(SmsListener listener) {
        mListener = listener;
    }

    @Override
    public void setListener(SmsListener listener) {
        mListener = listener;
    }

    @Override
    public IntentFilter getIntentFilter() {
        // Built on the first call and cached, so every call returns the same filter instance.
        if (null == mIntentFilter) {
            mIntentFilter = new IntentFilter();
            mIntentFilter.addAction(SMS_RECEIVED_ACTION);
        }
        return mIntentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                Object[] pdusObj = (Object[]) bundle.get("pdus");
                // A single broadcast can carry several PDUs. Each is handled on its own, so the
                // listener may fire more than once per broadcast.
                for (Object pdu : pdusObj) {
                    SmsMessage message = SmsMessage.createFromPdu((byte[]) pdu);
                    String address = message.getOriginatingAddress();
                    if (SMS_ORIGINATING_ADDRESS.equals(address)
                            || SMS_ORIGINATING_ADDRESS_FOR_TEST.equals(address)) {
                        String pincode = extractPinCode(context, message);
                        if (pincode != null && mListener != null) {
                            mListener.onReceived(pincode);
                        }
                    }
                }
            }
        }
    }

    /**
     * If the body starts with a configured prefix, the code is the four characters right after it;
     * otherwise it is the first four characters. For example, a prefix of "Code:" (length 5) with
     * the body "Code:1234 ..." gives substring(5, 9) = "1234". If a prefix matches but fewer than
     * four characters follow, the result is null with no fallback to the body's start.
     */
    private String extractPinCode(Context context, SmsMessage msg) {
        String pincode = null;

        if (msg != null) {
            String msgBody = msg.getMessageBody();
            String prefix = getSmsBodyPrefix(context, msgBody);
            if (prefix != null) {
                int start = prefix.length();
                int end = start + "XXXX".length();
                if (end <= msgBody.length()) {
                    pincode = msgBody.substring(start, end);
                }
            } else if (msgBody != null && "XXXX".length() <= msgBody.length()) {
                pincode = msgBody.substring(0, "XXXX".length());
            }

            // 数字のみかチェック
            if (pincode != null && !pincode.matches("\\d*")) {
                pincode = null;
            }
        }

        return pincode;
    }

    private String getSmsBodyPrefix(Context context, String msgBody) {
        String prefix = null;
        if (msgBody != null) {
            Resources res = context.getResources();
            // Prefixes come from a string-array resource. If several match, the first in array
            // order is returned.
            String[] prefixes = res.getStringArray(RR.array("gree_sms_filter_array"));
            for (String p : prefixes) {
                if (msgBody.startsWith(p)) {
                    prefix = p;
                    break;
                }
            }
        }
        return prefix;
    }

    public static interface SmsListener {
        public void onReceived(String pincode);
    }
}
