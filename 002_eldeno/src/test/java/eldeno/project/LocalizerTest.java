/*
 * Checks that Localizer applies the saved language to a screen's button text, field hint and menu
 * title, toggles between Arabic and English, and records the choice under "UILanguage" in the
 * named preferences. Each LocalizationPair binds a view or menu item to a string resource and a
 * number. The EditText pair carries 2 and is checked through its hint, while the pairs carrying 1
 * are checked through their text or title.
 */
package eldeno.project;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.MenuItem;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class LocalizerTest {

    @Test
    public void loadsTogglesAndSavesTheLanguageOfTheScreen() {
        AmexKSAPINActivity activity = Robolectric.buildActivity(AmexKSAPINActivity.class, ScreenTestSupport.pinScreen("4711")).setup().get();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        MenuItem settings = menu.findItem(R.id.action_settings);
        ArrayList<LocalizationPair> pairs = new ArrayList<>(Arrays.asList(new LocalizationPair(activity.btnContinue, R.string.btn_continue, 1),
                new LocalizationPair(activity.edtpin, R.string.hint_pin, 2), new LocalizationPair(settings, R.string.action_settings, 1)));
        Localizer localizer = new Localizer(activity, "prefs");

        // With nothing saved yet in these preferences, loading picks Arabic and stores "ar".
        localizer.loadLocale(pairs);
        assertEquals("ar", activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("UILanguage", ""));
        assertEquals(Arrays.asList("متابعة", "الرقم السري", "الإعدادات"), Arrays.asList(activity.btnContinue.getText().toString(),
                activity.edtpin.getHint().toString(), settings.getTitle().toString()));

        localizer.changeLang(pairs);
        assertEquals("en", activity.getSharedPreferences("prefs", Context.MODE_PRIVATE).getString("UILanguage", ""));
        assertEquals(Arrays.asList("Continue", "PIN", "Settings"), Arrays.asList(activity.btnContinue.getText().toString(),
                activity.edtpin.getHint().toString(), settings.getTitle().toString()));

        // A second toggle returns to Arabic, so changeLang alternates rather than always choosing
        // English.
        localizer.changeLang(pairs);
        assertEquals("متابعة", activity.btnContinue.getText().toString());

        // saveLocale alone changes no text; the following loadLocale applies the saved "en".
        localizer.saveLocale("en");
        localizer.loadLocale(pairs);
        assertEquals("Settings", settings.getTitle().toString());
    }
}
