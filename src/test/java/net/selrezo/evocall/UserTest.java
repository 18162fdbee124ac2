/*
 * Tests the user tab of the app against the test backend under Robolectric. Each test logs in,
 * switches to the user tab and starts one of the four list entries by position: 0 is edit profile,
 * 1 is password, 2 is QR code and 3 is log out. It then checks the screen, the stored preferences
 * and the backend. Dialogs are found as ShadowDialog's latest dialog, and restarts as the shadow's
 * next started intent. Because screens and responses arrive asynchronously, every step that waits
 * does so through TestBackend.waitFor.
 */
package net.selrezo.evocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import net.selrezo.evocall.fragments.login.SplashFragment;
import net.selrezo.evocall.fragments.user.BarcodeFragment;
import net.selrezo.evocall.fragments.user.EditPasswordFragment;
import net.selrezo.evocall.fragments.user.EditProfileFragment;
import net.selrezo.evocall.fragments.user.UserFragment;
import net.selrezo.evocall.prefs.CustomisationManager;
import net.selrezo.evocall.prefs.DataManager;
import net.selrezo.evocall.prefs.LoginManager;
import net.selrezo.evocall.support.SocketCommunication;

/** J6 user screen, J7 edit profile and language, J8 change password, J9 login QR code, J10 log out, J11 mandant style. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class UserTest extends WithBackend {

    /**
     * Set anew by setUp for every test.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = LoginTest.logIn("anna", "anna-pw");
        ((BottomNavigationView) activity.findViewById(R.id.navigation)).setSelectedItemId(R.id.navigation_user);
        // The fragment switch does not happen immediately, so the test waits for it.
        TestBackend.waitFor("user screen", () -> LoginTest.screen(activity) instanceof UserFragment);
    }

    /**
     * Clicks a row by position and passes the position as the id too; getChildAt only returns rows
     * that have been laid out, which the tall h1200dp screen allows for all four rows.
     */
    private void action(int position) {
        ListView actions = activity.findViewById(R.id.listview);
        actions.performItemClick(actions.getChildAt(position), position, position);
    }

    private AlertDialog dialog() {
        // Accepts only an AlertDialog that is showing, so a dismissed earlier dialog left as the
        // latest one does not count.
        TestBackend.waitFor("dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void userScreenShowsPictureNameAndMandant() {
        assertEquals("Anna Berg", ((TextView) activity.findViewById(R.id.tv_name)).getText().toString());
        // The mandant name is loaded asynchronously, hence the wait instead of a direct assertion.
        TestBackend.waitFor("mandant", () -> "Musterwerk GmbH".equals(((TextView) activity.findViewById(R.id.tv_mandant)).getText().toString()));
        // the picture needs the X-Auth header that App's Picasso client adds
        TestBackend.waitFor("picture", () -> ((ImageView) activity.findViewById(R.id.iv_profile)).getDrawable() instanceof BitmapDrawable);
        // One row for each action driven by position in the other tests.
        assertEquals(4, ((ListView) activity.findViewById(R.id.listview)).getChildCount());
    }

    @Test
    public void editedProfileIsSavedAndTheScreenRestartsOnce() throws Exception {
        action(0);
        TestBackend.waitFor("edit profile", () -> LoginTest.screen(activity) instanceof EditProfileFragment);
        ((EditText) activity.findViewById(R.id.et_first_name)).setText("Annika");
        ((Spinner) activity.findViewById(R.id.spinner_language)).setSelection(2);
        // The spinner entry at position 2 is stored as en-us, as the assertion below checks.
        activity.findViewById(R.id.bt_save).performClick();

        AlertDialog dialog = dialog();
        assertTrue(TestBackend.texts(dialog.getWindow().getDecorView()).contains(activity.getString(R.string.lbl_update_successful)));
        assertEquals("Annika", LoginManager.getInstance(activity).getFirstName());
        assertEquals("en-us", LoginManager.getInstance(activity).getLanguage());
        assertTrue(TestBackend.request("GET", "/api/users/native/" + PresenceTest.BEN, null, null).contains("\"firstName\":\"Annika\""));

        // Confirming the success dialog finishes this activity and starts it again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor("restart", activity::isFinishing);
        Intent restart = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals("EditProfileFragment", restart.getStringExtra(App.FRAGMENT_TO_SHOW));
        // After the single restart intent is taken, no second one is queued, which proves the
        // screen restarted only once.
        assertEquals(null, Shadows.shadowOf(activity).getNextStartedActivity());
    }

    /** saves the language at the given spinner position and returns the restarted edit-profile screen */
    private MainActivity saveLanguage(MainActivity screen, int position) {
        ((Spinner) screen.findViewById(R.id.spinner_language)).setSelection(position);
        // Robolectric records the restart intent without launching it, so the new activity is
        // built from that intent and waited on until it shows edit profile again.
        screen.findViewById(R.id.bt_save).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor("restart", screen::isFinishing);
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, Shadows.shadowOf(screen).getNextStartedActivity()).setup().get();
        TestBackend.waitFor("edit profile", () -> LoginTest.screen(restarted) instanceof EditProfileFragment);
        return restarted;
    }

    @Test
    public void germanAppLanguageShowsGermanTextsAndEnglishSwitchesBack() {
        action(0);
        TestBackend.waitFor("edit profile", () -> LoginTest.screen(activity) instanceof EditProfileFragment);
        // Spinner position 0 gives German texts and position 1 gives English ones, as the button
        // labels show.
        MainActivity german = saveLanguage(activity, 0);
        assertEquals("Speichern", ((TextView) german.findViewById(R.id.bt_save)).getText().toString());

        MainActivity english = saveLanguage(german, 1);
        assertEquals("Save", ((TextView) english.findViewById(R.id.bt_save)).getText().toString());
    }

    @Test
    public void passwordChangeNeedsTheOldPassword() throws Exception {
        action(1);
        TestBackend.waitFor("edit password", () -> LoginTest.screen(activity) instanceof EditPasswordFragment);
        ((EditText) activity.findViewById(R.id.et_old_password)).setText("wrong");
        ((EditText) activity.findViewById(R.id.et_new_password)).setText("anna-new");
        ((EditText) activity.findViewById(R.id.et_repeat_password)).setText("anna-new");
        activity.findViewById(R.id.bt_save).performClick();
        // A wrong old password gives a warning dialog rather than a change.
        AlertDialog warning = dialog();
        assertTrue(TestBackend.texts(warning.getWindow().getDecorView()).contains(activity.getString(R.string.lbl_warning)));
        warning.dismiss();

        ((EditText) activity.findViewById(R.id.et_old_password)).setText("anna-pw");
        activity.findViewById(R.id.bt_save).performClick();
        // Compares against the warning so that only the new success dialog counts.
        TestBackend.waitFor("changed", () -> ShadowDialog.getLatestDialog() != warning && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(TestBackend.texts(dialog().getWindow().getDecorView()).contains(activity.getString(R.string.lbl_password_changed)));
        // The new password is stored locally and also accepted by a fresh backend login.
        assertEquals("anna-new", LoginManager.getInstance(activity).getPassword());
        assertFalse(TestBackend.token("anna", "anna-new").isEmpty());
    }

    @Test
    public void loginQrCodeHoldsTokenAndHost() throws Exception {
        action(2);
        TestBackend.waitFor("QR code", () -> LoginTest.screen(activity) instanceof BarcodeFragment);
        Bitmap code = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.iv_qrcode)).getDrawable()).getBitmap();
        // Copies the ARGB pixels so ZXing can binarise and decode them.
        int[] pixels = new int[code.getWidth() * code.getHeight()];
        code.getPixels(pixels, 0, code.getWidth(), 0, 0, code.getWidth(), code.getHeight());
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(code.getWidth(), code.getHeight(), pixels)))).getText();
        // The code holds JSON with the type, the session token and the backend address.
        JSONObject json = new JSONObject(text);
        assertEquals("SIMPLE_TOKEN", json.getString("type"));
        assertEquals(LoginManager.getInstance(activity).getTokenID(), json.getString("token"));
        assertEquals(TestBackend.url(), json.getString("host"));
    }

    @Test
    public void logOutReturnsToTheSplashWithoutTheLogin() {
        action(3);
        TestBackend.waitFor("splash", () -> LoginTest.screen(activity) instanceof SplashFragment);
        // Logging out clears the stored token to the empty string and disconnects the socket.
        assertEquals("", LoginManager.getInstance(activity).getTokenID());
        assertFalse(SocketCommunication.getInstance().isConnected());
        // The bottom navigation is hidden on the splash screen.
        assertFalse(activity.findViewById(R.id.navigation).isShown());
    }

    @Test
    public void mandantStyleAndTranslationAreApplied() {
        CustomisationManager style = CustomisationManager.getInstance(activity);
        assertTrue(style.getCustomisationStatus());
        // The main colour is stored as a string, while the toolbar's background is compared as a
        // parsed colour value.
        assertEquals("#ff00695c", style.getMainColor());
        assertEquals(Color.parseColor("#ffe0f2f1"), ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertTrue(DataManager.getInstance(activity).isTranslateActive());
    }
}
