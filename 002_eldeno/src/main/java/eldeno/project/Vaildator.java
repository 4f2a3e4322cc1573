package eldeno.project;

import android.util.Patterns;

/**
 * Checks the form of what the user types.
 */
public class Vaildator {
    public static boolean isValidEmail(String email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidMobile(String mobile) {
        return Patterns.PHONE.matcher(mobile).matches();
    }
}
