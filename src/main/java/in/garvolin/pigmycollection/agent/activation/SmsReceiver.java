/*
 * Receives incoming-SMS broadcasts and rebuilds the message from its PDUs. It checks the sender
 * address with its first three characters removed. If that equals TESTIN, ignoring case, it passes
 * the body to the ActivationOtpListener given at construction and aborts the broadcast.
 * AgentVerificationActivity registers it at runtime and acts as the listener.
 */
package in.garvolin.pigmycollection.agent.activation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.util.Log;

public class SmsReceiver extends BroadcastReceiver {

    /**
     * Called for each matching part; it is not checked for null.
     */
    private ActivationOtpListener handler;

    public SmsReceiver(ActivationOtpListener activationOtpListener) {
        Log.d("in.example","SMS REceiver initialized. Handler: "+activationOtpListener);
        handler = activationOtpListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(context.getPackageName(),"Message received. Handler: "+handler);
        if (intent.getAction().equals(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)) {
            Bundle bundle = intent.getExtras();
            SmsMessage[] msgs = null;
            String messageBody = "";

            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            int phoneType = telephonyManager.getPhoneType();
            // 3GPP is the default PDU format and a CDMA phone switches it to 3GPP2; either is used
            // only when the broadcast names no format of its own.
            String defaultFormat = "3gpp";
            if(phoneType == TelephonyManager.PHONE_TYPE_CDMA) {
                defaultFormat = "3gpp2";
            }
            String format = bundle.getString("format");
            if(format == null || format.length() == 0) {
                format = defaultFormat;
            }

            if (bundle != null)
            {
                try{
                    Object[] pdus = (Object[]) bundle.get("pdus");
                    msgs = new SmsMessage[pdus.length];
                    for (int i=0; i<msgs.length; i++){
                        // The createFromPdu overload that takes a format exists from Android M;
                        // older releases use the single-argument form.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i], format);
                        } else {
                            msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                        }
                        String msgSender = msgs[i].getOriginatingAddress();
                        // Bodies add up across the PDUs of a multi-part message, so for a matching
                        // sender the listener is called once per part with the text so far. The
                        // last call carries the full message.
                        messageBody += msgs[i].getMessageBody();
                        // drop the first three characters of the sender address
                        msgSender = msgSender.substring(3);
                        Log.d(context.getPackageName(),"Message From: "+msgSender);
                        if (msgSender.equalsIgnoreCase("TESTIN")) {
                            Log.d(context.getPackageName(),"Message from activation sender");
                            handler.onOtpReceived(messageBody);
                            // abortBroadcast has effect only on ordered broadcasts; here it keeps
                            // lower-priority receivers from getting the matching SMS.
                            abortBroadcast();
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }

        }
    }

}
