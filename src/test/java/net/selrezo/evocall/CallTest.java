/*
 * Robolectric tests that drive the app's peer-to-peer call screens against a test backend, with a
 * scripted remote peer logged in as ben on the other end. setUp logs in as carla and waits for Ben
 * to show online. Each test then either places a call through the picker and new-call screen
 * (callBen, call) or answers one from Ben (acceptIncomingCall), exchanges signalling and
 * data-channel messages with the peer, and checks views, dialogs, services and backend REST
 * answers. Socket and peer traffic arrive asynchronously, so almost every check polls with
 * TestBackend.waitFor. The fields session and screen are filled only by acceptIncomingCall, and
 * soundService lives for one test.
 */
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

/** Peer-to-peer calls: J29 start, J30 incoming, J31 controls, J32 snapshots, J33 feedback, J34 chat, J35 pointer, J36 hang up, J37 second call, J15 planned call. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class CallTest extends WithBackend {

    /**
     * Carla's logged-in main screen; the intents of screens started from it are read through its
     * shadow.
     */
    private MainActivity activity;
    /**
     * The scripted remote side that offers, accepts, signals and records what this device sends;
     * closed after every test.
     */
    private TestCallPeer ben;

    @Before
    public void setUp() throws Exception {
        activity = LoginTest.logIn("carla", "carla-pw");
        ben = new TestCallPeer("ben", "ben-pw", PresenceTest.BEN);
        // Ben's presence reaches the contact list asynchronously; callBen and the picker test
        // click the row at index 1, so the list must be filled first.
        TestBackend.waitFor("Ben online", () -> TestBackend.texts(activity.findViewById(R.id.recyclerview)).contains("Ben Cole"));
    }

    @After
    public void tearDown() {
        // JUnit runs @After even when a test fails, so Ben's peer is closed in every case.
        ben.close();
    }

    /**
     * The user calls Ben, the first online contact, through the picker and the new call screen,
     * with Ben streaming; returns the intent of the call screen that opens.
     */
    static Intent callBen(MainActivity activity) {
        ((ViewGroup) activity.findViewById(R.id.recyclerview)).getChildAt(1).findViewById(R.id.iv_phone).performClick();
        // The phone icon only records an intent on the main activity's shadow; building an
        // activity from it continues the flow in a real picker.
        SelectParticipantsActivity picker = Robolectric.buildActivity(SelectParticipantsActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        // Confirming the picker records the intent for the new call screen, which is built the
        // same way.
        Shadows.shadowOf(picker).clickMenuItem(R.id.menu_send);
        NewCallActivity newCall = Robolectric.buildActivity(NewCallActivity.class,
                Shadows.shadowOf(picker).getNextStartedActivity()).setup().get();
        // Ben's row: Ben streams, the user is the expert
        android.widget.ListView rows = newCall.findViewById(R.id.listview);
        rows.performItemClick(rows.getChildAt(1), 1, 1);
        // The call screen starts asynchronously after this click, so the next step polls for its
        // intent.
        Shadows.shadowOf(newCall).clickMenuItem(R.id.menu_call);
        Intent[] started = new Intent[1];
        // getNextStartedActivity consumes the intent it returns, so the lambda stores the first
        // non-null result in the one-element array instead of reading it twice.
        TestBackend.waitFor("call screen", () -> (started[0] = Shadows.shadowOf(newCall).getNextStartedActivity()) != null);
        // Because Ben was chosen as the streaming side, this device must be started in the expert
        // role.
        assertEquals("expert", started[0].getStringExtra("supportRole"));
        return started[0];
    }

    /** Carla (no media server) calls Ben: peer-to-peer */
    private P2PCallActivity call() {
        Intent started = callBen(activity);
        // Carla's call must open P2PCallActivity rather than another call screen.
        assertEquals(P2PCallActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(P2PCallActivity.class, started).setup().get();
    }

    /** a tap on the view; then the main looper runs (ButterKnife ignores taps until it has) */
    static void tap(android.app.Activity activity, int id) {
        activity.findViewById(id).performClick();
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** whether the view is on screen (the call's fragments come once the call is accepted) */
    static boolean shown(android.app.Activity activity, int id) {
        android.view.View view = activity.findViewById(id);
        return view != null && view.isShown();
    }

    /**
     * Waits until the latest dialog is showing and contains the incoming-call title, so an older
     * dialog that is still open does not satisfy the wait.
     */
    private androidx.appcompat.app.AlertDialog ringDialog() {
        TestBackend.waitFor("ring dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing()
                && TestBackend.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.title_incoming_call)));
        return (androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /**
     * Id of the session Ben starts in acceptIncomingCall; the chat, hang-up and session-delete
     * tests address the server with it.
     */
    private String session;
    /**
     * Controller of the answered call screen; kept so a test can pause, stop and destroy that
     * screen.
     */
    private ActivityController<P2PCallActivity> screen;

    /** Ben calls Carla, Carla accepts as the streaming side */
    private P2PCallActivity acceptIncomingCall() throws Exception {
        // Ben offers a call in which Carla takes the fieldclient role, the streaming side.
        ben.offer(PresenceTest.CARLA, "fieldclient");
        // In this ring dialog the negative button accepts, while the reject test uses the positive
        // button.
        ringDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        Intent[] started = new Intent[1];
        TestBackend.waitFor("call screen", () -> (started[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        // The started screen is told it answers an incoming call rather than placing one.
        assertEquals("incomingCall", started[0].getStringExtra("actionType"));
        screen = Robolectric.buildActivity(P2PCallActivity.class, started[0]).setup();
        P2PCallActivity call = screen.get();
        // Ben starts the session only after the call screen has been set up; the returned id is
        // kept in the session field.
        session = ben.startSession(PresenceTest.CARLA);
        // The connection is judged from Ben's ICE state, since the test cannot read it on this
        // device.
        TestBackend.waitFor("connected", () -> ben.state == PeerConnection.IceConnectionState.CONNECTED);
        return call;
    }

    @Test
    public void incomingCallRingsAndAcceptConnects() throws Exception {
        P2PCallActivity call = acceptIncomingCall();
        // The camera preview on glview appears only once the call's fragments are in place.
        TestBackend.waitFor("local video", () -> shown(call, R.id.glview));
    }

    @Test
    public void rejectedCallIsToldToTheCallerAndMissed() throws Exception {
        ben.offer(PresenceTest.CARLA, "fieldclient");
        ringDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The rejection carries temp-1, the session id of Ben's offer, which is also the id the
        // withdrawal and removal messages in the next test use.
        assertEquals("temp-1", ben.peer.awaitSystemMessage("call.rejected").getString("sessionId"));
        String carla = LoginManager.getInstance(activity).getTokenID();
        // Polls the notifications endpoint with Carla's token until a call notification exists;
        // the condition lambda cannot throw checked exceptions, so request failures are rethrown
        // unchecked.
        TestBackend.waitFor("missed call", () -> {
            try {
                return TestBackend.request("GET", "/api/native/notifications", carla, null).contains("\"type\":\"call\"");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void ringingStopsWhenWithdrawnOrAnsweredOnAnotherDevice() throws Exception {
        ben.offer(PresenceTest.CARLA, "fieldclient");
        androidx.appcompat.app.AlertDialog ring = ringDialog();
        // Ben withdraws his own offer for session temp-1; the ring dialog must close.
        ben.peer.emit("system.message", "{\"topic\":\"call.withdrawn\",\"to\":\"" + PresenceTest.CARLA + "\",\"sessionId\":\"temp-1\"}");
        TestBackend.waitFor("withdrawn", () -> !ring.isShowing());
        // The latest dialog is now the notice that replaced the ring dialog, and it names the
        // withdrawn call.
        assertTrue(TestBackend.texts(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(activity.getString(R.string.lbl_withdrawn_call)));

        ben.offer(PresenceTest.CARLA, "fieldclient");
        androidx.appcompat.app.AlertDialog again = ringDialog();
        // A second connection logged in as carla acts as her other device; removing the call
        // notification there must stop the ringing here. try-with-resources closes that
        // connection.
        try (TestPeer carlasPhone = TestPeer.connect("carla", "carla-pw")) {
            carlasPhone.emit("system.message", "{\"topic\":\"call.notification.remove\",\"to\":\"" + PresenceTest.CARLA + "\",\"sessionId\":\"temp-1\"}");
            TestBackend.waitFor("answered elsewhere", () -> !again.isShowing());
        }
    }

    @Test
    public void callRingsOnThePickerWhileItsSearchHidesTheCaller() throws Exception {
        ((ViewGroup) activity.findViewById(R.id.recyclerview)).getChildAt(1).findViewById(R.id.iv_mail).performClick();
        // The mail icon opens the same participant picker; the search for anna below leaves one
        // row, so Ben, the caller, is not in the list when his offer arrives.
        SelectParticipantsActivity picker = Robolectric.buildActivity(SelectParticipantsActivity.class,
                Shadows.shadowOf(activity).getNextStartedActivity()).setup().get();
        ((android.widget.SearchView) picker.findViewById(R.id.searchview_participants)).setQuery("anna", false);
        android.widget.ListView users = picker.findViewById(R.id.listview);
        // The search filters asynchronously, so the test waits for exactly one match before Ben
        // calls.
        TestBackend.waitFor("Anna found", () -> users.getAdapter().getCount() == 1);
        ben.offer(PresenceTest.CARLA, "fieldclient");
        ringDialog();
    }

    @Test
    public void streamingSidesControlsReachThePeer() throws Exception {
        P2PCallActivity call = acceptIncomingCall();
        // The flash button exists only on the streaming side's controls, which appear after the
        // call connects.
        TestBackend.waitFor("controls", () -> shown(call, R.id.iv_flash));
        // Muting the microphone must reach Ben as micOn false and also mute the system microphone.
        Shadows.shadowOf(call).clickMenuItem(R.id.menu_item_microphone);
        ben.awaitData("participant.status", "micOn", false);
        android.media.AudioManager audio = (android.media.AudioManager) call.getSystemService(android.content.Context.AUDIO_SERVICE);
        assertTrue(audio.isMicrophoneMute());
        // The loudspeaker item is reported to Ben as speakersOn false, while the speaker item
        // below switches the speakerphone on.
        Shadows.shadowOf(call).clickMenuItem(R.id.menu_item_loudspeaker);
        ben.awaitData("participant.status", "speakersOn", false);
        Shadows.shadowOf(call).clickMenuItem(R.id.menu_item_speaker);
        assertTrue(audio.isSpeakerphoneOn());

        tap(call, R.id.iv_flash);
        // Turning the light on is reported to Ben as light.peer.status on true.
        ben.awaitData("light.peer.status", "on", true);
        // the expert turns the light off again
        ben.sendData(TestCallPeer.obj("topic", "light.peer.set", "payload", TestCallPeer.obj("on", false)));
        ben.awaitData("light.peer.status", "on", false);

        tap(call, R.id.iv_streaming);
        // Stopping the stream is reported as videoStreamingOn false.
        ben.awaitData("participant.status", "videoStreamingOn", false);

        tap(call, R.id.iv_camera_switch);
        // After the switch the flash button shows the ic_lightbulb_off drawable, which the test
        // takes as the front camera being active.
        TestBackend.waitFor("front camera", () -> Shadows.shadowOf(((android.widget.ImageView) call.findViewById(R.id.iv_flash)).getDrawable())
                .getCreatedFromResId() == R.drawable.ic_lightbulb_off);
    }

    @Test
    public void expertSeesThePeersStateAndPointerAndTakesSnapshots() throws Exception {
        P2PCallActivity call = call();
        // Ben accepts as fieldclient and streams, so this device is the expert and gets the
        // peer-light and snapshot controls.
        ben.acceptOffer("fieldclient");
        TestBackend.waitFor("connected", () -> shown(call, R.id.glview));
        TestBackend.waitFor("controls", () -> shown(call, R.id.iv_flash_peer));

        tap(call, R.id.iv_flash_peer);
        // The expert's light button does not change a local light; it asks Ben with light.peer.set
        // on true.
        ben.awaitData("light.peer.set", "on", true);

        // The pointer is shown only after its status is active and a position has arrived.
        ben.sendData(TestCallPeer.obj("topic", "pointer.status", "payload", TestCallPeer.obj("active", true, "type", "mouse")));
        ben.sendData(TestCallPeer.obj("topic", "pointer.position", "payload", TestCallPeer.obj("x", 0.5, "y", 0.5, "displayName", "Ben Cole")));
        TestBackend.waitFor("pointer", () -> shown(call, R.id.iv_mice));
        ben.sendData(TestCallPeer.obj("topic", "pointer.left", "payload", TestCallPeer.obj()));
        // pointer.left must hide the pointer view again.
        TestBackend.waitFor("pointer gone", () -> !shown(call, R.id.iv_mice));

        androidx.viewpager.widget.ViewPager pager = call.findViewById(R.id.viewpager);
        // A plain snapshot is taken from the received video and switches the pager to the feedback
        // tab at index 1.
        tap(call, R.id.iv_snapshot);
        TestBackend.waitFor("snapshot on the feedback tab", () -> pager.getCurrentItem() == 1);

        // The pager is set back to tab 0 so that the next wait shows the HD snapshot moved it
        // again.
        pager.setCurrentItem(0);
        tap(call, R.id.iv_snapshot_hd);
        // An HD snapshot is not taken locally; it is requested from Ben, and the test answers
        // below.
        ben.awaitData("snapshot.request.peer");
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        png.write(TestBackend.png());
        // The answer carries the PNG as a base64 data URL without line breaks, with width and
        // height given as 2.
        ben.sendData(TestCallPeer.obj("topic", "snapshot.response.peer", "payload", TestCallPeer.obj("width", 2, "height", 2,
                "image", TestCallPeer.obj("data", "data:image/png;base64," + android.util.Base64.encodeToString(png.toByteArray(), android.util.Base64.NO_WRAP)))));
        TestBackend.waitFor("HD snapshot on the feedback tab", () -> pager.getCurrentItem() == 1);

        // When Ben reports his video off, the snapshot buttons must be disabled.
        ben.sendData(TestCallPeer.obj("topic", "participant.status", "payload", TestCallPeer.obj("videoStreamingOn", false, "micOn", true)));
        TestBackend.waitFor("buttons greyed", () -> !call.findViewById(R.id.iv_snapshot).isEnabled());
    }

    /** a finger dragged over the view */
    private static void drag(android.view.View view, float fromX, float fromY, float toX, float toY) {
        // All three events share one down time and are 10 ms apart; coordinates are in the view's
        // own pixels, and 0 is the meta state.
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 10, android.view.MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 20, android.view.MotionEvent.ACTION_UP, toX, toY, 0));
    }

    /**
     * Unlike ringDialog, accepts any showing dialog, for tests that just opened one.
     */
    private static android.app.Dialog latestDialog() {
        TestBackend.waitFor("dialog", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() != null
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        return org.robolectric.shadows.ShadowDialog.getLatestDialog();
    }

    /**
     * Native graphics mode makes bitmaps hold drawn pixels, which the colour check on the sent
     * image needs.
     */
    @Test
    @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
    public void expertAnnotatesSendsLoadsAndSavesTheFeedbackImage() throws Exception {
        P2PCallActivity call = call();
        ben.acceptOffer("fieldclient");
        TestBackend.waitFor("controls", () -> shown(call, R.id.iv_snapshot));
        tap(call, R.id.iv_snapshot);
        TestBackend.waitFor("feedback tools", () -> shown(call, R.id.iv_rectangle));

        tap(call, R.id.iv_palette);
        android.app.Dialog picker = latestDialog();
        java.util.ArrayList<android.view.View> swatches = new java.util.ArrayList<>();
        // Colour swatches are found by their content description, the colour's hex code.
        picker.getWindow().getDecorView().findViewsWithText(swatches, "#43A047", android.view.View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        swatches.get(0).performClick();
        ((androidx.appcompat.app.AlertDialog) picker).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        tap(call, R.id.iv_rectangle);
        // Draws a rectangle with corners at (20, 20) and (120, 90) in the feedback view's pixels.
        drag(call.findViewById(R.id.iv_feedback), 20, 20, 120, 90);

        tap(call, R.id.iv_send);
        // The payload is a data URL, and its base64 part begins after the first comma.
        String image = ben.awaitData("feedback.receive").getString("payload");
        byte[] bytes = android.util.Base64.decode(image.substring(image.indexOf(',') + 1), android.util.Base64.DEFAULT);
        android.graphics.Bitmap sent = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // the rectangle's left edge in the picked colour
        boolean green = false;
        // Scans x = 20 for y from 30 to 79, inside the rectangle's 20 to 90 height, and needs one
        // pixel equal to opaque #43A047, which is 0xFF43A047.
        for (int y = 30; y < 80; y++) {
            green |= sent.getPixel(20, y) == 0xFF43A047;
        }
        assertTrue(green);

        // The upload button's file chooser lists files from external storage, so the image is
        // written there first.
        java.io.File photo = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "site.png");
        java.nio.file.Files.write(photo.toPath(), TestBackend.png());
        tap(call, R.id.iv_upload);
        android.widget.ListView files = ((androidx.appcompat.app.AlertDialog) latestDialog()).getListView();
        // Rows are matched by file name, since the chooser's order is not fixed here.
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if ("site.png".equals(files.getAdapter().getItem(i))) {
                files.performItemClick(files.getChildAt(i), i, i);
            }
        }
        // A width above zero means the chosen image has been loaded and laid out in the feedback
        // view.
        TestBackend.waitFor("loaded image", () -> call.findViewById(R.id.iv_feedback).getWidth() > 0);

        tap(call, R.id.iv_download);
        android.app.Dialog save = latestDialog();
        firstEditText(save.getWindow().getDecorView()).setText("feedback-1");
        ((androidx.appcompat.app.AlertDialog) save).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // The name typed in the save dialog becomes a .png file in the public Pictures directory.
        java.io.File saved = new java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), "feedback-1.png");
        TestBackend.waitFor("saved", saved::exists);

        // Ben hangs up with an empty payload, which must finish the call screen.
        ben.signal("webrtc.hangup", new JSONObject());
        TestBackend.waitFor("call ended", call::isFinishing);
        String history = TestBackend.request("GET", "/api/native/history", LoginManager.getInstance(activity).getTokenID(), null);
        // The history entry of the call must list at least one file object; the whole history is
        // the assertion message.
        assertTrue(history, history.contains("\"files\":[{"));
    }

    /**
     * Depth-first search in child order that returns the first EditText found, or null when the
     * tree has none.
     */
    private static android.widget.EditText firstEditText(android.view.View view) {
        if (view instanceof android.widget.EditText) {
            return (android.widget.EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                android.widget.EditText found = firstEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void inCallChatCarriesTranslatedTextAndFilesOfTheSession() throws Exception {
        P2PCallActivity call = acceptIncomingCall();
        // Ben posts a chat message tied to the call's session, so it appears in the call's chat
        // tab.
        TestBackend.request("POST", "/api/native/chats/message", ben.peer.token,
                "{\"to\":\"" + PresenceTest.CARLA + "\",\"text\":\"valve is open\",\"supportSession\":\"" + session + "\"}");
        // the mandant translates: the stand-in marks the text with Carla's language
        TestBackend.waitFor("translated message", () -> TestBackend.texts(call.findViewById(R.id.viewpager)).contains("[en-us] valve is open"));

        ((android.widget.EditText) call.findViewById(R.id.et_message)).setText("closing it");
        tap(call, R.id.bt_send);
        // Ben must receive the typed text as a chat.message.new system message.
        assertEquals("closing it", ben.peer.awaitSystemMessage("chat.message.new").getJSONObject("payload").getJSONObject("message").getString("text"));

        // bt_send with an empty field opens the file chooser, so the field must be cleared by the
        // sent message before the next tap.
        TestBackend.waitFor("sent", () -> ((android.widget.EditText) call.findViewById(R.id.et_message)).getText().length() == 0);
        java.io.File file = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "gauge.png");
        java.nio.file.Files.write(file.toPath(), TestBackend.png());
        tap(call, R.id.bt_send);
        android.widget.ListView files = ((androidx.appcompat.app.AlertDialog) latestDialog()).getListView();
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if ("gauge.png".equals(files.getAdapter().getItem(i))) {
                files.performItemClick(files.getChildAt(i), i, i);
            }
        }
        TestBackend.waitFor("file message", () -> TestBackend.texts(call.findViewById(R.id.viewpager)).contains("gauge.png"));
        // The session's chat on the server must now hold a file message.
        assertTrue(TestBackend.request("GET", "/api/native/chats/session/" + session, ben.peer.token, null).contains("\"file\""));
    }

    @Test
    public void localHangUpTellsThePeerAndFreesTheUser() throws Exception {
        P2PCallActivity call = acceptIncomingCall();
        // The hang-up item asks for confirmation; in that dialog the negative button confirms.
        Shadows.shadowOf(call).clickMenuItem(R.id.menu_item_hangup);
        ((androidx.appcompat.app.AlertDialog) latestDialog()).getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // Ben's hang-up signal must carry the answered session's id.
        assertEquals(session, ben.peer.awaitSignalling("webrtc.hangup").getJSONObject("payload").getString("sessionId"));
        TestBackend.waitFor("call ended", call::isFinishing);
        // Presence updates are collected on another thread, so the list is locked while the latest
        // entry is checked for the status free.
        TestBackend.waitFor("Carla free", () -> {
            synchronized (ben.peer.presence) {
                return !ben.peer.presence.isEmpty() && "free".equals(ben.peer.presence.get(ben.peer.presence.size() - 1).optString("status"));
            }
        });

        // the screen is gone: a phone call taken afterwards sends Ben no second hang-up
        screen.pause().stop().destroy();
        // A phone call going off-hook normally ends a call; with the screen destroyed it must send
        // nothing more.
        Shadows.shadowOf(call.getSystemService(android.telephony.TelephonyManager.class)).setCallState(android.telephony.TelephonyManager.CALL_STATE_OFFHOOK);
        // Gives a stray hang-up one second to reach Ben before the messages are counted.
        Thread.sleep(1000);
        synchronized (ben.peer.signallingMessages) {
            // Only the hang-up from the confirmed dialog may exist.
            assertEquals(1, ben.peer.signallingMessages.stream().filter(m -> "webrtc.hangup".equals(m.optString("topic"))).count());
        }
    }

    @Test
    public void endedSessionClosesTheCall() throws Exception {
        P2PCallActivity call = acceptIncomingCall();
        TestBackend.request("DELETE", "/api/native/sessions/" + session, ben.peer.token, null);
        TestBackend.waitFor("call ended", call::isFinishing);
    }

    @Test
    public void secondCallDuringACallRingsAndCanBeRejectedOrAccepted() throws Exception {
        acceptIncomingCall();
        try (TestPeer anna = TestPeer.connect("anna", "anna-pw")) {
            // Anna's offer uses session temp-2 so that her rejection can be told apart from Ben's
            // call.
            String offer = "{\"topic\":\"call.offer\",\"to\":\"" + PresenceTest.CARLA + "\",\"requiresSocketId\":true,"
                    + "\"payload\":{\"deviceType\":\"mobile\",\"sessionType\":\"p2p\",\"sessionId\":\"temp-2\",\"supportRole\":\"expert\"}}";
            anna.emit("system.message", offer);
            // During a call, the second call is announced through the sound service's foreground
            // notification rather than the ring dialog.
            android.app.Notification ringing = ringingNotification();
            // Action 1 rejects: its pending intent's saved intent is handed straight to the sound
            // service, as a tap on the notification would.
            startSoundService(Shadows.shadowOf(ringing.actions[1].actionIntent).getSavedIntent());
            assertEquals("temp-2", anna.awaitSystemMessage("call.rejected").getString("sessionId"));

            anna.emit("system.message", offer);
            ringing = ringingNotification();
            // Action 0 accepts, and the new call screen is started from the application with Anna
            // as the remote user.
            startSoundService(Shadows.shadowOf(ringing.actions[0].actionIntent).getSavedIntent());
            Intent[] started = new Intent[1];
            TestBackend.waitFor("second call screen", () -> (started[0] = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null
                    && started[0].getComponent().getClassName().equals(P2PCallActivity.class.getName()));
            assertEquals(PresenceTest.ANNA, started[0].getStringExtra("remoteUserId"));
        }
    }

    /**
     * Created once per test by startSoundService and reused, so later start commands reach the
     * same service and its state.
     */
    private android.app.Service soundService;

    /** the notification of the sound service that the call screen starts for a second call */
    private android.app.Notification ringingNotification() {
        Intent[] service = new Intent[1];
        // The service start is recorded on the application, not on an activity.
        TestBackend.waitFor("sound service", () -> (service[0] = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
        return Shadows.shadowOf(startSoundService(service[0])).getLastForegroundNotification();
    }

    /**
     * The first call builds and creates the service with the given intent; each call then delivers
     * the intent with flags 0 and start id 1 and runs the main looper so its work completes.
     */
    private android.app.Service startSoundService(Intent intent) {
        if (soundService == null) {
            soundService = Robolectric.buildService(net.selrezo.evocall.support.SoundService.class, intent).create().get();
        }
        soundService.onStartCommand(intent, 0, 1);
        Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return soundService;
    }

    @Test
    public void plannedSessionsCallIsDeletedOnceConnected() throws Exception {
        // Ben plans a session with Carla for a date in the future; the returned id is looked for
        // in the started intent and the list of planned sessions.
        String planned = TestBackend.plan(ben.peer.token, PresenceTest.BEN, PresenceTest.CARLA, "2030-01-01T09:00:00.000Z", "call me");
        // Opens page 2 of the main screen, which holds the planned sessions fragment.
        android.widget.ListView list = PlannedSessionsTest.page(activity, 2, net.selrezo.evocall.fragments.start.PlannedSessionFragment.class)
                .findViewById(R.id.listview);
        TestBackend.waitFor("call icon", () -> list.getChildCount() == 1 && list.getChildAt(0).findViewById(R.id.iv_phone).isShown());
        list.getChildAt(0).findViewById(R.id.iv_phone).performClick();
        Intent[] started = new Intent[1];
        TestBackend.waitFor("call screen", () -> (started[0] = Shadows.shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(planned, started[0].getStringExtra("plannedSessionId"));
        // The planned call starts Carla as fieldclient, so Ben accepts as expert.
        assertEquals("fieldclient", started[0].getStringExtra("supportRole"));
        Robolectric.buildActivity(P2PCallActivity.class, started[0]).setup();
        ben.acceptOffer("expert");
        TestBackend.waitFor("connected", () -> ben.state == PeerConnection.IceConnectionState.CONNECTED);
        String carla = LoginManager.getInstance(activity).getTokenID();
        // Polls the planned sessions until the id is gone, since deleting it after the connection
        // is asynchronous; checked exceptions are rethrown unchecked.
        TestBackend.waitFor("planned session deleted", () -> {
            try {
                return !TestBackend.request("GET", "/api/native/plannedsessions", carla, null).contains(planned);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void outgoingCallConnectsAndIsRecordedAsEstablished() throws Exception {
        P2PCallActivity call = call();
        ben.acceptOffer("fieldclient");
        // Ben's microphone is off before the connection exists
        ben.signal("remote.audio.status", TestCallPeer.obj("mute", true));
        TestBackend.waitFor("connected", () -> ben.state == PeerConnection.IceConnectionState.CONNECTED);
        TestBackend.waitFor("remote video", () -> shown(call, R.id.glview));

        ben.signal("webrtc.hangup", new JSONObject());
        TestBackend.waitFor("call ended", call::isFinishing);
        String carla = LoginManager.getInstance(activity).getTokenID();
        String history = TestBackend.request("GET", "/api/native/history", carla, null);
        // A call that connected before hanging up must be recorded in the history with established
        // true.
        assertTrue(history, history.contains("\"established\":true"));
    }
}
