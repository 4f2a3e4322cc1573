/*
 * Exercises ReceiptActivity, which posts a transaction's receipt for a customer email, phone or
 * both to the gateway's sent_payment_receipt endpoint. Each case builds the screen through
 * receipt() with one fixed transaction, fills the two fields and presses finish. The local gateway
 * keeps every accepted form, so a test can read back exactly what was posted.
 */
package eldeno.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Spinner;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiptActivityTest extends ScreenTestSupport {

    /**
     * The extras describe the transaction the receipt is for; only the email and phone differ
     * between cases.
     */
    private static ReceiptActivity receipt(String email, String phone) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReceiptActivity.class)
                .putExtra("transaction_id", "100001").putExtra("cc_holder_name", "Jane Doe").putExtra("sms", "Thank you")
                .putExtra("currency", "SAR").putExtra("amount", "150.00");
        ReceiptActivity activity = Robolectric.buildActivity(ReceiptActivity.class, intent).setup().get();
        activity.edtEmail.setText(email);
        activity.edtCustomerPhone.setText(phone);
        return activity;
    }

    @Test
    public void sendsTheReceiptToTheEmailAndThePhoneWithItsCountryCode() throws Exception {
        ReceiptActivity activity = receipt("jane@mail.example", "0501234567");
        Spinner countries = activity.findViewById(R.id.spinnerCountries);
        // Index 5 of the country spinner is Saudi Arabia; idling the looper after selecting it
        // lets the selection take effect before the click.
        assertEquals("Saudi Arabia", countries.getAdapter().getItem(5).toString());
        countries.setSelection(5);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.btnFinish.performClick();
        finishTasks();

        Map<String, String> sent = gateway.receipts().get(0);
        assertEquals("jane@mail.example", sent.get("customer_email"));
        // The posted phone is the country code followed by the number without its leading zero:
        // 0501234567 becomes 966501234567.
        assertEquals("966501234567", sent.get("customer_phone"));
        assertEquals("100001", sent.get("transaction_id"));
        assertEquals("Receipt sent", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fieldErrorsAndTheBothEmptyDialogKeepTheScreen() throws Exception {
        // Both fields fail their format checks on one click and each shows its own error, so
        // validation does not stop at the first bad field.
        ReceiptActivity activity = receipt("jane@", "12ab");
        activity.btnFinish.performClick();
        assertEquals("Please enter a valid email", activity.edtEmail.getError().toString());
        assertEquals("Please enter a valid mobile number", activity.edtCustomerPhone.getError().toString());

        // Two empty fields bring up a dialog instead of field errors, and neither case reaches the
        // gateway.
        ReceiptActivity empty = receipt("", "");
        empty.btnFinish.performClick();
        assertEquals("Please enter an email or a mobile number", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(activity.isFinishing() || empty.isFinishing());
        assertTrue(gateway.receipts().isEmpty());
    }

    @Test
    public void withoutAConnectionNothingIsSent() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, ConnectionDetector reports offline, and the screen only shows a
        // toast and stays open.
        shadowOf(manager).setActiveNetworkInfo(null);
        ReceiptActivity activity = receipt("jane@mail.example", "");
        activity.btnFinish.performClick();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unreachableGatewayKeepsTheScreenWithAnError() throws Exception {
        gateway.stop();
        ReceiptActivity activity = receipt("jane@mail.example", "");
        activity.btnFinish.performClick();
        finishTasks();
        assertEquals("Something went wrong. Please try again later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // A failed post shows the dialog but no toast, and the screen does not finish.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void dontSendCloses() {
        // The don't-send link finishes the screen with no toast.
        ReceiptActivity activity = receipt("", "");
        activity.findViewById(R.id.textViewDontSend).performClick();
        assertTrue(activity.isFinishing());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
