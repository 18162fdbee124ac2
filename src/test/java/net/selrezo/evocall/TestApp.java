package net.selrezo.evocall;

import android.content.Context;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;

import butterknife.internal.DebouncingOnClickListener;

import net.selrezo.evocall.prefs.CustomisationManager;
import net.selrezo.evocall.prefs.DataManager;
import net.selrezo.evocall.prefs.LoginManager;
import net.selrezo.evocall.support.SocketCommunication;
import net.selrezo.evocall.support.WebSocketHandler;

/**
 * The application under Robolectric, which makes a new App for every test in one JVM: clears the
 * process-wide singletons (Picasso's may be set only once, the prefs managers keep the first
 * context, the sockets stay connected, ButterKnife's click debouncing waits for a message of the
 * last test's main looper) before App sets them up again.
 */
public class TestApp extends App {

    @Override
    protected void attachBaseContext(Context base) {
        clearStatic(Picasso.class, "singleton");
        clearStatic(LoginManager.class, "INSTANCE");
        clearStatic(CustomisationManager.class, "INSTANCE");
        clearStatic(DataManager.class, "INSTANCE");
        setStatic(DebouncingOnClickListener.class, "enabled", true);
        SocketCommunication.getInstance().disconnect();
        WebSocketHandler.getInstance().disconnect();
        super.attachBaseContext(base);
    }

    static void clearStatic(Class<?> type, String name) {
        setStatic(type, name, null);
    }

    static void setStatic(Class<?> type, String name, Object value) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
