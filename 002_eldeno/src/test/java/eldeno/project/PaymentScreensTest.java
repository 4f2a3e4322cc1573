/*
 * Runs the PIN screen and CompleteTransaction against the local GatewayStandIn and checks the
 * result screen they start. Every case goes through enterPin or complete. These build the
 * activity, let its request run and call finishTasks, so the gateway's answer has been delivered
 * before any assertion. The setup registers PIN "1234" for pin id "4711"; other pairs and keys
 * bring out the gateway's other answer codes.
 */
package eldeno.project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The PIN screen, CompleteTransaction and the result screen they open. */
@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest extends ScreenTestSupport {

    /**
     * The click starts the request; without finishTasks the AsyncTask's result would not yet have
     * reached the activity.
     */
    private static AmexKSAPINActivity enterPin(String pinId, String pin) throws Exception {
        AmexKSAPINActivity activity = Robolectric.buildActivity(AmexKSAPINActivity.class, pinScreen(pinId)).setup().get();
        activity.edtpin.setText(pin);
        activity.btnContinue.performClick();
        finishTasks();
        return activity;
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void rightPinOpensTheResultWithTheNewTransaction() throws Exception {
        // The PIN screen shows its store title from "merchant_title" in the "PT_SDK" preferences,
        // not from the intent's store_name extra "Corner Store".
        RuntimeEnvironment.getApplication().getSharedPreferences("PT_SDK", Context.MODE_PRIVATE)
                .edit().putString("merchant_title", "Corner Store KSA").commit();
        AmexKSAPINActivity activity = enterPin("4711", "1234");

        assertEquals("Corner Store KSA", text(activity, R.id.textviewStore));
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionResultActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("Transaction approved", result.getStringExtra("result"));
        // The gateway counts transactions up from 100000, so the first approval in a fresh gateway
        // is 100001.
        assertEquals("100001", result.getStringExtra("transaction_id"));
        assertEquals("Corner Store", result.getStringExtra("store_name"));
        assertEquals("Jane Doe", result.getStringExtra("cc_holder_name"));
        // A response code of 1 starts the result screen and finishes the PIN screen.
        assertTrue(activity.isFinishing());

        // Building the result screen from this very intent checks that the extras survive the
        // hand-off and are formatted, e.g. "150.00" and "SAR" into "Amount: 150.00 SAR".
        TransactionResultActivity screen = Robolectric.buildActivity(TransactionResultActivity.class, result).setup().get();
        assertEquals("Transaction approved", text(screen, R.id.textViewResult));
        assertEquals("Transaction ID: 100001", text(screen, R.id.textViewTransactionId));
        assertEquals("Amount: 150.00 SAR", text(screen, R.id.textViewAmount));
        assertEquals("Store: Corner Store", text(screen, R.id.textViewStore));
        assertEquals("Card holder: Jane Doe", text(screen, R.id.textViewHolder));
    }

    @Test
    public void emptyPinIsRefusedOnTheField() throws Exception {
        // An empty PIN is refused on the field itself, so no activity starts.
        AmexKSAPINActivity activity = enterPin("4711", "");
        assertEquals("Please enter your PIN", activity.edtpin.getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
    }

    @Test
    public void wrongPinKeepsTheScreenWithItsError() throws Exception {
        // "9999" is wrong for pin id 4711, so the gateway answers code 0 with invalid_pin; the
        // screen shows that in a dialog and stays open.
        AmexKSAPINActivity activity = enterPin("4711", "9999");
        assertEquals("The PIN is not correct. Please try again.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void otherAnswersOpenTheResultWithoutAnId() throws Exception {
        // Pin id "9999" is not registered, so the gateway answers code 0 with "unknown_pin_id".
        // Unlike invalid_pin, this answer opens the result screen with that text and an empty id,
        // and the PIN screen finishes.
        AmexKSAPINActivity unknown = enterPin("9999", "1234");
        Intent result = shadowOf(unknown).getNextStartedActivity();
        assertEquals("unknown_pin_id", result.getStringExtra("result"));
        assertEquals("", result.getStringExtra("transaction_id"));
        assertTrue(unknown.isFinishing());

        // A key other than KEY makes the gateway answer code 2 with invalid_secret_key; the
        // @Before method restores the key for the next test.
        PayTabActivity.secret_key = "stolen";
        AmexKSAPINActivity refused = enterPin("4711", "1234");
        result = shadowOf(refused).getNextStartedActivity();
        assertEquals("", result.getStringExtra("transaction_id"));
        assertFalse("a code other than 0 and 1 stays", refused.isFinishing());
        assertFalse("and is not blocked by the progress dialog", ShadowDialog.getLatestDialog().isShowing());
        TransactionResultActivity screen = Robolectric.buildActivity(TransactionResultActivity.class, result).setup().get();
        assertEquals("", text(screen, R.id.textViewTransactionId));
    }

    @Test
    public void unreachableGatewayShowsTheGenericErrorWhoseOkCloses() throws Exception {
        // Stopping the server first makes the request fail at connection, which leads to the
        // generic error.
        gateway.stop();
        AmexKSAPINActivity activity = enterPin("4711", "1234");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Something went wrong. Please try again later.", shadowOf(dialog).getMessage());
        assertFalse(activity.isFinishing());
        // The error's OK is its negative button, and the activity finishes only once the main
        // looper has run the click.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    /**
     * rating, type and signature fill the gateway's required fields, and local_transaction_id
     * names the transaction to complete. amount, currency, store_name and cc_holder_name are
     * expected back on the result screen.
     */
    private CompleteTransaction complete(String transactionId) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompleteTransaction.class)
                .putExtra("local_transaction_id", transactionId).putExtra("rating", "5").putExtra("type", "amex")
                .putExtra("signature", "c2lnbg==").putExtra("amount", "150.00").putExtra("currency", "SAR")
                .putExtra("store_name", "Corner Store").putExtra("cc_holder_name", "Jane Doe");
        CompleteTransaction activity = Robolectric.buildActivity(CompleteTransaction.class, intent).setup().get();
        finishTasks();
        return activity;
    }

    @Test
    public void completeTransactionOpensTheResultOfTheGateway() throws Exception {
        String id = shadowOf(enterPin("4711", "1234")).getNextStartedActivity().getStringExtra("transaction_id");
        // Both 3-D Secure values must be set before CompleteTransaction posts anything; the
        // @Before method resets them to null.
        PayTabActivity.paresnew = "PARES";
        PayTabActivity.mdnew = "MD";

        CompleteTransaction done = complete(id);
        Intent result = shadowOf(done).getNextStartedActivity();
        assertEquals("Transaction completed", result.getStringExtra("result"));
        assertEquals(id, result.getStringExtra("transaction_id"));
        assertEquals("150.00", result.getStringExtra("amount"));
        assertEquals("SAR", result.getStringExtra("currency"));
        assertEquals("Corner Store", result.getStringExtra("store_name"));
        assertEquals("Jane Doe", result.getStringExtra("cc_holder_name"));
        assertTrue(done.isFinishing());

        // "42" was never authorized, so the gateway answers error_code 3, and the screen stays
        // open while passing on an empty id.
        CompleteTransaction unknown = complete("42");
        result = shadowOf(unknown).getNextStartedActivity();
        assertEquals("Transaction not found", result.getStringExtra("result"));
        assertEquals("", result.getStringExtra("transaction_id"));
        assertFalse(unknown.isFinishing());
    }

    @Test
    public void withoutThreeDSecureResultsNothingIsPosted() throws Exception {
        String id = shadowOf(enterPin("4711", "1234")).getNextStartedActivity().getStringExtra("transaction_id");
        // Without PaRes and MD a result screen still starts, but it has no result text and an
        // empty id.
        Intent result = shadowOf(complete(id)).getNextStartedActivity();
        assertNotNull(result);
        assertNull(result.getStringExtra("result"));
        assertEquals("", result.getStringExtra("transaction_id"));
    }
}
