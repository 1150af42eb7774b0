/*
 * Keeps the app's display language and a list of chosen languages in the "UpWordsPreferences"
 * file, and applies the display language to the activity's resources. getSingleton(activity) must
 * run first: the constructor stores the activity in a static field, seeds both preferences on
 * first launch and applies the locale; the no-argument getSingleton returns null until then. Only
 * "en" and "es" are accepted, and setLanguage and setLanguages fall back to "en" or the current
 * language for anything else. Every saveLanguage call also asks RestMonkey to reload computer
 * opponents and opponents.
 */
package com.torlenex.upwords;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class LanguageManager {
    private static final List<String> VALID_LANGUAGES = Arrays.asList("en", "es");
    private static final String KEY_APP_LANGUAGE = "appLanguage";
    private static final String KEY_APP_LANGUAGES = "appLanguages";

    private static LanguageManager instance = null;

    public static MainActivity activity = null;
    public SharedPreferences upwordsPrefs;
    public SharedPreferences.Editor upwordsPrefsEditor;

    private Locale currentLocale;

    private LanguageManager(MainActivity activity) {
        LanguageManager.activity = activity;
        upwordsPrefs = activity.getSharedPreferences("UpWordsPreferences", Context.MODE_PRIVATE);
        upwordsPrefsEditor = upwordsPrefs.edit();

        // Initialize language from saved preferences or device default
        String savedLanguage = getSavedLanguage();
        // On first launch the device language is used if supported, e.g. a Spanish device gets
        // "es" and a French one gets "en".
        if (savedLanguage == null) {
            String deviceLanguage = getDeviceLanguage();
            if (VALID_LANGUAGES.contains(deviceLanguage)) {
                savedLanguage = deviceLanguage;
            } else {
                savedLanguage = "en";
            }
            saveLanguage(savedLanguage);
        }

        // Initialize languages list if empty
        List<String> currentLanguages = getSavedLanguagesList();
        if (currentLanguages.isEmpty()) {
            List<String> initialList = new ArrayList<>();
            initialList.add(savedLanguage);
            saveLanguagesList(initialList);
        }

        // setLanguage saves again, so the RestMonkey reload in saveLanguage runs on every
        // construction, and twice on first launch.
        setLanguage(savedLanguage);
    }

    /**
     * The activity is used only on the first call; later calls return the existing instance
     * unchanged.
     */
    public static LanguageManager getSingleton(MainActivity activity) {
        if (instance == null) {
            instance = new LanguageManager(activity);
        }
        return instance;
    }

    public static LanguageManager getSingleton() {
        return instance;
    }

    public static List<String> getValidLocalizations() {
        return VALID_LANGUAGES;
    }

    /**
     * Sets and persists the display language.
     */
    public void setLanguage(String language) {
        // Null or unsupported codes become "en", e.g. "fr", and also "EN" since the check is
        // case-sensitive.
        if (language == null || !VALID_LANGUAGES.contains(language)) {
            language = "en";
        }
        saveLanguage(language);

        currentLocale = new Locale(language);
        // Sets the JVM default locale and updates the activity's resources, so later resource
        // lookups on the activity use the new language.
        Locale.setDefault(currentLocale);

        Configuration config = activity.getResources().getConfiguration();
        config.setLocale(currentLocale);

        activity.createConfigurationContext(config);
        activity.getResources().updateConfiguration(config, activity.getResources().getDisplayMetrics());

        Log.d("LanguageManager", "Language set to: " + language);
    }

    public String currentLanguage() {
        // Reads the saved preference rather than currentLocale, defaulting to "en" when nothing is
        // stored.
        String language = getSavedLanguage();
        return language != null ? language : "en";
    }

    public boolean isEnglish() {
        return "en".equals(currentLanguage());
    }

    public boolean isSpanish() {
        return "es".equals(currentLanguage());
    }

    public boolean hasEnglish() {
        // Case-insensitive match against the saved list, or against the display language when the
        // list is empty.
        for (String lang : currentLanguages()) {
            if (lang.equalsIgnoreCase("en")) return true;
        }
        return false;
    }

    public boolean hasSpanish() {
        for (String lang : currentLanguages()) {
            if (lang.equalsIgnoreCase("es")) return true;
        }
        return false;
    }

    /**
     * Sets the list of languages.
     * Invalid languages are filtered out.
     */
    public void setLanguages(List<String> languages) {
        List<String> validLanguages = new ArrayList<>();
        if (languages == null) {
            languages = new ArrayList<>();
        }

        for (String lang : languages) {
            // Keeps order and duplicates; e.g. ["es", "fr", null, "es"] is stored as ["es", "es"],
            // and a list with no supported code becomes [currentLanguage()].
            if (lang != null && VALID_LANGUAGES.contains(lang)) {
                validLanguages.add(lang);
            }
        }

        if (validLanguages.isEmpty()) {
            validLanguages.add(currentLanguage());
        }

        saveLanguagesList(validLanguages);
    }

    public List<String> currentLanguages() {
        List<String> langs = getSavedLanguagesList();
        // The returned list is never empty.
        if (langs.isEmpty()) {
            langs = new ArrayList<>();
            langs.add(currentLanguage());
        }
        return langs;
    }

    public String getLocalizedString(int resourceId) {
        Resources resources = activity.getResources();
        // Works on a copy so the activity's own configuration stays untouched while the string is
        // looked up in currentLocale.
        Configuration configuration = new Configuration(resources.getConfiguration());

        if (currentLocale != null) {
            configuration.setLocale(currentLocale);
        }

        Context context = activity.createConfigurationContext(configuration);
        return context.getText(resourceId).toString();
    }

    public String getDeviceLanguage() {
        // Uses system resources, so the app's own locale override does not affect it; takes the
        // first language in the device's locale list.
        Locale locale = Resources.getSystem().getConfiguration().getLocales().get(0);
        return locale.getLanguage();
    }

    private String getSavedLanguage() {
        return upwordsPrefs.getString(KEY_APP_LANGUAGE, null);
    }

    private void saveLanguage(String language) {
        upwordsPrefsEditor.putString(KEY_APP_LANGUAGE, language);
        upwordsPrefsEditor.apply();

        // Trigger RestMonkey refresh on language change
        RestMonkey.getSingleton().getComputerOpponents();
        RestMonkey.getSingleton().getOpponents(1, new RestMonkeyListener() {
            @Override
            public void getOpponentsComplete(ArrayList<HashMap<String, String>> users) {
                super.getOpponentsComplete(users);
            }
        });
    }

    private List<String> getSavedLanguagesList() {
        String savedLanguagesJson = upwordsPrefs.getString(KEY_APP_LANGUAGES, null);
        List<String> result = new ArrayList<>();

        if (savedLanguagesJson != null) {
            try {
                JSONArray jsonArray = new JSONArray(savedLanguagesJson);
                for (int i = 0; i < jsonArray.length(); i++) {
                    String item = jsonArray.optString(i, null);
                    if (item != null) {
                        result.add(item);
                    }
                }
            } catch (JSONException e) {
                // Unparseable JSON leaves the result empty, which currentLanguages and the
                // constructor treat as no saved list.
                Log.w("LanguageManager2", "Failed to parse saved languages JSON", e);
            }
        }

        return result;
    }

    private void saveLanguagesList(List<String> languages) {
        JSONArray jsonArray = new JSONArray();
        for (String lang : languages) {
            jsonArray.put(lang);
        }
        // Stored as a JSON array string, e.g. ["en","es"].
        upwordsPrefsEditor.putString(KEY_APP_LANGUAGES, jsonArray.toString());
        upwordsPrefsEditor.apply();
    }
}
