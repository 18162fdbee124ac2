package net.selrezo.evocall.prefs;

import android.content.Context;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

import net.selrezo.evocall.App;

/**
 * Applies the app language stored in LoginManager ("de", "en-gb", "en-us") to a context.
 */
public class LocaleManager {

    private LocaleManager() {
    }

    /**
     * @return the given context wrapped with the stored app language (App.DEFAULT_APP_LANGUAGE if none)
     */
    public static Context setLocale(Context context) {
        String language = LoginManager.getInstance(context).getLanguage();
        return updateResources(context, TextUtils.isEmpty(language) ? App.DEFAULT_APP_LANGUAGE : language);
    }

    /**
     * Stores the given language and applies it to the given context.
     */
    public static Context setNewLocale(Context context, String language) {
        LoginManager.getInstance(context).setLanguage(language);
        return updateResources(context, language);
    }

    private static Context updateResources(Context context, String language) {
        // server codes are "language-country", e.g. "en-gb"
        String[] parts = language.split("-");
        Locale locale = parts.length > 1 ? new Locale(parts[0], parts[1].toUpperCase(Locale.ROOT)) : new Locale(parts[0]);
        Locale.setDefault(locale);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }
}
