/*
 * Robolectric tests of logging in, along with the shared static helpers that other tests use to
 * reach a screen: screen reads the current content fragment, openLoginForm gets past the data
 * protection dialog to the form, and logIn fills the form and waits for the start screen. The
 * tests cover password login through the intro, a mandant whose seed has no config, wrong and
 * empty credentials, login by a scanned token code, an unknown code, and restarts that name a
 * fragment to show. Some tests restart the backend on a rewritten seed file, so that data counts
 * only for the test that wrote it.
 */
package net.selrezo.evocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import net.selrezo.evocall.fragments.chat.ChatFragment;
import net.selrezo.evocall.fragments.login.IntroFragment;
import net.selrezo.evocall.fragments.login.LoginFragment;
import net.selrezo.evocall.fragments.login.ScanFragment;
import net.selrezo.evocall.fragments.start.StartFragment;
import net.selrezo.evocall.fragments.user.EditProfileFragment;
import net.selrezo.evocall.fragments.user.UserFragment;
import net.selrezo.evocall.prefs.CustomisationManager;
import net.selrezo.evocall.prefs.DataManager;
import net.selrezo.evocall.prefs.LoginManager;

/** J2 log in with username and password, J3 by a login QR code, J4 intro, start screen and restart extras. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends WithBackend {

    /**
     * Every wait in these tests compares this fragment's type, so it is how a test knows which
     * screen is showing.
     */
    static Fragment screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** splash: accept the data protection, then open the login form */
    static MainActivity openLoginForm() {
        // setupActivity creates, starts and resumes MainActivity, which is when the splash dialog
        // appears.
        return openLoginForm(Robolectric.setupActivity(MainActivity.class));
    }

    /**
     * Precondition: the latest dialog is the data protection AlertDialog; any other kind of dialog
     * makes the cast fail. This overload takes an existing activity, so a caller can keep its
     * ActivityController for pause and resume.
     */
    static MainActivity openLoginForm(MainActivity activity) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor("login button", () -> activity.findViewById(R.id.bt_login).isShown());
        activity.findViewById(R.id.bt_login).performClick();
        TestBackend.waitFor("login form", () -> screen(activity) instanceof LoginFragment);
        return activity;
    }

    /** logs in through the form and waits for the start screen */
    static MainActivity logIn(String username, String password) {
        MainActivity activity = openLoginForm();
        ((EditText) activity.findViewById(R.id.et_username)).setText(username);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.bt_login).performClick();
        TestBackend.waitFor("start screen", () -> screen(activity) instanceof StartFragment);
        return activity;
    }

    @Test
    public void passwordLoginShowsIntroThenStartScreen() {
        // Keeps the controller so the test can pause and resume the activity during the intro.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = openLoginForm(controller.get());
        ((EditText) activity.findViewById(R.id.et_username)).setText("anna");
        ((EditText) activity.findViewById(R.id.et_password)).setText("anna-pw");
        activity.findViewById(R.id.bt_login).performClick();

        TestBackend.waitFor("intro", () -> screen(activity) instanceof IntroFragment);
        // The intro shows the display name that the backend returns for "anna".
        assertEquals("Anna Berg", ((TextView) activity.findViewById(R.id.tv_username)).getText().toString());
        // left and back during the intro: it lasts its two seconds from the return
        ShadowLooper main = Shadows.shadowOf(Looper.getMainLooper());
        // 1500 ms idle, then pause and resume, then 1000 ms: 2500 ms in total, more than the two
        // seconds, yet only 1000 ms since the return. The intro still showing proves the timer
        // restarted on resume.
        main.idleFor(Duration.ofMillis(1500));
        controller.pause().resume();
        main.idleFor(Duration.ofMillis(1000));
        assertTrue(screen(activity) instanceof IntroFragment);
        TestBackend.waitFor("start screen", () -> screen(activity) instanceof StartFragment);
        // The start screen has three tabs; other tests use tab 1 for notifications and tab 2 for
        // planned sessions.
        assertEquals(3, ((TabLayout) activity.findViewById(R.id.tab_layout)).getTabCount());
        // The user id stored after login is Anna's id from the seed.
        assertEquals("5f0c0000000000000000a001", LoginManager.getInstance(activity).getUserID());
    }

    @Test
    public void mandantWithoutConfigLogsInWithoutStyleOrTranslation() throws Exception {
        File data = new File("target/users-no-config.json");
        String seed = new String(Files.readAllBytes(new File("stubs/server/users.json").toPath()), StandardCharsets.UTF_8);
        // The regex deletes the first "config" object and its trailing comma. Because [^}]* stops
        // at the first closing brace, it only matches an object with no nested braces, e.g.
        // "config": {"a": 1}, is removed in full.
        Files.write(data.toPath(), seed.replaceFirst("\"config\": \\{[^}]*},", "").getBytes(StandardCharsets.UTF_8));
        // Restarts the backend on the stripped copy, so only this test sees the mandant without
        // config.
        TestBackend.start(data);
        MainActivity activity = logIn("anna", "anna-pw");
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_user);
        TestBackend.waitFor("user screen", () -> screen(activity) instanceof UserFragment);
        // Waits because the mandant label can be filled after the user screen appears.
        TestBackend.waitFor("mandant", () -> "Musterwerk GmbH".equals(((TextView) activity.findViewById(R.id.tv_mandant)).getText().toString()));
        // Without a config, both the customisation flag and translation stay off.
        assertFalse(CustomisationManager.getInstance(activity).getCustomisationStatus());
        assertFalse(DataManager.getInstance(activity).isTranslateActive());
    }

    @Test
    public void wrongOrEmptyCredentialsShowTheError() {
        MainActivity activity = openLoginForm();
        TextView error = activity.findViewById(R.id.tv_error);
        ((EditText) activity.findViewById(R.id.et_username)).setText("anna");
        ((EditText) activity.findViewById(R.id.et_password)).setText("wrong");
        activity.findViewById(R.id.bt_login).performClick();
        TestBackend.waitFor("error", () -> error.getText().length() > 0);
        assertEquals(activity.getString(R.string.msg_error_failed_to_login), error.getText().toString());

        // Clearing the error makes the next wait see a fresh message instead of the one from the
        // wrong password.
        error.setText("");
        ((EditText) activity.findViewById(R.id.et_username)).setText("");
        ((EditText) activity.findViewById(R.id.et_password)).setText("");
        activity.findViewById(R.id.bt_login).performClick();
        TestBackend.waitFor("error", () -> error.getText().length() > 0);
        // For empty fields the test asks only that some error text appears and the form stays; the
        // text itself is not fixed.
        assertTrue(screen(activity) instanceof LoginFragment);
    }

    @Test
    public void scannedLoginCodeLogsInOnTheCodesHost() throws Exception {
        // the code another device of Ben's shows (BarcodeFragment's format)
        String token = TestBackend.token("ben", "ben-pw");
        MainActivity activity = openLoginForm();
        // Moves the stored host away from the backend, so the login can reach the backend only
        // through the host inside the code.
        LoginManager.getInstance(activity).setHost("http://127.0.0.1:9");
        activity.findViewById(R.id.bt_qrcode).performClick();
        TestBackend.waitFor("scanner", () -> screen(activity) instanceof ScanFragment);

        // Feeds the code's JSON text straight into onQrCodeScanned, with no camera: type
        // SIMPLE_TOKEN, the token and the host.
        activity.onQrCodeScanned(new JSONObject().put("type", "SIMPLE_TOKEN").put("token", token)
                .put("host", TestBackend.url()).toString());
        TestBackend.waitFor("start screen", () -> screen(activity) instanceof StartFragment);
        // After a successful scan the code's host replaces the stored one.
        assertEquals(TestBackend.url(), LoginManager.getInstance(activity).getHost());
        assertEquals("Ben Cole", LoginManager.getInstance(activity).getDisplayName());
    }

    @Test
    public void unknownLoginCodeShowsTheErrorAndCancelReturnsToTheForm() throws Exception {
        MainActivity activity = openLoginForm();
        activity.findViewById(R.id.bt_qrcode).performClick();
        TestBackend.waitFor("scanner", () -> screen(activity) instanceof ScanFragment);
        // Cancel on the scanner leads back to the form, and the code is then scanned on a second
        // visit.
        activity.findViewById(R.id.bt_cancel).performClick();
        TestBackend.waitFor("login form", () -> screen(activity) instanceof LoginFragment);

        activity.findViewById(R.id.bt_qrcode).performClick();
        TestBackend.waitFor("scanner", () -> screen(activity) instanceof ScanFragment);
        // A token the backend does not know; the failure shows as a toast, not in tv_error.
        activity.onQrCodeScanned(new JSONObject().put("type", "SIMPLE_TOKEN").put("token", "0123")
                .put("host", TestBackend.url()).toString());
        TestBackend.waitFor("error", () -> activity.getString(R.string.msg_error_failed_to_login).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen(activity) instanceof LoginFragment);
    }

    @Test
    public void restartWithFragmentToShowOpensThatScreenOnTheStoredLogin() {
        logIn("anna", "anna-pw");
        // Builds a fresh MainActivity on the login stored by logIn. FRAGMENT_TO_SHOW names the
        // fragment by its class's simple name; the chat also needs chatId and chatParticipants, a
        // JSON array of user ids in a string.
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(App.FRAGMENT_TO_SHOW, "ChatFragment")
                .putExtra("chatId", "5f0c000000000000000ffff1")
                .putExtra("chatParticipants", "[\"5f0c0000000000000000a002\"]");
        MainActivity chat = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestBackend.waitFor("chat", () -> screen(chat) instanceof ChatFragment);

        // A second restart that names only the fragment, with no extras of its own.
        intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra(App.FRAGMENT_TO_SHOW, "EditProfileFragment");
        MainActivity profile = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        TestBackend.waitFor("edit profile", () -> screen(profile) instanceof EditProfileFragment);
    }
}
