/*
 * Shows the start screen, where login stays hidden until the user accepts the data-protection
 * dialog. The dialog opens as soon as the view is created, and again whenever the GDPR button is
 * pressed. Accepting shows the login button and hides the GDPR button; rejecting does the reverse.
 * Login taps go to the hosting activity through SplashCallback, which onAttach requires the
 * activity to implement. The open dialog is kept in mDialog so that onPause can dismiss it.
 */
package net.selrezo.evocall.fragments.login;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.selrezo.evocall.R;
import net.selrezo.evocall.utils.CommonUtils;

public class SplashFragment extends Fragment
{
    private static final String TAG = SplashFragment.class.getSimpleName();

    @BindView(R.id.bt_login)
    Button btLogin;
    @BindView(R.id.bt_gdpr)
    Button btGDPR;

    /**
     * Set in onAttach; startLogin calls it without a null check, so the fragment only works inside
     * an activity implementing SplashCallback.
     */
    private SplashCallback mCallback;
    /**
     * The dialog on screen, or null after either button was pressed or onPause dismissed it.
     */
    private AlertDialog mDialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_splash_screen, container, false);
        // Binding has to happen before showGDPRDialog, because that dialog's button handlers
        // change btLogin and btGDPR.
        ButterKnife.bind(this, view);
        showGDPRDialog();
        return view;
    }

    public void onAttach(Activity activity) {
        super.onAttach(activity);

        try
        {
            // Rethrown with the activity's name so a wrongly set up host fails at attach time
            // rather than on the first login tap.
            mCallback = (SplashFragment.SplashCallback) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement SplashCallback");
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Null when no dialog is open, either because a button already closed it or because none
        // was shown.
        if (mDialog != null)
        {
            mDialog.dismiss();
            mDialog = null;
        }
    }

    @OnClick(R.id.bt_login)
    public void startLogin() {
        mCallback.onLoginClicked();
    }

    @OnClick(R.id.bt_gdpr)
    public void gdpr() {
        showGDPRDialog();
    }

    private void showGDPRDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialogCustom);
        builder.setTitle(R.string.title_data_protection);
        // The asset holds HTML, so it is turned into styled text through Html.fromHtml below
        // rather than shown as raw markup.
        String message = CommonUtils.loadAssetTextAsString(getActivity(),"index-de.html");
        // Html.fromHtml with flags is only available from Android 7 (API 24)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            builder.setMessage(Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY));
        }
        else
        {
            builder.setMessage(Html.fromHtml(message));
        }
        builder.setNegativeButton(R.string.lbl_reject, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Rejecting keeps login hidden but shows the GDPR button, so the user can reopen
                // the dialog and accept later.
                btGDPR.setVisibility(View.VISIBLE);
                btLogin.setVisibility(View.INVISIBLE);
                // The button has already closed the dialog, so clearing the reference keeps
                // onPause from dismissing it a second time.
                mDialog = null;
            }
        });
        builder.setPositiveButton(R.string.lbl_accept, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // Accepting is the only path in this class that makes the login button visible.
                btGDPR.setVisibility(View.INVISIBLE);
                btLogin.setVisibility(View.VISIBLE);
                mDialog = null;
            }
        });
        mDialog = builder.create();
        // An outside tap leaves the dialog open, so the button visibility changes only through
        // accept or reject.
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
    }

    /**
     * Implemented by the hosting activity and checked in onAttach; the fragment calls it when
     * login is tapped.
     */
    public interface SplashCallback
    {
        void onLoginClicked();
    }
}
