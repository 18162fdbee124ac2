/*
 * Shows an intro screen with the app version and the stored display name, then tells the hosting
 * activity after a fixed delay through IntroCallback. onAttach requires the activity to implement
 * that interface. onResume fills the texts and schedules the callback on a Handler, and onPause
 * removes anything still pending, so the callback fires only after an uninterrupted two-second
 * stay.
 */
package net.selrezo.evocall.fragments.login;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;

import net.selrezo.evocall.R;
import net.selrezo.evocall.prefs.LoginManager;
import net.selrezo.evocall.utils.CommonUtils;

public class IntroFragment extends Fragment {

    private static final String TAG = IntroFragment.class.getSimpleName();

    /**
     * Delay in milliseconds before onIntroShown, used by postDelayed.
     */
    private static final int INTRO_DELAY = 2000;

    private Handler mHandler;

    private IntroCallback mCallback;

    @BindView(R.id.tv_version)
    TextView tvVersion;

    @BindView(R.id.tv_username)
    TextView tvUserName;

    public IntroFragment() {
        // Created in the constructor, so it uses the looper of the thread that builds the
        // fragment, normally the main thread, and the callback runs there.
        mHandler = new Handler();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_intro, container, false);
        ButterKnife.bind(this, root);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        tvVersion.setText(CommonUtils.getAppVersionName(getActivity().getApplicationContext()));
        tvUserName.setText(LoginManager.getInstance(getActivity()).getDisplayName());

      mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          mCallback.onIntroShown();
        }
      }, INTRO_DELAY);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The next resume posts the callback again.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A failed cast is rethrown with a message naming the activity, so a host without
            // IntroCallback fails on attach rather than at the delayed call.
            mCallback = (IntroCallback) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement IntroCallback");
        }
    }

    /**
     * callback interface fired after the intro was shown.
     */
    public interface IntroCallback {
        void onIntroShown();
    }

    /**
     * helper method.
     *
     * @return new fragment
     */
    public static IntroFragment newInstance() {
        return new IntroFragment();
    }
}
