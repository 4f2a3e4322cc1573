/*
 * Switches the UI language between Arabic and English and keeps the choice under "UILanguage" in
 * the preferences file named at construction. changeLang toggles the language and loadLocale
 * restores it; both go through applyLocale. applyLocale saves the choice, sets the default Locale
 * and the resources configuration, and then re-reads string resources into the given controls.
 */
package eldeno.project;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.Locale;

public class Localizer {

    private SharedPreferences prefs;
    private String langPref = "UILanguage";
    private String prefsName;
    private Context context;


    private Locale myLocale;

    public Localizer(Context context, String prefsName){
        this.context=context;
        this.prefsName=prefsName;
        this.prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    public void changeLang(ArrayList<LocalizationPair> controls) {

        // Toggle rule: empty becomes "ar", "ar" becomes "en", and anything else (for example "en")
        // becomes "ar".
        String oldLang = prefs.getString(langPref,"");
        String newLang="";

        if(oldLang.isEmpty()){ //Default lang is Arabic
            newLang="ar";
        }
        else if(oldLang.equals("ar")) {
            newLang="en";
        }
        else
            newLang="ar";

        applyLocale(newLang, controls);
    }

    public void saveLocale(String lang) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(langPref, lang);
        editor.commit();
    }

    public void loadLocale(ArrayList<LocalizationPair> controls) {
        String lang = prefs.getString(langPref, "");
        if(lang=="")
            lang="ar";
        applyLocale(lang,controls);
    }

    private void applyLocale(String lang, ArrayList<LocalizationPair> controls){
        myLocale = new Locale(lang);
        saveLocale(lang);
        Locale.setDefault(myLocale);
        Configuration config = context.getResources().getConfiguration();
        config.locale = myLocale;
        // Once the resources are updated, getString returns strings in the new language, which is
        // why the control texts are refreshed only after this call.
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        if(controls!=null)
         updateTexts(controls);
    }

    private void updateTexts(ArrayList<LocalizationPair> controls){

        for(LocalizationPair pair: controls){
            // Kinds other than 1 and 2 are skipped. Hints apply only to text views, and for kind 1
            // a text view takes precedence over a menu item.
            switch(pair.text_type){
                case 2:
                    if(pair.text_control!=null){
                        pair.text_control.setHint(context.getResources().getString(pair.string_id));
                    }
                    break;
                case 1:
                    if(pair.text_control!=null){
                        pair.text_control.setText(context.getResources().getString(pair.string_id));
                    }
                    else if (pair.menu_control!=null){
                        pair.menu_control.setTitle(context.getResources().getString(pair.string_id));
                    }
                    break;
            }
        }

    }

}
