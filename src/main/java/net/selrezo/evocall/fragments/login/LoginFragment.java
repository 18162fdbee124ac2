/*
 * Login form that sends the entered username and password through LoginService and, on success,
 * stores the returned profile and the credentials in LoginManager before telling the activity
 * through LoginCallback. Errors from the service are shown in tvError. The QR button hands off to
 * the activity's scanQrcode. onAttach requires the host to implement LoginCallback, and button
 * clicks reach login and qrcode through the ButterKnife binding.
 */
package net.selrezo.evocall.fragments.login;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import net.selrezo.evocall.R;
import net.selrezo.evocall.model.LoginResponse;
import net.selrezo.evocall.prefs.LoginManager;
import net.selrezo.evocall.services.LoginService;
import net.selrezo.evocall.utils.CommonUtils;

/**
 * A simple {@link Fragment} subclass.
 */
public class LoginFragment extends Fragment {

    private static final String TAG = LoginFragment.class.getSimpleName();

    private LoginCallback mCallback;

    @BindView(R.id.et_username)
    EditText etUsername;

    @BindView(R.id.et_password)
    EditText etPassword;

    @BindView(R.id.tv_error)
    TextView tvError;

    @BindView(R.id.tv_version)
    TextView tvVersion;

    public LoginFragment() {
        // Required empty public constructor
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_login, container, false);
        ButterKnife.bind(this, root);

        // The version text is set here because the views exist only after the binding above.
        tvVersion.setText(CommonUtils.getAppVersionName(getActivity().getApplicationContext()));

        return root;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCallback = (LoginCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement LoginCallback");
        }
    }

    /**
     * Login button
     */
    @OnClick(R.id.bt_login)
    public void login() {
        LoginService loginService = new LoginService(getActivity());
        // The request completes later through the callback; the fields are read now for sending.
        loginService.login(etUsername.getText().toString(), etPassword.getText().toString(), new LoginService.LoginCallback() {
            @Override
            public void onUserLoggedIn(LoginResponse response) {
                // Each profile value from the response is written to the shared LoginManager,
                // which other screens read: IntroFragment shows the display name and MediaFragment
                // uses the host.
                LoginManager manager = LoginManager.getInstance(getActivity());

                manager.setDisplayName(response.getDisplayName());
                manager.setTokenID(response.getAuthToken().getId());
                manager.setServerSessionPossible(response.isServerSessionPossible());
                manager.setUserID(response.getId());
                manager.setMandantID(response.getMandant());
                manager.setProfileImageUrl(response.getProfileImageURL());
                manager.setFirstName(response.getFirstName());
                manager.setLastName(response.getLastName());
                manager.setEmail(response.getEmail());
                // Username and password are read from the fields again when the response arrives,
                // so they store whatever the fields hold at that moment.
                manager.setUsername(etUsername.getText().toString());
                manager.setPassword(etPassword.getText().toString());

                // A null language leaves any previously stored language in place.
                if (response.getLanguage() != null) {
                    manager.setLanguage(response.getLanguage());
                }

                if (!TextUtils.isEmpty("")) {
                    manager.setHost("");
                }

                // Called only after every store above, so the activity sees the updated
                // LoginManager.
                mCallback.onUserLoggedIn();
            }

            @Override
            public void onUserLoginError(String errorMsg) {
                // The message stays visible until another error replaces it; the success path does
                // not clear it.
                tvError.setText(errorMsg);
            }
        });

    }

    @OnClick(R.id.bt_qrcode)
    public void qrcode() {
        // Scanning is left to the activity, which receives the request through the attached
        // callback.
        mCallback.scanQrcode();
    }

    /**
     * callback interface for login fragment.
     */
    public interface LoginCallback {
        void onUserLoggedIn();

        void scanQrcode();
    }
}
