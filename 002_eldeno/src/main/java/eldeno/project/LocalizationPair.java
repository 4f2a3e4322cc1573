/*
 * Binds one text view or one menu item to a string resource id and a kind (1 for text or title, 2
 * for hint) so that Localizer can re-apply the string.
 */
package eldeno.project;

import android.view.MenuItem;
import android.widget.TextView;

public class LocalizationPair {
    public TextView text_control = null;
    public MenuItem menu_control = null;
    public int string_id=0;
    public int text_type=0; //1 -> Text or Menu Item title, 2 -> Hint

    public LocalizationPair(TextView control, int string_id, int type){
        this.text_control=control;
        this.string_id = string_id;
        this.text_type=type;
    }

    /**
     * Each constructor sets only one control field; the other stays null.
     */
    public LocalizationPair(MenuItem control, int string_id, int type){
        this.menu_control=control;
        this.string_id = string_id;
        this.text_type=type;
    }
}
