/*
 * Robolectric tests of the notifications page, tab 1 of the start screen. receiveChatAndMissedCall
 * is the shared setup: Anna logs in, Ben sends her a message through the REST API, and Carla,
 * connected as a test peer, offers a call and withdraws it, which leaves two rows. It sets the
 * activity and list fields that row and tabs read, so it, or a test assigning those fields itself,
 * must run first. Other tests check the unread badge while Anna is on another tab, files near the
 * end of their retention, dismissing and deleting rows, and the chat and call icons on a row.
 */
package net.selrezo.evocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import net.selrezo.evocall.fragments.chat.ChatFragment;
import net.selrezo.evocall.fragments.start.NotificationFragment;
import net.selrezo.evocall.fragments.start.StartFragment;
import net.selrezo.evocall.prefs.LoginManager;

/** J16 notifications list and badge, J17 dismiss and delete, J19 chat from a notification, J18's call button. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class NotificationsTest extends WithBackend {

    /**
     * Assigned by receiveChatAndMissedCall or directly by a test; the helpers below read it.
     */
    private MainActivity activity;
    /**
     * The notifications ListView; row searches its laid-out children.
     */
    private ListView list;

    /** Ben writes to Anna, Carla offers her a call and withdraws it */
    private void receiveChatAndMissedCall() throws Exception {
        activity = LoginTest.logIn("anna", "anna-pw");
        list = PlannedSessionsTest.page(activity, 1, NotificationFragment.class).findViewById(R.id.listview);
        // the list's first load is done and Anna's socket is signed in: Ben's message starts the next load
        TestBackend.waitFor("first load", () -> list.getAdapter() != null && !((SwipeRefreshLayout) list.getParent()).isRefreshing());
        PresenceTest.awaitAnnaOnline();
        TestBackend.request("POST", "/api/native/chats/message", TestBackend.token("ben", "ben-pw"),
                "{\"to\":\"" + PresenceTest.ANNA + "\",\"text\":\"hello\"}");
        // each notification reloads the whole list: the chat's load ends before the call's begins
        TestBackend.waitFor("chat notification", () -> TestBackend.texts(list).contains("Ben Cole"));
        // Carla's connection is closed when the block ends, after both rows are seen.
        try (TestPeer carla = TestPeer.connect("carla", "carla-pw")) {
            // The offer and the withdrawal share sessionId "s1", and that pair is what leaves a
            // missed call for Anna.
            carla.emit("system.message", "{\"topic\":\"call.offer\",\"to\":\"" + PresenceTest.ANNA
                    + "\",\"requiresSocketId\":true,\"payload\":{\"deviceType\":\"mobile\",\"sessionId\":\"s1\"}}");
            carla.emit("system.message", "{\"topic\":\"call.withdrawn\",\"to\":\"" + PresenceTest.ANNA + "\",\"sessionId\":\"s1\"}");
            TestBackend.waitFor("two notifications", () -> TestBackend.texts(list).containsAll(Arrays.asList("Ben Cole", "Carla Diaz")));
        }
    }

    private TabLayout tabs() {
        return activity.findViewById(R.id.tab_layout);
    }

    /**
     * A linear search of the child views by the tv_name text. A missing name throws AssertionError
     * listing every text in the list, so the failure shows what the list held.
     */
    private View row(String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row of " + name + " in " + TestBackend.texts(list));
    }

    @Test
    public void chatMessageAndMissedCallAreListed() throws Exception {
        receiveChatAndMissedCall();
        assertTrue(TestBackend.texts(row("Ben Cole")).contains(activity.getString(R.string.lbl_new_chat_message)));
        assertTrue(TestBackend.texts(row("Carla Diaz")).contains(activity.getString(R.string.lbl_missed_call)));
    }

    @Test
    public void notificationsWhileAwayShowOnTheBadge() throws Exception {
        // Anna stays on the chats tab, so the notifications page is not in view when Ben writes.
        activity = LoginTest.logIn("anna", "anna-pw");
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_chats);
        PresenceTest.awaitAnnaOnline();
        TestBackend.request("POST", "/api/native/chats/message", TestBackend.token("ben", "ben-pw"),
                "{\"to\":\"" + PresenceTest.ANNA + "\",\"text\":\"hello\"}");
        // The count is kept on App, so it can change while the start screen is not shown.
        TestBackend.waitFor("badge", () -> ((App) activity.getApplication()).getNotificationBadgeCount() == 1);
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_start);
        // The tab label carries the count in parentheses; the literal expects the English label.
        TestBackend.waitFor("tab label", () -> LoginTest.screen(activity) instanceof StartFragment
                && TestBackend.texts(tabs()).contains("Notifications (1)"));
    }

    @Test
    public void filesNearTheEndOfTheirRetentionAreListedAsExpiring() throws Exception {
        // files kept for half a day: an upload has less than a day left at once
        File data = new File("target/users-short-retention.json");
        String seed = new String(Files.readAllBytes(new File("stubs/server/users.json").toPath()), StandardCharsets.UTF_8);
        // replace only matches the exact spacing of the seed's text.
        Files.write(data.toPath(), seed.replace("\"fileRetentionHours\": 168", "\"fileRetentionHours\": 12").getBytes(StandardCharsets.UTF_8));
        TestBackend.start(data);
        activity = LoginTest.logIn("anna", "anna-pw");
        // Anna uploads the PDF with her own stored token, so the file and its expiry are hers.
        TestBackend.upload(LoginManager.getInstance(activity).getTokenID(), "report.pdf", TestBackend.pdf());
        list = PlannedSessionsTest.page(activity, 1, NotificationFragment.class).findViewById(R.id.listview);
        ((SwipeRefreshLayout) list.getParent()).setRefreshing(true);
        PresenceTest.refresh((SwipeRefreshLayout) list.getParent());
        TestBackend.waitFor("expiring file", () -> list.getChildCount() == 1);
        String type = ((TextView) list.getChildAt(0).findViewById(R.id.tv_type)).getText().toString();
        // Formatting the label with an empty argument leaves only its fixed text, and the row's
        // type text must begin with that.
        assertTrue(type, type.startsWith(activity.getString(R.string.lbl_files_expiring, "")));
    }

    @Test
    public void dismissedAndDeletedNotificationsAreGone() throws Exception {
        receiveChatAndMissedCall();
        // The first delete removes the chat row and the second the missed call, each leaving one
        // row fewer.
        row("Ben Cole").findViewById(R.id.iv_delete).performClick();
        TestBackend.waitFor("chat dismissed", () -> list.getChildCount() == 1);
        row("Carla Diaz").findViewById(R.id.iv_delete).performClick();
        TestBackend.waitFor("missed call deleted", () -> list.getChildCount() == 0);
        // With no rows left, the empty-state view is shown.
        assertTrue(activity.findViewById(R.id.tv_no_notifications).isShown());
        String anna = LoginManager.getInstance(activity).getTokenID();
        // The backend also returns an empty list, so both rows were removed on the server and not
        // only on screen.
        assertEquals("[]", TestBackend.request("GET", "/api/native/notifications", anna, null));
    }

    @Test
    public void chatIconOpensTheExistingChatOrStartsANewOne() throws Exception {
        receiveChatAndMissedCall();
        // Ben's row opens ChatFragment in place, showing his "hello".
        row("Ben Cole").findViewById(R.id.iv_chat).performClick();
        TestBackend.waitFor("chat", () -> LoginTest.screen(activity) instanceof ChatFragment);
        TestBackend.waitFor("message", () -> TestBackend.texts(activity.findViewById(R.id.content_frame)).contains("hello"));

        // Going back returns to the notifications page with the same list.
        activity.onBackPressed();
        TestBackend.waitFor("notifications", () -> list.isShown());
        // Carla's row instead starts a new MainActivity, with the chat named by FRAGMENT_TO_SHOW,
        // her id as the only participant and a non-empty chatId.
        row("Carla Diaz").findViewById(R.id.iv_chat).performClick();
        Intent restart = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("ChatFragment", restart.getStringExtra(App.FRAGMENT_TO_SHOW));
        assertEquals("[\"" + PresenceTest.CARLA + "\"]", restart.getStringExtra("chatParticipants"));
        assertFalse(restart.getStringExtra("chatId").isEmpty());
    }

    @Test
    public void callIconOfAMissedCallStartsTheCallPicker() throws Exception {
        receiveChatAndMissedCall();
        // A second connection for Carla, whose status updates drive the phone icon on her row.
        try (TestPeer carla = TestPeer.connect("carla", "carla-pw")) {
            TestBackend.waitFor("call icon", () -> row("Carla Diaz").findViewById(R.id.iv_phone).isShown());
            // while Carla is in a call, her row shows the busy icon
            carla.emit("nativeUpdate", "{\"status\":\"talking\"}");
            TestBackend.waitFor("Carla talking", () -> !row("Carla Diaz").findViewById(R.id.iv_phone).isEnabled());
            // The Robolectric shadow reports which drawable resource the icon was created from.
            assertEquals(R.drawable.ic_call_talking, Shadows.shadowOf(((ImageView) row("Carla Diaz").findViewById(R.id.iv_phone)).getDrawable()).getCreatedFromResId());
            carla.emit("nativeUpdate", "{\"status\":\"free\"}");
            TestBackend.waitFor("Carla free", () -> row("Carla Diaz").findViewById(R.id.iv_phone).isEnabled());
            row("Carla Diaz").findViewById(R.id.iv_phone).performClick();
            // With the icon enabled, the click starts the participant picker for a call, with
            // Carla's id in user_param.
            Intent select = Shadows.shadowOf(activity).getNextStartedActivity();
            assertEquals(App.PURPOSE_CALL, select.getStringExtra(App.PURPOSE));
            assertTrue(select.getStringExtra("user_param").contains(PresenceTest.CARLA));
        }
    }
}
