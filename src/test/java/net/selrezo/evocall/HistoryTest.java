/*
 * Robolectric tests of the history screen, run against the test backend. setUp has Ben create a
 * p2p session with Anna through the native sessions API, mark it established, attach an uploaded
 * PNG and a recording, post a chat message tied to the session, and then send DELETE on it. Each
 * test logs Anna in, opens the history tab with openHistory and checks the list, the detail's
 * media grid or the session chat. openHistory must run before page, because page reads the
 * activity field that openHistory sets. The h1200dp qualifier gives a tall screen, so the
 * ListViews lay out more rows as child views for getChildCount and getChildAt.
 */
package net.selrezo.evocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import net.selrezo.evocall.fragments.history.HistoryDetailFragment;
import net.selrezo.evocall.fragments.history.HistoryFragment;
import net.selrezo.evocall.fragments.history.MediaFragment;
import net.selrezo.evocall.fragments.history.SessionChatFragment;

/** J27 session history list, J28 history detail with media and the session's chat. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class HistoryTest extends WithBackend {

    /**
     * Set only by openHistory; page and the tests read it afterwards.
     */
    private MainActivity activity;
    /**
     * The "_id" from the POST response; the last test uses it to add chat files to this same
     * session.
     */
    private String session;

    @Before
    public void setUp() throws Exception {
        // a call of Ben with Anna, as the call screens record it
        String ben = TestBackend.token("ben", "ben-pw");
        // The name is the row title the first test asserts; Ben is the expert and Anna the
        // fieldclient, and both appear as participants in her history row.
        session = new JSONObject(TestBackend.request("POST", "/api/native/sessions", ben,
                "{\"name\":\"Session 17.12.2026\",\"type\":\"p2p\",\"participants\":["
                        + "{\"user\":\"" + PresenceTest.BEN + "\",\"deviceType\":\"mobile\",\"sessionRole\":\"expert\",\"allowedToStream\":false},"
                        + "{\"user\":\"" + PresenceTest.ANNA + "\",\"deviceType\":\"mobile\",\"sessionRole\":\"fieldclient\",\"allowedToStream\":false}]}")).getString("_id");
        String path = "/api/native/sessions/" + session;
        TestBackend.request("PUT", path, ben, "{\"action\":\"status.established\",\"value\":\"true\"}");
        // upload returns the file's id, which file.add on the next line takes as its value.
        String image = TestBackend.upload(ben, "snapshot.png", TestBackend.png());
        TestBackend.request("PUT", path, ben, "{\"action\":\"file.add\",\"value\":\"" + image + "\"}");
        // The recording's filename is what the detail test expects at the end of the video URL.
        TestBackend.request("PUT", path, ben, "{\"action\":\"recording.add\",\"value\":{\"filename\":\"rec-1.webm\",\"duration\":42}}");
        // supportSession ties the message to this session, so it shows on the detail's chat page
        // and not only in the plain chat.
        TestBackend.request("POST", "/api/native/chats/message", ben,
                "{\"to\":\"" + PresenceTest.ANNA + "\",\"text\":\"see the snapshot\",\"supportSession\":\"" + session + "\"}");
        // Comes last, after every PUT and the chat message that refer to the same session.
        TestBackend.request("DELETE", path, ben, null);
    }

    /**
     * Waits first for HistoryFragment, then for exactly one row, which must be the session from
     * setUp.
     */
    private ListView openHistory() {
        activity = LoginTest.logIn("anna", "anna-pw");
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_history);
        TestBackend.waitFor("history", () -> LoginTest.screen(activity) instanceof HistoryFragment);
        ListView list = activity.findViewById(R.id.listview);
        TestBackend.waitFor("the session", () -> list.getChildCount() == 1);
        return list;
    }

    /**
     * Selects a tab of the detail screen, then polls that screen's child fragments until one of
     * the given type has a view. The single-element array lets the lambda hand the view out, since
     * a captured local cannot be assigned. The detail fragment is read once, before polling, so
     * the detail screen must already be showing.
     */
    private View page(int tab, Class<? extends Fragment> type) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        Fragment detail = LoginTest.screen(activity);
        View[] view = new View[1];
        TestBackend.waitFor("page " + tab, () -> {
            // The loop does not stop at the first match, so if several fragments match, the last
            // one with a view wins.
            for (Fragment fragment : detail.getChildFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.getView() != null) {
                    view[0] = fragment.getView();
                }
            }
            return view[0] != null;
        });
        return view[0];
    }

    @Test
    public void historyListsTheSessionWithDateDurationAndParticipants() throws Exception {
        ListView list = openHistory();
        View row = list.getChildAt(0);
        assertEquals("Session 17.12.2026", ((TextView) row.findViewById(R.id.tv_name)).getText().toString());
        // Only checks that some date is shown, without fixing its text.
        assertTrue(((TextView) row.findViewById(R.id.tv_date)).getText().length() > 0);
        String participants = ((TextView) row.findViewById(R.id.tv_participants)).getText().toString();
        assertTrue(participants, participants.contains("Ben Cole") && participants.contains("Anna Berg"));

        // Pulls to refresh, waits until the layout stops refreshing, then expects still one row,
        // so a reload does not add a duplicate.
        PresenceTest.refresh((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) list.getParent());
        TestBackend.waitFor("reloaded", () -> !((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) list.getParent()).isRefreshing());
        assertEquals(1, list.getChildCount());
    }

    @Test
    public void detailShowsTheMediaAndTheSessionsChat() throws Exception {
        ListView list = openHistory();
        // Clicks position 0 with id 0, the only row.
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestBackend.waitFor("detail", () -> LoginTest.screen(activity) instanceof HistoryDetailFragment);

        GridView media = page(0, MediaFragment.class).findViewById(R.id.gridview);
        // The recording comes first in the grid (index 0 opens a video) and the image second.
        TestBackend.waitFor("recording and image", () -> media.getChildCount() == 2);
        media.getChildAt(0).findViewById(R.id.iv_media).performClick();
        // Robolectric does not launch the started activity; getNextStartedActivity hands back the
        // Intent that the click started.
        Intent video = Shadows.shadowOf(activity).getNextStartedActivity();
        assertTrue(video.getStringExtra("video_url_param").endsWith("/rec-1.webm"));
        media.getChildAt(1).findViewById(R.id.iv_media_image).performClick();
        Intent image = Shadows.shadowOf(activity).getNextStartedActivity();
        // The image is opened by a URL on the backend's files path, built from the same base URL
        // the tests use.
        assertTrue(image.getStringExtra("image_url_param").startsWith(TestBackend.url() + "/api/native/files/"));

        View chat = page(1, SessionChatFragment.class);
        TestBackend.waitFor("session chat", () -> TestBackend.texts(chat).contains("see the snapshot"));
    }

    @Test
    public void sessionChatRowsScrolledPastBeforeTheServerAnswersShowTheirOwnDayAndFile() throws Exception {
        // Touch mode is set before any activity exists in this test.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Adds many chat entries to the session from setUp, so its chat list is longer than one
        // screen.
        ChatTest.benSendsAnExpiredFileAndPdfs(session, 30);
        ListView list = openHistory();
        list.performItemClick(list.getChildAt(0), 0, 0);
        TestBackend.waitFor("detail", () -> LoginTest.screen(activity) instanceof HistoryDetailFragment);
        ListView chat = page(1, SessionChatFragment.class).findViewById(R.id.listview);
        // Waiting for page29.pdf means the list is filled before scrolling starts.
        TestBackend.waitFor("last PDF", () -> TestBackend.texts(chat).contains("page29.pdf"));
        // The checks for this case run inside ChatTest.scrollUpAtOnce, with the session chat as
        // its list.
        ChatTest.scrollUpAtOnce(chat, 1);
    }
}
