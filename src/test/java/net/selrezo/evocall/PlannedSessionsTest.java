/*
 * Robolectric tests of planned sessions and invitations. The static page helper selects a start
 * screen tab and returns its fragment's view; other test classes use it too. The tests check the
 * planned list's order, day headers and delete; an invitation sent through a contact's mail icon,
 * the participant picker and the invitation screen; an invitation the backend refuses; and the
 * quick invitation dialog for an offline contact. Activities started from the app are not launched
 * by Robolectric, so inviteBen builds each one from its captured Intent.
 */
package net.selrezo.evocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import net.selrezo.evocall.fragments.start.PlannedSessionFragment;
import net.selrezo.evocall.fragments.start.StartFragment;
import net.selrezo.evocall.prefs.LoginManager;

/** J12 planned sessions tab, J13 plan a session with a contact, J14 delete one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class PlannedSessionsTest extends WithBackend {

    /** the view of a page of the start screen, after selecting its tab */
    static View page(MainActivity activity, int tab, Class<? extends Fragment> type) {
        ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        // Precondition: the start screen is showing; any other fragment makes this cast fail.
        StartFragment start = (StartFragment) LoginTest.screen(activity);
        // The single-element array lets the polling lambda hand out the found view.
        View[] view = new View[1];
        TestBackend.waitFor("page " + tab, () -> {
            for (Fragment fragment : start.getChildFragmentManager().getFragments()) {
                if (type.isInstance(fragment) && fragment.getView() != null) {
                    view[0] = fragment.getView();
                }
            }
            return view[0] != null;
        });
        return view[0];
    }

    @Test
    public void sessionsAreListedByDayOldestFirstAndCanBeDeleted() throws Exception {
        String ben = TestBackend.token("ben", "ben-pw");
        // Created out of order, latest first, so the expected order comes from sorting by time and
        // not from creation order.
        TestBackend.plan(ben, PresenceTest.BEN, PresenceTest.ANNA, "2030-01-02T10:00:00.000Z", "second day");
        TestBackend.plan(ben, PresenceTest.BEN, PresenceTest.ANNA, "2030-01-01T15:00:00.000Z", "first day late");
        TestBackend.plan(ben, PresenceTest.BEN, PresenceTest.ANNA, "2030-01-01T09:00:00.000Z", "first day early");
        // planned by Anna with someone who is not in her user list
        TestBackend.plan(TestBackend.token("anna", "anna-pw"), PresenceTest.ANNA, "5f0c0000000000000000a0ff", "2030-01-01T12:00:00.000Z", "first day noon");
        MainActivity activity = LoginTest.logIn("anna", "anna-pw");
        ListView list = page(activity, 2, PlannedSessionFragment.class).findViewById(R.id.listview);
        // All four sessions appear, including the one with the unknown participant.
        TestBackend.waitFor("four sessions", () -> list.getChildCount() == 4);

        List<String> texts = TestBackend.texts(list);
        assertTrue(texts.indexOf("first day early") < texts.indexOf("first day late"));
        assertTrue(texts.indexOf("first day late") < texts.indexOf("second day"));
        // Counts the rows whose date header is visible: three sessions on the first day and one on
        // the second give exactly two headers.
        int headers = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            headers += list.getChildAt(i).findViewById(R.id.rl_date).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(2, headers);

        // Row 0 is the oldest session, "first day early", which is the one deleted.
        list.getChildAt(0).findViewById(R.id.iv_delete).performClick();
        TestBackend.waitFor("deleted", () -> list.getChildCount() == 3);
        // the first row, that showed Ben's session, now shows the one with the unknown user
        assertEquals(activity.getString(R.string.lbl_unknown_user), ((TextView) list.getChildAt(0).findViewById(R.id.tv_name)).getText().toString());
        String anna = LoginManager.getInstance(activity).getTokenID();
        // The backend's list no longer holds the deleted session either.
        assertFalse(TestBackend.request("GET", "/api/native/plannedsessions", anna, null).contains("first day early"));
    }

    @Test
    public void contactsMailIconPlansASessionTheInviteeGetsLive() throws Exception {
        MainActivity activity = LoginTest.logIn("anna", "anna-pw");
        // App keeps the planned sessions list, which the test reads after the send.
        App app = (App) activity.getApplication();
        // Ben is connected as a peer so he can receive the live invitations.new message.
        try (TestPeer ben = TestPeer.connect("ben", "ben-pw")) {
            NewInvitationActivity invitation = inviteBen(activity);
            ((EditText) invitation.findViewById(R.id.et_message)).setText("valve inspection");
            Shadows.shadowOf(invitation).clickMenuItem(R.id.menu_send);

            // Waits for the success dialog, then checks the single planned session on App and the
            // message text Ben received.
            waitForDialog(invitation.getString(R.string.lbl_success_invitation));
            assertEquals(1, app.getPlannedSessions().size());
            assertEquals("valve inspection", ben.awaitSystemMessage("invitations.new").getJSONObject("payload").getString("message"));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            TestBackend.waitFor("invitation closed", invitation::isFinishing);
        }
    }

    /** the invitation screen for Ben, reached through his mail icon and the participant picker */
    private static NewInvitationActivity inviteBen(MainActivity activity) {
        TestBackend.waitFor("Ben online", () -> TestBackend.texts(activity.findViewById(R.id.recyclerview)).contains("Ben Cole"));
        ((android.view.ViewGroup) activity.findViewById(R.id.recyclerview)).getChildAt(1).findViewById(R.id.iv_mail).performClick();

        Intent select = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(App.PURPOSE_INVITE, select.getStringExtra(App.PURPOSE));
        SelectParticipantsActivity picker = Robolectric.buildActivity(SelectParticipantsActivity.class, select).setup().get();
        Shadows.shadowOf(picker).clickMenuItem(R.id.menu_send);
        return Robolectric.buildActivity(NewInvitationActivity.class, Shadows.shadowOf(picker).getNextStartedActivity()).setup().get();
    }

    /**
     * Passes only when the latest dialog is showing and some text in its window matches.
     */
    private static void waitForDialog(String text) {
        TestBackend.waitFor("dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && TestBackend.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(text));
    }

    @Test
    public void anInvitationTheServerRefusesIsReported() throws Exception {
        MainActivity activity = LoginTest.logIn("anna", "anna-pw");
        try (TestPeer ben = TestPeer.connect("ben", "ben-pw")) {
            NewInvitationActivity invitation = inviteBen(activity);
            // a restarted server no longer knows Anna's login
            TestBackend.start();
            // Sending after the restart fails, and the refusal shows as the error dialog.
            Shadows.shadowOf(invitation).clickMenuItem(R.id.menu_send);
            waitForDialog(invitation.getString(R.string.msg_error_failed_send_planned_session));
        }
    }

    @Test
    public void offlineContactsMailIconSendsAQuickInvitation() throws Exception {
        MainActivity activity = LoginTest.logIn("anna", "anna-pw");
        App app = (App) activity.getApplication();
        android.view.ViewGroup contacts = activity.findViewById(R.id.recyclerview);
        // Clicking row 1 unfolds the offline group; Carla's row then sits at index 3.
        contacts.getChildAt(1).performClick();
        TestBackend.waitFor("offline unfolded", () -> TestBackend.texts(contacts).contains("Carla Diaz"));
        contacts.getChildAt(3).findViewById(R.id.iv_mail).performClick();

        // The quick invitation is an AlertDialog with a message field instead of the invitation
        // screen.
        TestBackend.waitFor("dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_message)).setText("call me back");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A single planned session on App shows the send went through.
        TestBackend.waitFor("sent", () -> app.getPlannedSessions().size() == 1);
        String carla = TestBackend.token("carla", "carla-pw");
        // Carla's own list on the backend holds the message, so the invitation reached the other
        // side.
        assertTrue(TestBackend.request("GET", "/api/native/plannedsessions", carla, null).contains("call me back"));
    }
}
