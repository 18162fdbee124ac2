/*
 * Robolectric tests that log in as the ANNA user and check that the contacts list, the app's
 * socket and the planned-session invitations follow live server events. Each test starts from
 * LoginTest.logIn. A second client then acts on the server, either as a TestPeer or through HTTP
 * calls with another user's token. The test polls with TestBackend.waitFor, which runs the main
 * looper so that socket callbacks reach the UI. The contacts list is read as one flat list of
 * visible texts, so section headers and user rows are checked together in display order.
 */
package net.selrezo.evocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.selrezo.evocall.fragments.login.SplashFragment;
import net.selrezo.evocall.support.SocketCommunication;

/** J5 contacts online and offline with live presence, J20 invitations arriving live. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest extends WithBackend {

    /**
     * Ids compared with the _id field of the user JSON the backend returns. BEN also appears in
     * request paths and as the planner of a session; ServerCallTest reuses these ids.
     */
    static final String ANNA = "5f0c0000000000000000a001";
    static final String BEN = "5f0c0000000000000000a002";
    static final String CARLA = "5f0c0000000000000000a003";

    /**
     * Visible texts of the contacts RecyclerView in row order, with headers and names interleaved.
     * For example, [Online, Offline] means no contact is online and the offline section is folded.
     */
    private static List<String> contacts(MainActivity activity) {
        return TestBackend.texts(activity.findViewById(R.id.recyclerview));
    }

    /** until the server has Anna's socket: the real-time messages to her reach the app */
    static void awaitAnnaOnline() {
        // Polls the user list returned under BEN's path, finds ANNA's entry and counts any status
        // other than 0 as online. A missing entry returns false so the poll goes on. Exceptions
        // are wrapped because a BooleanSupplier cannot throw checked ones, so an error fails the
        // test instead of being retried.
        TestBackend.waitFor("Anna online", () -> {
            try {
                JSONArray users = new JSONArray(TestBackend.request("GET", "/api/users/native/" + BEN, null, null));
                for (int i = 0; i < users.length(); i++) {
                    if (ANNA.equals(users.getJSONObject(i).getString("_id"))) {
                        return users.getJSONObject(i).getInt("status") != 0;
                    }
                }
                return false;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    public void contactsFollowPresenceAndTheOfflineHeaderFolds() throws Exception {
        // Right after login no contact is online and the offline section is folded, so only the
        // two headers are visible.
        MainActivity activity = LoginTest.logIn("anna", "anna-pw");
        assertEquals(Arrays.asList("Online", "Offline"), contacts(activity));

        // Closing the peer at the end of the try block is what takes BEN offline for the final
        // wait.
        try (TestPeer ben = TestPeer.connect("ben", "ben-pw")) {
            TestBackend.waitFor("Ben online", () -> contacts(activity).equals(Arrays.asList("Online", "Ben Cole", "Offline")));
            RecyclerView list = activity.findViewById(R.id.recyclerview);
            // Child 0 is the Online header, so child 1 is BEN's row; its phone icon is enabled
            // while he is free.
            View benRow = list.getChildAt(1);
            assertTrue(benRow.findViewById(R.id.iv_phone).isEnabled());

            // BEN reports a talking status over his socket, and the app must disable calling him.
            // The row is fetched again on each poll because the list may rebind its rows.
            ben.emit("nativeUpdate", "{\"status\":\"talking\"}");
            TestBackend.waitFor("Ben talking", () -> !((ViewGroup) list.getChildAt(1)).findViewById(R.id.iv_phone).isEnabled());

            // Child 2 is the Offline header; clicking it unfolds the section, and the CARLA
            // contact's name then follows it.
            list.getChildAt(2).performClick();
            TestBackend.waitFor("offline unfolded", () -> contacts(activity).equals(Arrays.asList("Online", "Ben Cole", "Offline", "Carla Diaz")));
        }
        // Once BEN disconnects he leaves the Online section, and no name appears under Offline, so
        // that section shows folded again.
        TestBackend.waitFor("Ben offline", () -> contacts(activity).equals(Arrays.asList("Online", "Offline")));
    }

    @Test
    public void pullToRefreshReloadsTheUsers() throws Exception {
        MainActivity activity = LoginTest.logIn("anna", "anna-pw");
        // The SwipeRefreshLayout is the direct parent of the list in the layout.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.recyclerview).getParent();
        // Turns the spinner on as a real pull would, so the wait below passes only once the reload
        // has turned it off.
        refresh.setRefreshing(true);
        refresh(refresh);
        TestBackend.waitFor("refresh done", () -> !refresh.isRefreshing());
    }

    /** what a pull on the list does */
    static void refresh(SwipeRefreshLayout layout) throws Exception {
        // The app's listener sits in the private mListener field; calling its onRefresh runs the
        // same code as a pull gesture without simulating touch. A different field name in the
        // library makes this throw NoSuchFieldException.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    @Test
    public void socketConnectsAfterLoginAndDisconnectsOnLogout() throws Exception {
        MainActivity activity = LoginTest.logIn("anna", "anna-pw");
        // Waiting for the app's own socket id makes sure the connection is up before isConnected
        // is checked on the shared singleton.
        TestBackend.waitFor("own socket id", () -> activity.getSocketId() != null);
        assertTrue(SocketCommunication.getInstance().isConnected());
        // The wait for the splash screen makes sure logout has finished before the disconnect is
        // asserted.
        activity.onLogout();
        TestBackend.waitFor("splash", () -> LoginTest.screen(activity) instanceof SplashFragment);
        assertFalse(SocketCommunication.getInstance().isConnected());
    }

    @Test
    public void invitationsArriveAndAreDismissedLive() throws Exception {
        MainActivity activity = LoginTest.logIn("anna", "anna-pw");
        App app = (App) activity.getApplication();
        TabLayout tabs = activity.findViewById(R.id.tab_layout);
        // A token for another device of BEN's, so the test can act as BEN over HTTP without a
        // socket.
        String ben = TestBackend.token("ben", "ben-pw");
        // The invitation is pushed over ANNA's socket, so the server must hold that socket before
        // the plan is made.
        awaitAnnaOnline();
        // The returned id of the planned session is used below to delete it.
        String id = TestBackend.plan(ben, BEN, ANNA, "2030-01-01T09:00:00.000Z", "pump check");
        TestBackend.waitFor("invitation", () -> app.getPlannedSessions().size() == 1);
        assertEquals(1, app.getPlannedSessionBadgeCount());
        // The tab title carries the badge count in parentheses.
        TestBackend.waitFor("badge", () -> TestBackend.texts(tabs).contains("Planned sessions (1)"));

        // Deleting as BEN, the planner, must push a removal to the app; the list empties and the
        // badge count returns to 0.
        TestBackend.request("DELETE", "/api/native/plannedsessions/" + id, ben, null);
        TestBackend.waitFor("dismissed", () -> app.getPlannedSessions().isEmpty());
        assertEquals(0, app.getPlannedSessionBadgeCount());
    }
}
