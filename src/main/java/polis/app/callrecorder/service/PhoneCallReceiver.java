/*
 * Watches phone call broadcasts and starts or stops CallRecorderService to record each call.
 * onReceive loads AppSettings and passes the intent to handleCallIntent. That method either stores
 * the number from an outgoing call broadcast or maps the phone state extra to a TelephonyManager
 * state for onCallStateChanged. Static fields carry the last state, the call direction, the number
 * and a second-call flag from one broadcast to the next, because each state only makes sense
 * against the one before it. Recording starts from a main-thread Handler after a configured delay
 * and stops on the return to idle.
 */
package polis.app.callrecorder.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import polis.app.callrecorder.Logger;
import polis.app.callrecorder.storage2.AppSettings;

public class PhoneCallReceiver extends BroadcastReceiver {

    /**
     * Previous state seen by onCallStateChanged, static so every receiver instance compares
     * against the same history. It starts as idle, so the first off-hook after start-up counts as
     * an outgoing call.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    /**
     * True once the current call has rung on this device. It picks the incoming or outgoing branch
     * on idle and is cleared when off-hook follows any state other than ringing.
     */
    private static boolean incomingCall;
    /**
     * Number handed to the recording service, set by an outgoing call broadcast or by a ringing
     * state. It is read only when a delayed start fires, so it holds whatever value is newest at
     * that moment.
     */
    private static String phoneNumber;
    /**
     * Set when ringing follows off-hook, meaning a second call arrived during an active one. It
     * stops the next off-hook from starting another recording and is cleared on idle.
     */
    private static boolean incomingCallDuringRecording = false;
    /**
     * Application context kept for the delayed start and for stopping the service, both of which
     * run after onReceive has returned.
     */
    private Context context;

    AppSettings settings;

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.log("PhoneCallReceiver", "Receiver called");
        if (intent == null) {
            return;
        }
        // Settings are loaded before any state handling, because onCallStateChanged and the
        // delayed starts read the delays and the recording switch from them.
        settings = AppSettings.getInstance();
        settings.init(context);
        this.context = context.getApplicationContext();
        handleCallIntent(intent);
    }

    private void handleCallIntent(Intent intent) {
        if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
            Logger.log("PhoneCallReceiver", "Start recording service on outgoing call");
            // The number is only stored here; recording is started later by the off-hook state
            // that follows, not by this broadcast.
            phoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            Logger.log("PhoneCallReceiver", "OUT phone number = " + phoneNumber);
            if (phoneNumber == null) {
                if (intent.getExtras() != null) {
                    phoneNumber = intent.getExtras().getString(Intent.EXTRA_PHONE_NUMBER);
                    Logger.log("PhoneCallReceiver", "OUT phone number (second try) = " + phoneNumber);
                }
            }
        } else {
            // The state is read from the intent first and then from its extras bundle; with
            // neither, the broadcast is ignored.
            String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            if (phoneState == null) {
                if (intent.getExtras() != null) {
                    phoneState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                }
            }

            if (phoneState == null) {
                return;
            }

            // tempNum ends as the incoming number extra, as the phone number extra when that is an
            // empty string, or as an empty string when the incoming extra is missing; only a
            // ringing state stores it.
            String tempNum = "";
            if (intent.getExtras() != null) {
                tempNum = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
            }
            if (tempNum != null) {
                if (tempNum.isEmpty()) {
                    tempNum = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                }
            } else {
                tempNum = "";
            }
            // An unrecognised state string keeps CALL_STATE_IDLE, and is handled
            // as the end of a call.
            int state = TelephonyManager.CALL_STATE_IDLE;
            if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                state = TelephonyManager.CALL_STATE_IDLE;
            } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                state = TelephonyManager.CALL_STATE_RINGING;
            }
            onCallStateChanged(state, tempNum);
        }
    }

    /**
     * A small state machine keyed on the pair of last and new state. Idle, ringing, off-hook, idle
     * is an answered incoming call; idle, off-hook, idle is an outgoing call; off-hook, ringing,
     * off-hook is a second call during a recording, which starts nothing new.
     */
    private void onCallStateChanged(int state, String number) {
        if (lastState == state) {
            //No change, debounce extras
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                Logger.log("PhoneCallReceiver", "CALL_STATE_RINGING");
                Logger.log("PhoneCallReceiver", "lastState = " + String.valueOf(lastState));
                // The call is marked incoming even when another call is already active, so the
                // next idle takes the incoming branch.
                incomingCall = true;
                phoneNumber = number;
                Logger.log("PhoneCallReceiver", "savedNumer = " + phoneNumber);

                //Check if incoming call appears during recording by outgoing
                if (lastState == TelephonyManager.CALL_STATE_OFFHOOK) {
                    incomingCallDuringRecording = true;
                }
                Logger.log("PhoneCallReceiver", "incomingCallDuringRecording = " + String.valueOf(incomingCallDuringRecording));
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                Logger.log("PhoneCallReceiver", "CALL_STATE_OFFHOOK");
                // Off-hook reached from idle, the only other state that can get here, is treated
                // as an outgoing call.
                if ((lastState != TelephonyManager.CALL_STATE_RINGING)){ //Ringing state is skipped
                    incomingCall = false;
                    Logger.log("PhoneCallReceiver", "onCallStateChanged: OUT phoneNumber = " + phoneNumber);
                    // The delay in milliseconds is 100 plus the setting times 1000, so a setting
                    // of 2 gives 2100 ms.
                    long delay = (long)(100 + settings.getOutgoingDelay() * 1000);
                    Logger.log("PhoneCallReceiver", "Delay for outgoing = " + String.valueOf(delay));
                    Handler handler = new Handler(Looper.getMainLooper());
                    // The start is posted rather than run here, so phoneNumber and the recording
                    // switch are read when it fires; the Handler holds this receiver instance
                    // until then.
                    handler.postDelayed(this::startOutgoingRecording, delay);
                } else { //Now incoming call
                    incomingCall = true;
                    Logger.log("PhoneCallReceiver", "incomingCallDuringRecording = " + String.valueOf(incomingCallDuringRecording));
                    // A second call answered during a recording leaves the running recording as it
                    // is.
                    if (!incomingCallDuringRecording) {
                        long delay = (long)(100 + settings.getIncomingDelay() * 1000);
                        Logger.log("PhoneCallReceiver", "Delay for incoming = " + String.valueOf(delay));
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(this::startIncomingRecording, delay);
                    }
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle-   this is the end of a call.  What type depends on previous state(s)
                incomingCallDuringRecording = false;
                Logger.log("PhoneCallReceiver", "CALL_STATE_IDLE");

                // All three end cases stop the service the same way when recording is enabled;
                // only the log messages differ.
                if ((lastState == TelephonyManager.CALL_STATE_RINGING)) {
                    //Ring but no pickup-  a miss
                    Logger.log("PhoneCallReceiver", "lastState = " + String.valueOf(lastState));
                    if (settings.isRecordingEnabled()) {
                        stopRecordingService();
                    }
                } else if (incomingCall) {
                    Logger.log("PhoneCallReceiver", "Stop recording service for incoming");
                    Logger.log("PhoneCallReceiver", "!!!phoneNumber = " + phoneNumber);
                    //Recording stopped after receiving an incoming call
                    if (settings.isRecordingEnabled()) {
                        stopRecordingService();
                    }
                } else {
                    Logger.log("PhoneCallReceiver", "Stop recording service for outgoing");
                    Logger.log("PhoneCallReceiver", "!!!phoneNumber = " + phoneNumber);
                    //Recording stopped after making outgoing call
                    if (settings.isRecordingEnabled()) {
                        stopRecordingService();
                    }
                }
                break;
        }
        // Saved only after the switch, so each case above still sees the previous state.
        lastState = state;
    }

    private void startOutgoingRecording() {
        // Start recording on outgoing call
        Logger.log("PhoneCallReceiver", "Start recording service on outgoing call");
        if (settings.isRecordingEnabled()) {
            startRecordingService(phoneNumber, true);
        }
    }

    private void startIncomingRecording() {
        // Start recording on incoming call
        Logger.log("PhoneCallReceiver", "Start recording service on incoming call");
        if (settings.isRecordingEnabled()) {
            startRecordingService(phoneNumber, false);
        }
    }

    /**
     * Checks the live call state when the delayed start fires; if the call ended during the delay,
     * nothing is started.
     */
    private void startRecordingService(String phoneNumber, boolean outgoingType) {
        boolean isCallActive = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getCallState() != TelephonyManager.CALL_STATE_IDLE;

        if (isCallActive) {
            Intent startIntent = new Intent(context, CallRecorderService.class);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Passes the number as PhoneNumber and the direction as Out or In under CallState.
            startIntent.putExtra("PhoneNumber", phoneNumber);
            if (outgoingType) {
                startIntent.putExtra("CallState", "Out");
            } else {
                startIntent.putExtra("CallState", "In");
            }
            // From API 26 (Android 8.0) an app in the background must use startForegroundService
            // to start a service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(startIntent);
            } else {
                context.startService(startIntent);
            }
            Logger.log("AppController", "Recording Service started!!!");
        } else {
            Logger.log("AppController", "Call is ended - service was not started!!!");
        }
    }

    /**
     * Called on every return to idle while recording is enabled, including a missed call for which
     * no recording was started.
     */
    public void stopRecordingService()
    {
        context.stopService(new Intent(context, CallRecorderService.class));
        Logger.log("AppController", "Recording Service stopped!!!");
    }
}
