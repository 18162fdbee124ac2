/*
 * Shows a second incoming call as a foreground notification with Accept and Reject actions and a
 * repeating call-waiting tone, then acts on the action chosen. A start without an action carries
 * the offer: announce copies its extras into mCall, posts the notification, and starts the tone
 * loop and the timeout on a main-thread handler. The notification's actions come back as starts of
 * this same service, tagged with the offer's tempSessionId, and only a matching one is acted on.
 * accept, reject and the timeout all go through finishCall, which clears the offer and stops the
 * service.
 */
package net.selrezo.evocall.support;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.List;

import net.selrezo.evocall.App;
import net.selrezo.evocall.P2PCallActivity;
import net.selrezo.evocall.R;
import net.selrezo.evocall.ServerCallActivity;
import net.selrezo.evocall.model.IceServer;
import net.selrezo.evocall.model.SystemMessage;
import net.selrezo.evocall.model.User;
import net.selrezo.evocall.prefs.DataManager;
import net.selrezo.evocall.prefs.LoginManager;
import net.selrezo.evocall.services.IceServerService;

/**
 * Announces a second incoming call while a call is running. The call screens start it (with
 * startForegroundService from API 26) when a "call.offer" arrives, with the extras "remoteUser"
 * (JSON User), "deviceType_param", "supportRole" (the role this device takes), "remoteSocketId",
 * "sessionType" and "tempSessionId"; optional: "socketId" (own socket id) and "userList".
 *
 * It runs in the foreground with an incoming-call notification that has the actions Accept and
 * Reject, and plays a call-waiting tone until one of them is chosen or RING_TIMEOUT_MS passed.
 * Accept opens the incoming-call screen (P2P, or server-routed when the offer asks for it and the
 * media server is registered) the way the incoming-call dialogs do, and tells the own other
 * devices to drop the call; Reject sends "call.rejected" to the caller and the same notice.
 * A new offer while one rings replaces it. Everything runs on the main thread.
 */
public class SoundService extends Service {

    private static final String TAG = SoundService.class.getSimpleName();

    private static final String ACTION_ACCEPT = "net.selrezo.evocall.action.ACCEPT_SECOND_CALL";
    private static final String ACTION_REJECT = "net.selrezo.evocall.action.REJECT_SECOND_CALL";

    private static final String CHANNEL_ID = "net.selrezo.evocall.incoming_call";
    private static final int NOTIFICATION_ID = 0x5c0d;

    /**
     * Each tone lasts 1 s and a new one starts every 3 s, so about 15 tones play in the 45 s
     * before the timeout ends the ringing.
     */
    private static final long RING_TIMEOUT_MS = 45000L;
    private static final long TONE_INTERVAL_MS = 3000L;
    private static final int TONE_DURATION_MS = 1000;
    private static final int TONE_VOLUME = 80;

    private Handler mHandler;
    private ToneGenerator mToneGenerator;

    /** The extras of the ringing offer, or null. */
    private Bundle mCall;
    private User mRemoteUser;

    /**
     * Plays one tone and posts itself again, so it loops until stopRinging removes it; with no
     * ToneGenerator it keeps looping silently until the timeout.
     */
    private final Runnable mToneRunnable = new Runnable() {
        @Override
        public void run() {
            if (mToneGenerator != null) {
                mToneGenerator.startTone(ToneGenerator.TONE_SUP_CALL_WAITING, TONE_DURATION_MS);
            }
            mHandler.postDelayed(this, TONE_INTERVAL_MS);
        }
    };

    /**
     * An unanswered offer is dropped without a message to the caller or to the own other devices,
     * since finishCall sends nothing.
     */
    private final Runnable mTimeoutRunnable = new Runnable() {
        @Override
        public void run() {
            Log.d(TAG, "incoming call not answered");
            finishCall();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the main looper, so the tone and the timeout run on the same thread as
        // onStartCommand and mCall is only read and written there.
        mHandler = new Handler(Looper.getMainLooper());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_HIGH lets the call notification show as heads-up; notification channels
            // exist only from API 26.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.title_incoming_call), NotificationManager.IMPORTANCE_HIGH);
            // the tone is played here, in the voice-call stream, not by the notification
            channel.setSound(null, null);
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent falls through to the last branch and only stops an idle service.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_ACCEPT.equals(action)) {
            // A stale action is ignored: either no offer rings, or its session id belongs to an
            // offer that has since been replaced.
            if (isRinging(intent)) {
                accept();
            }
            // Stops the service only when no offer is ringing, so a stale action for a replaced
            // offer leaves the current one ringing.
            finishIfIdle();
        } else if (ACTION_REJECT.equals(action)) {
            if (isRinging(intent)) {
                reject();
            }
            finishIfIdle();
        } else if (intent != null && intent.getExtras() != null) {
            // Any other start that has extras is a new offer and replaces the one ringing.
            announce(intent.getExtras());
        } else {
            finishIfIdle();
        }
        // Not sticky: a service restarted after being killed would have no offer to show.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // Removes the tone and timeout callbacks so neither can fire after the service is gone.
        stopRinging();
        mCall = null;
        super.onDestroy();
    }

    // ---------------------------------------------------------------------------------------------

    private void announce(Bundle extras) {
        // Copied so the stored offer does not follow later changes to the caller's extras; this
        // replaces any previous offer.
        mCall = new Bundle(extras);
        // Cleared first so that a malformed JSON does not leave the previous caller's user in
        // place.
        mRemoteUser = null;
        try {
            mRemoteUser = new Gson().fromJson(extras.getString(App.REMOTE_USER_PARAM), User.class);
        } catch (JsonSyntaxException e) {
            Log.e(TAG, "exception occurred", e);
        }

        String displayName = mRemoteUser != null && mRemoteUser.getDisplayName() != null
                ? mRemoteUser.getDisplayName() : "";
        // Defaults to DEVICE_TYPE_MOBILE when the offer names no device type.
        String deviceType = extras.getString(App.DEVICE_TYPE_PARAM, App.DEVICE_TYPE_MOBILE);
        // A missing supportRole counts as expert, as isExpert decides.
        String role = getString(isExpert() ? R.string.lbl_expert : R.string.lbl_field_client);
        String text = String.format(getString(R.string.format_incoming_call), displayName, deviceType, role);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_call)
                .setContentTitle(getString(R.string.title_incoming_call))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setOngoing(true)
                .addAction(R.drawable.ic_call, getString(R.string.lbl_accept), actionIntent(ACTION_ACCEPT))
                .addAction(R.drawable.ic_call_end, getString(R.string.lbl_reject), actionIntent(ACTION_REJECT));
        // called for every start, as startForegroundService requires
        startForeground(NOTIFICATION_ID, builder.build());

        // startRinging restarts both the tone and the timeout, so a replacing offer gets a fresh
        // 45 s.
        startRinging();
    }

    private PendingIntent actionIntent(String action) {
        Intent intent = new Intent(this, SoundService.class);
        intent.setAction(action);
        // The session id of the offer shown; isRinging compares it when the action comes back.
        intent.putExtra(App.TEMP_SESSION_ID_PARAM, tempSessionId());
        // With the same request code, FLAG_UPDATE_CURRENT makes a replacing offer overwrite the
        // extra of the existing pending intent instead of keeping the old session id.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getService(this, ACTION_ACCEPT.equals(action) ? 1 : 2, intent, flags);
    }

    /** Whether the action is for the offer that rings now (not for one already replaced). */
    private boolean isRinging(Intent actionIntent) {
        // tempSessionId() is null without an offer, so the mCall check decides that case; an offer
        // without the key yields "" and matches only an intent carrying "".
        return mCall != null && TextUtils.equals(tempSessionId(),
                actionIntent.getStringExtra(App.TEMP_SESSION_ID_PARAM));
    }

    private void accept() {
        // Kept in locals because finishCall clears the fields and stops the service before the
        // intent is built.
        final Bundle call = mCall;
        final User remoteUser = mRemoteUser;
        finishCall();

        String sessionType = call.getString(App.SESSION_TYPE_PARAM, "p2p");
        String ownSocketId = call.getString(App.SOCKET_ID_PARAM);
        // Server routing needs both the media-server registration and the signalling socket;
        // otherwise even a server offer opens the P2P screen.
        boolean serverCall = App.SERVER_SESSION_TYPE.equals(sessionType)
                && WebSocketHandler.getInstance().isConnected()
                && SocketCommunication.getInstance().isConnected();

        final Intent intent = new Intent(this, serverCall ? ServerCallActivity.class : P2PCallActivity.class);
        // Needed to start an activity from a service context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(App.ACTION_TYPE_KEY, App.ACTION_TYPE_CALL_INCOMING);
        intent.putExtra(App.SOCKET_ID_PARAM, ownSocketId);
        // Both socket extras get the device's own socket id.
        intent.putExtra(App.MEDIA_SERVER_SOCKET_ID_PARAM, ownSocketId);
        intent.putExtra(App.REMOTE_USER_ID_PARAM, remoteUser != null ? remoteUser.getId() : null);
        intent.putExtra(App.REMOTE_DISPLAY_NAME_PARAM, remoteUser != null ? remoteUser.getDisplayName() : null);
        intent.putExtra(App.REMOTE_SOCKET_ID_PARAM, call.getString(App.REMOTE_SOCKET_ID_PARAM));
        intent.putExtra(App.SESSION_TYPE_PARAM, sessionType);
        // Derived again from the offer, so a missing role becomes ROLE_EXPERT.
        intent.putExtra(App.SUPPORT_ROLE, isExpert(call) ? App.ROLE_EXPERT : App.ROLE_FIELD_CLIENT);
        intent.putExtra(App.DEVICE_TYPE_PARAM, call.getString(App.DEVICE_TYPE_PARAM));
        if (call.containsKey(App.USER_LIST_PARAM)) {
            intent.putExtra(App.USER_LIST_PARAM, call.getString(App.USER_LIST_PARAM));
        }

        // Tells the own other devices to drop this session's notification; it is sent before the
        // ICE fetch, so it goes out even if that fetch fails.
        SocketCommunication.getInstance().sendRemoveNotificationMessage(
                LoginManager.getInstance(this).getUserID(), call.getString(App.TEMP_SESSION_ID_PARAM, ""));

        // as BaseActivity.fetchIceServers: the call screens read the ICE servers from DataManager
        final Context context = getApplicationContext();
        // Uses the application context because the service has already stopped itself by the time
        // the callback arrives.
        new IceServerService(context).fetchIceServers(new IceServerService.IceServerCallback() {
            @Override
            public void onIceServerList(List<IceServer> iceServers) {
                DataManager dataManager = DataManager.getInstance(context);
                dataManager.setIceServers(iceServers);
                dataManager.setIceServerTimeMillis(System.currentTimeMillis());
                // The call screen opens only after the ICE servers are stored; on an error only a
                // toast is shown.
                context.startActivity(intent);
            }

            @Override
            public void onIceServerError(String error) {
                Toast.makeText(context, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    private void reject() {
        // Read before finishCall clears the fields.
        Bundle call = mCall;
        User remoteUser = mRemoteUser;
        finishCall();

        String tempSessionId = call.getString(App.TEMP_SESSION_ID_PARAM, "");
        SocketCommunication socket = SocketCommunication.getInstance();
        // Without a parsed caller there is no recipient, so only the own devices are told.
        if (remoteUser != null) {
            SystemMessage message = new SystemMessage();
            message.setTopic(App.TOPIC_CALL_REJECTED);
            message.setTo(remoteUser.getId());
            message.setTempSessionId(tempSessionId);
            socket.sendSystemMessage(message);
        }
        socket.sendRemoveNotificationMessage(LoginManager.getInstance(this).getUserID(), tempSessionId);
    }

    private String tempSessionId() {
        // Null means no offer is ringing; an offer without the key gives "".
        return mCall != null ? mCall.getString(App.TEMP_SESSION_ID_PARAM, "") : null;
    }

    private boolean isExpert() {
        return isExpert(mCall);
    }

    private static boolean isExpert(Bundle call) {
        // A missing supportRole counts as expert; any other value counts as field client.
        return App.ROLE_EXPERT.equals(call.getString(App.SUPPORT_ROLE, App.ROLE_EXPERT));
    }

    private void startRinging() {
        // Clears the previous tone loop, timeout and generator, so a replacing offer never runs
        // two loops.
        stopRinging();
        try {
            // Plays in the voice-call stream at 80 of the generator's 0 to 100 volume range.
            mToneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, TONE_VOLUME);
        } catch (RuntimeException e) {
            // no tone on this device: the notification alone announces the call
            Log.e(TAG, "exception occurred", e);
            mToneGenerator = null;
        }
        // The first tone plays at once, then one follows every TONE_INTERVAL_MS.
        mHandler.post(mToneRunnable);
        mHandler.postDelayed(mTimeoutRunnable, RING_TIMEOUT_MS);
    }

    private void stopRinging() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mToneRunnable);
            mHandler.removeCallbacks(mTimeoutRunnable);
        }
        if (mToneGenerator != null) {
            mToneGenerator.stopTone();
            // Frees the native tone resources; each ring creates a new generator.
            mToneGenerator.release();
            mToneGenerator = null;
        }
    }

    /** Ends the announcement: no tone, no notification, and the service stops. */
    private void finishCall() {
        stopRinging();
        mCall = null;
        mRemoteUser = null;
        // mCall is null at this point, so this always stops the service.
        finishIfIdle();
    }

    private void finishIfIdle() {
        // While an offer is still ringing, the service and its notification stay.
        if (mCall != null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Removes the notification together with the foreground state.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
        stopSelf();
    }
}
