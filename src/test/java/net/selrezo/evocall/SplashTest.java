/*
 * A single test starts MainActivity without a backend and walks the data-protection dialog shown
 * on start. Rejecting leaves only the consent button, and accepting through that button shows the
 * login button instead. Tapping login then puts LoginFragment into the content frame. The main
 * looper is idled after each dialog click so the visibility changes are applied before they are
 * checked.
 */
package net.selrezo.evocall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.selrezo.evocall.fragments.login.LoginFragment;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/** J1: the data-protection dialog on start, accept and reject, then the login form. */
@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    @Test
    public void acceptShowsLoginRejectShowsConsentButton() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog is identified by its message containing the word Datenschutz.
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("Datenschutz"));

        // The negative button rejects consent.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_gdpr).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bt_login).getVisibility());

        activity.findViewById(R.id.bt_gdpr).performClick();
        // The consent button opens a new dialog, so the latest dialog is fetched again.
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.bt_gdpr).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bt_login).getVisibility());

        activity.findViewById(R.id.bt_login).performClick();
        // Fragment transactions run later; this applies the pending replace before the check.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof LoginFragment);
    }
}
