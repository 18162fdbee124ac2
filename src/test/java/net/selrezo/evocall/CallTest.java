package net.selrezo.evocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.webrtc.PeerConnection;

import net.selrezo.evocall.prefs.LoginManager;

/** J29 start a peer-to-peer call, J30 incoming calls, J36 hang up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CallTest {

    private MainActivity activity;
    private TestCallPeer ben;

    @Before
    public void setUp() throws Exception {
        TestBackend.start();
        activity = LoginTest.logIn("anna", "anna-pw");
        ben = new TestCallPeer("ben", "ben-pw", PresenceTest.BEN);
        TestBackend.waitFor("Ben online", () -> TestBackend.texts(activity.findViewById(R.id.recyclerview)).contains("Ben Cole"));
    }

    @After
    public void tearDown() {
        ben.close();
        TestBackend.stop();
    }

    /** Anna calls Ben from the contacts, Ben streams */
    private P2PCallActivity call() throws Exception {
        ((ViewGroup) activity.findViewById(R.id.recyclerview)).getChildAt(1).findViewById(R.id.iv_phone).performClick();
        SelectParticipantsActivity picker = Robolectric.buildActivity(SelectParticipantsActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        Shadows.shadowOf(picker).clickMenuItem(R.id.menu_send);
        NewCallActivity newCall = Robolectric.buildActivity(NewCallActivity.class,
                Shadows.shadowOf(picker).getNextStartedActivity()).setup().get();
        // Ben's row: Ben streams, Anna is the expert
        android.widget.ListView rows = newCall.findViewById(R.id.listview);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        Shadows.shadowOf(newCall).clickMenuItem(R.id.menu_call);
        Intent[] started = new Intent[1];
        TestBackend.waitFor("call screen", () -> (started[0] = Shadows.shadowOf(newCall).getNextStartedActivity()) != null);
        assertEquals(P2PCallActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("expert", started[0].getStringExtra("supportRole"));
        return Robolectric.buildActivity(P2PCallActivity.class, started[0]).setup().get();
    }

    private androidx.appcompat.app.AlertDialog ringDialog() {
        TestBackend.waitFor("ring dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()
                && TestBackend.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.title_incoming_call)));
        return (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /** Ben calls Anna, Anna accepts as the streaming side */
    private P2PCallActivity acceptIncomingCall() throws Exception {
        ben.offer(PresenceTest.ANNA, "fieldclient");
        ringDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent[] started = new Intent[1];
        TestBackend.waitFor("call screen", () -> (started[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals("incomingCall", started[0].getStringExtra("actionType"));
        P2PCallActivity call = Robolectric.buildActivity(P2PCallActivity.class, started[0]).setup().get();
        ben.startSession(PresenceTest.ANNA);
        TestBackend.waitFor("connected", () -> ben.state == PeerConnection.IceConnectionState.CONNECTED);
        return call;
    }

    @Test
    public void incomingCallRingsAndAcceptConnects() throws Exception {
        P2PCallActivity call = acceptIncomingCall();
        TestBackend.waitFor("local video", () -> call.findViewById(R.id.glview).isShown());
    }

    @Test
    public void rejectedCallIsToldToTheCallerAndMissed() throws Exception {
        ben.offer(PresenceTest.ANNA, "fieldclient");
        ringDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("temp-1", ben.peer.awaitSystemMessage("call.rejected").getString("sessionId"));
        String anna = LoginManager.getInstance(activity).getTokenID();
        TestBackend.waitFor("missed call", () -> {
            try {
                return TestBackend.request("GET", "/api/native/notifications", anna, null).contains("\"type\":\"call\"");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void ringingStopsWhenWithdrawnOrAnsweredOnAnotherDevice() throws Exception {
        ben.offer(PresenceTest.ANNA, "fieldclient");
        androidx.appcompat.app.AlertDialog ring = ringDialog();
        ben.peer.emit("system.message", "{\"topic\":\"call.withdrawn\",\"to\":\"" + PresenceTest.ANNA + "\",\"sessionId\":\"temp-1\"}");
        TestBackend.waitFor("withdrawn", () -> !ring.isShowing());
        assertTrue(TestBackend.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.lbl_withdrawn_call)));

        ben.offer(PresenceTest.ANNA, "fieldclient");
        androidx.appcompat.app.AlertDialog again = ringDialog();
        try (TestPeer annasPhone = TestPeer.connect("anna", "anna-pw")) {
            annasPhone.emit("system.message", "{\"topic\":\"call.notification.remove\",\"to\":\"" + PresenceTest.ANNA + "\",\"sessionId\":\"temp-1\"}");
            TestBackend.waitFor("answered elsewhere", () -> !again.isShowing());
        }
    }

    @Test
    public void outgoingCallConnectsAndIsRecordedAsEstablished() throws Exception {
        P2PCallActivity call = call();
        ben.acceptOffer("fieldclient");
        TestBackend.waitFor("connected", () -> ben.state == PeerConnection.IceConnectionState.CONNECTED);
        TestBackend.waitFor("remote video", () -> call.findViewById(R.id.glview).isShown());

        ben.signal("webrtc.hangup", new JSONObject());
        TestBackend.waitFor("call ended", call::isFinishing);
        String anna = LoginManager.getInstance(activity).getTokenID();
        String history = TestBackend.request("GET", "/api/native/history", anna, null);
        assertTrue(history, history.contains("\"established\":true"));
    }
}
