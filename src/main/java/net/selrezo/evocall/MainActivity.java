package net.selrezo.evocall;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import net.selrezo.evocall.fragments.login.LoginFragment;
import net.selrezo.evocall.fragments.login.SplashFragment;

/**
 * The launcher. Hosts every top-level screen in R.id.content_frame and implements the callbacks
 * of the fragments it shows.
 */
public class MainActivity extends AppCompatActivity implements SplashFragment.SplashCallback,
        LoginFragment.LoginCallback {

    private static final String TAG = MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            showFragment(new SplashFragment());
        }
    }

    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }

    @Override
    public void onLoginClicked() {
        showFragment(new LoginFragment());
    }

    @Override
    public void onUserLoggedIn() {
    }

    @Override
    public void scanQrcode() {
    }
}
