/*
 * Robolectric tests of calls routed through the media server, between the app logged in as ANNA
 * and a scripted TestCallPeer acting as BEN over his own socket and media connection. setUp logs
 * in, waits for the app's media-server registration, connects BEN's media and waits until he shows
 * in the contacts; tearDown closes the peer. call() is the shared outgoing path: it starts the
 * call screen from the Intent the contacts produce, has BEN accept and keeps the session id from
 * the signalling. Tests then drive menu items, dialogs and taps, and poll for messages the peer
 * received, for the activity finishing, or for the session in the history.
 */
package net.selrezo.evocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.webrtc.PeerConnection;

import net.selrezo.evocall.prefs.LoginManager;

/** J38 server-routed calls through the media server, J39 recording. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class ServerCallTest extends WithBackend {

    private MainActivity activity;
    private TestCallPeer ben;
    /**
     * Id of the media-server session, set by call() or by the incoming-call test and then looked
     * up in the history.
     */
    private String session;
    /**
     * Controller of the screen built by call(), kept so that a test can drive its lifecycle to
     * destroy.
     */
    private org.robolectric.android.controller.ActivityController<ServerCallActivity> screen;

    @Before
    public void setUp() throws Exception {
        activity = LoginTest.logIn("anna", "anna-pw");
        // Server-routed calls need this registration, so every test waits for it first.
        TestBackend.waitFor("registered at the media server", activity::isMediaServerRegistered);
        ben = new TestCallPeer("ben", "ben-pw", PresenceTest.BEN);
        ben.connectMedia();
        // BEN's name in the contacts means the app sees him online and his row can be used to call
        // him.
        TestBackend.waitFor("Ben online", () -> TestBackend.texts(activity.findViewById(R.id.recyclerview)).contains("Ben Cole"));
    }

    @After
    public void tearDown() {
        ben.close();
    }

    /** Anna calls Ben from the contacts, Ben streams: through the media server */
    private ServerCallActivity call() throws Exception {
        Intent started = CallTest.callBen(activity);
        // The contacts must have chosen the server-routed call screen for this call.
        assertEquals(ServerCallActivity.class.getName(), started.getComponent().getClassName());
        // Robolectric does not start activities from intents, so the screen is built and set up
        // from the captured Intent.
        screen = Robolectric.buildActivity(ServerCallActivity.class, started).setup();
        ServerCallActivity call = screen.get();
        ben.acceptOffer("fieldclient", "server");
        // The session id is read from the server.sessionInfo signalling at
        // payload.sessionInfo._id.
        session = ben.peer.awaitSignalling("server.sessionInfo").getJSONObject("payload").getJSONObject("sessionInfo").getString("_id");
        // An ICE state of CONNECTED on BEN's side means his media connection through the media
        // server is up.
        TestBackend.waitFor("connected", () -> ben.state == PeerConnection.IceConnectionState.CONNECTED);
        // The record control shows only once the call is up, so callers get a screen ready for
        // control taps.
        TestBackend.waitFor("controls", () -> CallTest.shown(call, R.id.iv_record));
        return call;
    }

    @Test
    public void outgoingServerCallConnectsSendsControlsBySocketAndHangsUp() throws Exception {
        // the registration holds past the server's first-data timeout (5 s; its timers read the real clock)
        Thread.sleep(6000);
        // Thread.sleep does not run the looper, so work queued meanwhile is run here before the
        // registration is checked.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isMediaServerRegistered());
        ServerCallActivity call = call();
        // Muting the microphone must reach BEN as a participant.status system message with micOn
        // false.
        Shadows.shadowOf(call).clickMenuItem(R.id.menu_item_microphone);
        TestBackend.waitFor("mic status", () -> {
            // The peer's socket thread appends to this list while the test reads it, hence the
            // lock.
            synchronized (ben.peer.systemMessages) {
                for (JSONObject message : ben.peer.systemMessages) {
                    // micOn defaults to true, so status messages without the flag do not count as
                    // muted.
                    if ("participant.status".equals(message.optString("topic"))
                            && !message.optJSONObject("payload").optBoolean("micOn", true)) {
                        return true;
                    }
                }
                return false;
            }
        });

        // Hanging up asks for confirmation; in this app's dialog the negative button confirms.
        Shadows.shadowOf(call).clickMenuItem(R.id.menu_item_hangup);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The order checked is hangup signalling to BEN, then his media stopping, then the screen
        // finishing.
        ben.peer.awaitSignalling("server.hangup");
        TestBackend.waitFor("media stopped", () -> ben.mediaStopped);
        TestBackend.waitFor("call ended", call::isFinishing);

        // the screen is gone: a phone call taken afterwards changes nothing for Ben
        TestBackend.waitFor("Anna free", () -> {
            // Waits until the latest presence update BEN received for ANNA says free.
            synchronized (ben.peer.presence) {
                return !ben.peer.presence.isEmpty() && "free".equals(ben.peer.presence.get(ben.peer.presence.size() - 1).optString("status"));
            }
        });
        // Lets any trailing presence update arrive before the count is taken.
        Thread.sleep(1000);
        int updates = ben.peer.presence.size();
        // The screen is driven to destroy, so any telephony listener it held should be gone.
        screen.pause().stop().destroy();
        // Simulates taking a phone call through the TelephonyManager shadow; an unchanged count
        // below means no presence update was sent.
        Shadows.shadowOf(call.getSystemService(android.telephony.TelephonyManager.class)).setCallState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK);
        Thread.sleep(1000);
        assertEquals(updates, ben.peer.presence.size());
    }

    @Test
    public void incomingServerCallConnectsShowsBeingRecordedAndThePeersStopEndsIt() throws Exception {
        // BEN offers a call to ANNA; the app rings with a dialog, and here the negative button
        // answers, since the call screen starts after it.
        ben.offer(PresenceTest.ANNA, "fieldclient", "server");
        TestBackend.waitFor("ring dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // One-element array so that the lambda can store the started Intent.
        Intent[] started = new Intent[1];
        TestBackend.waitFor("call screen", () -> (started[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ServerCallActivity.class.getName(), started[0].getComponent().getClassName());
        ServerCallActivity call = Robolectric.buildActivity(ServerCallActivity.class, started[0]).setup().get();
        // Ben's microphone is off before the media of the call exist
        ben.appSocket = ben.peer.awaitSystemMessage("call.accepted").getJSONObject("payload").getString("socketId");
        ben.signal("remote.audio.status", TestCallPeer.obj("mute", true));
        // In the incoming case BEN starts the server session himself and returns its id.
        session = ben.startServerSession(PresenceTest.ANNA);
        TestBackend.waitFor("connected", () -> ben.state == PeerConnection.IceConnectionState.CONNECTED);

        // Ben records Anna, who streams: her screen shows it in red
        ben.peer.emit("system.message", TestCallPeer.obj("topic", "record.start", "to", ben.appSocket,
                "payload", TestCallPeer.obj("recordedEndpoint", ben.appSocket)).toString());
        // The filter the screen must apply while recording, compared with equals against the
        // icon's filter.
        android.graphics.ColorFilter red = new android.graphics.PorterDuffColorFilter(
                call.getColor(android.R.color.holo_red_dark), android.graphics.PorterDuff.Mode.SRC_IN);
        TestBackend.waitFor("recording shown", () -> CallTest.shown(call, R.id.iv_record_status)
                && red.equals(((android.widget.ImageView) call.findViewById(R.id.iv_record_status)).getColorFilter()));

        // A stop on BEN's media connection must end the call on ANNA's side.
        ben.sendMedia(TestCallPeer.obj("id", "stop"));
        TestBackend.waitFor("call ended", call::isFinishing);
        // History as seen with the app's stored token must list the session id.
        String history = TestBackend.request("GET", "/api/native/history", LoginManager.getInstance(activity).getTokenID(), null);
        assertTrue(history, history.contains(session));
    }

    @Test
    public void peersHangUpEndsTheCallAndItsSession() throws Exception {
        ServerCallActivity call = call();
        // BEN hangs up by session id over the signalling.
        ben.signal("server.hangup", TestCallPeer.obj("sessionId", session));
        TestBackend.waitFor("call ended", call::isFinishing);
        String history = TestBackend.request("GET", "/api/native/history", LoginManager.getInstance(activity).getTokenID(), null);
        assertTrue(history, history.contains(session));
    }

    @Test
    public void expertsRecordingIsStoredOnTheSession() throws Exception {
        ServerCallActivity call = call();
        // The first tap starts recording, and record.start must name BEN's socket as the recorded
        // endpoint; the second tap sends record.stop.
        CallTest.tap(call, R.id.iv_record);
        assertEquals(ben.peer.socket.id(), ben.peer.awaitSystemMessage("record.start").getJSONObject("payload").getString("recordedEndpoint"));
        CallTest.tap(call, R.id.iv_record);
        ben.peer.awaitSystemMessage("record.stop");

        // ANNA's token, used for the history polls after the screen has finished.
        String anna = LoginManager.getInstance(activity).getTokenID();
        Shadows.shadowOf(call).clickMenuItem(R.id.menu_item_hangup);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestBackend.waitFor("call ended", call::isFinishing);
        // Ben's side ends the session on the hang-up
        TestBackend.request("DELETE", "/api/native/sessions/" + session, ben.peer.token, null);
        // The recording is listed under a filename starting with rec-. It is polled because it is
        // stored only after the session ends.
        TestBackend.waitFor("recording stored", () -> {
            try {
                return TestBackend.request("GET", "/api/native/history", anna, null).contains("\"filename\":\"rec-");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
