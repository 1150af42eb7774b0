/*
 * Keeps a display language and a language list in the same "UpWordsPreferences" file and keys as
 * LanguageManager, writing the list as JSON through Gson. getSingleton(activity) creates the
 * instance, storing the activity statically and seeding both keys on first run; the no-argument
 * form returns null before that. It never changes the activity's configuration: getLocalizedString
 * builds a localized context for each lookup from the saved language.
 */
package com.torlenex.upwords;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageManager_old {

    public static MainActivity activity = null;
    public SharedPreferences upwordsPrefs;
    public SharedPreferences.Editor upwordsPrefsEditor;
    private static LanguageManager_old instance = null;
    private Locale currentLocale;

    public LanguageManager_old(MainActivity a){

        activity = a;
        upwordsPrefs = activity.getSharedPreferences("UpWordsPreferences", Context.MODE_PRIVATE);
        upwordsPrefsEditor = upwordsPrefs.edit();

        /*
         initialize language and languages list
         */
        String l = upwordsPrefs.getString("appLanguage",null);
        // With no saved language, the default locale's language is used if supported, otherwise
        // "en"; e.g. a German default saves "en".
        if(l == null) {
            if (!getValidLocalizations().contains(Locale.getDefault().getLanguage())) {
                l = "en";
                setLanguage("en");
            }
            else {
                setLanguage(Locale.getDefault().getLanguage());
                l = Locale.getDefault().getLanguage();;
            }
         }
        String savedLangs = upwordsPrefs.getString("appLanguages",null);
        List<String> langs = new ArrayList<String>();
        // The list is seeded only when its key is absent, holding just the language chosen above.
        if(savedLangs == null) {
            langs.add(l);
            setLanguages(langs);
        }
    }

    public static LanguageManager_old getSingleton(MainActivity a) {

        if (instance == null) {
            instance = new LanguageManager_old(a);
        }
        return instance;
    }

    public static LanguageManager_old getSingleton() {
        return instance;
    }

    public List<String> getValidLocalizations() {
        List<String> langs = new ArrayList<String>();

        langs.add("en");
        langs.add("es");

        return langs;
    }

    /**
     * Stores the code without checking it against getValidLocalizations, then asks RestMonkey to
     * reload computer opponents.
     */
    public void setLanguage(String l) {
        upwordsPrefsEditor.putString("appLanguage",l);
        upwordsPrefsEditor.apply();


        RestMonkey.getSingleton().getComputerOpponents();
    }

    public void setLanguages(List<String> l) {
        Gson gson = new Gson();
        String langsJson = gson.toJson(l);
        upwordsPrefsEditor.putString("appLanguages",langsJson);
        upwordsPrefsEditor.apply();
    }

    public String currentLanguage() {
        String l = upwordsPrefs.getString("appLanguage","en");

        return l;

    }

    public List<String> currentLanguages() {
        Gson gson = new Gson();
        String langsJson = upwordsPrefs.getString("appLanguages","en");

        Type type = new TypeToken<List <String>>(){}.getType();
        List<String> langs = gson.fromJson(langsJson,type);

        return langs;
    }

    public boolean isEnglish() {
        // Unlike hasEnglish, this checks only the single display language, ignoring case.
        if(currentLanguage().equalsIgnoreCase("en")) {
            return true;
        }
        return false;
    }

    public boolean isSpanish() {
        if(currentLanguage().equalsIgnoreCase("es")) {
            return true;
        }
        return false;
    }

    public boolean hasEnglish() {
        // Checks the stored language list, ignoring case, rather than the display language.
        for(String s : currentLanguages()) {
            if(s.equalsIgnoreCase("en")) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSpanish() {
        for(String s : currentLanguages()) {
            if(s.equalsIgnoreCase("es")) {
                return true;
            }
        }
        return false;
    }

    public String getLocalizedString(int stringResId) {
        Resources resources = activity.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());

        // Apply the dynamic language setting
        configuration.setLocale(new Locale(currentLanguage()));
        Context context = activity.createConfigurationContext(configuration);

        return context.getText(stringResId).toString();
    }

}
