package net.selrezo.evocall;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

import net.selrezo.evocall.model.IceServer;
import net.selrezo.evocall.model.User;
import net.selrezo.evocall.prefs.CustomisationManager;
import net.selrezo.evocall.prefs.DataManager;
import net.selrezo.evocall.prefs.LocaleManager;
import net.selrezo.evocall.services.IceServerService;

/**
 * Base of the app's activities: the app language, the mandant's colours, and the start of a call
 * screen once the ICE servers are known.
 */
public abstract class BaseActivity extends AppCompatActivity {

    protected CustomisationManager mCustomisationManager;

    /**
     * Applies the colours of CustomisationManager. Runs on every start, before list rows are drawn.
     */
    public abstract void setColors();

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.setLocale(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCustomisationManager = CustomisationManager.getInstance(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        setColors();
    }

    /**
     * Loads the ICE servers (or takes the cached ones), stores them for the call screens and then
     * launches the given call intent. On an error the call is not started.
     */
    public void fetchIceServers(final Intent intent) {
        new IceServerService(this).fetchIceServers(new IceServerService.IceServerCallback() {
            @Override
            public void onIceServerList(List<IceServer> iceServers) {
                DataManager dataManager = DataManager.getInstance(BaseActivity.this);
                dataManager.setIceServers(iceServers);
                dataManager.setIceServerTimeMillis(System.currentTimeMillis());
                launchIntent(intent);
            }

            @Override
            public void onIceServerError(String error) {
                Toast.makeText(BaseActivity.this, error, Toast.LENGTH_LONG).show();
            }
        });
    }

    public void launchIntent(Intent intent) {
        startActivity(intent);
    }

    /**
     * @return the user of the list with the given id, or null
     */
    public User findUserWithId(List<User> users, String userId) {
        if (users != null && userId != null) {
            for (User user : users) {
                if (userId.equals(user.getId())) {
                    return user;
                }
            }
        }
        return null;
    }
}
