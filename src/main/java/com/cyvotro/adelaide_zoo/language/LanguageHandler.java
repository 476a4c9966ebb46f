/*
 * Keeps the UI language as an index, 0 for English and 1 for Chinese, into two parallel arrays of
 * language codes. The index is stored through OfflineHelpers under SHARED_PREF_LANGUAGE. The
 * getters and setAppLanguage reload it before each use. The switch methods write it first and then
 * call setLocale, which applies the matching short code to the JVM default locale and to the
 * context's resources.
 */
package com.cyvotro.adelaide_zoo.language;

import android.content.Context;
import android.content.res.Configuration;

import com.cyvotro.adelaide_zoo.download_manager.OfflineHelpers;

import java.util.Locale;

public class LanguageHandler {

    public static final String SHARED_PREF_LANGUAGE = "selectedLanguage";

    /**
     * Indexed by selectedLanguage and parallel to the next array, so both need the same length and
     * order. A stored index outside 0..1 throws ArrayIndexOutOfBoundsException in the getters and
     * in setLocale.
     */
    public static final String [] languageISOMap = {"en", "zh"};
    public static final String [] languageExtendedISOMap = {"en", "zh_Hans"};
    public static final String LANG_ZH_LONG = "zh_Hans";



    private int selectedLanguage = 0;

    public LanguageHandler() {}




    public void setAppLanguage(Context context){
        selectedLanguage =  new OfflineHelpers(context).getIntFromSharedPrefs(SHARED_PREF_LANGUAGE, selectedLanguage);
        setLocale(context);
    }


    public String getAppLanguage(Context context){
        selectedLanguage =  new OfflineHelpers(context).getIntFromSharedPrefs(SHARED_PREF_LANGUAGE, selectedLanguage);
        return languageISOMap[selectedLanguage];
    }



    public String getAppLanguageExtended(Context context){
        selectedLanguage =  new OfflineHelpers(context).getIntFromSharedPrefs(SHARED_PREF_LANGUAGE, selectedLanguage);
        return languageExtendedISOMap[selectedLanguage];
    }





    public void switchToEnglish(Context context){
        selectedLanguage = 0;
        new OfflineHelpers(context).saveIntToSharedPrefs(SHARED_PREF_LANGUAGE, selectedLanguage);
        setLocale(context);
    }

    public void switchToChinese(Context context){
        selectedLanguage = 1;
        new OfflineHelpers(context).saveIntToSharedPrefs(SHARED_PREF_LANGUAGE, selectedLanguage);
        setLocale(context);
    }




    public void setLocale(Context context){
        // Only the short code is used here, so Chinese becomes a plain zh locale, with no zh_Hans
        // script variant.
        Locale locale = new Locale(languageISOMap[selectedLanguage]);
        Locale.setDefault(locale);
        Configuration config = context.getResources().getConfiguration();
        config.setLocale(locale);
        context.createConfigurationContext(config);
        context.getResources().updateConfiguration(config,  context.getResources().getDisplayMetrics());

    }







}
