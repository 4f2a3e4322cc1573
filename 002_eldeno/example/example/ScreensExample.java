/*
 * Walks a payment across four screens. The PIN screen, given a typed PIN, starts the result
 * screen, and the transaction id from that intent then feeds CompleteTransaction and the receipt
 * screen. PayTabActivity's static fields carry the gateway URLs and credentials to the screens, so
 * they are set before any screen is built. waitForTasks drains AsyncTask's serial executor and the
 * main looper before the example reads what a screen started or showed.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import java.util.Collections;
import java.util.concurrent.FutureTask;

import eldeno.project.AmexKSAPINActivity;
import eldeno.project.CompleteTransaction;
import eldeno.project.PayTabActivity;
import eldeno.project.R;
import eldeno.project.ReceiptActivity;
import eldeno.project.TransactionResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.GatewayStandIn;

/**
 * The screens launched as the host launches them, against the gateway stand-in: the PIN screen,
 * the result screen it opens, CompleteTransaction and the receipt screen. Run it with the
 * README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensExample {
    @Test
    public void run() throws Exception {
        // The map pairs PIN id 4711 with PIN 1234, the values the PIN screen is given below. The
        // same key string is set as PayTabActivity.secret_key.
        GatewayStandIn gateway = new GatewayStandIn(0, "merchant-secret", Collections.singletonMap("4711", "1234"));
        PayTabActivity.secret_key = "merchant-secret";
        PayTabActivity.merchant_email = "merchant@store.example";
        PayTabActivity.amex_ksa_auth_url = gateway.url("amex_ksa_auth");
        PayTabActivity.complete_transaction_url = gateway.url("complete_transaction");
        PayTabActivity.sent_payment_receipt_url = gateway.url("sent_payment_receipt");

        Intent pin = new Intent(RuntimeEnvironment.getApplication(), AmexKSAPINActivity.class)
                .putExtra("amex_pin_id", "4711").putExtra("merchant_id", "77").putExtra("amount", "150.00")
                .putExtra("currency", "SAR").putExtra("cc_first_name", "Jane").putExtra("cc_last_name", "Doe")
                .putExtra("store_name", "Corner Store");
        AmexKSAPINActivity pinScreen = Robolectric.buildActivity(AmexKSAPINActivity.class, pin).setup().get();
        ((TextView) pinScreen.findViewById(R.id.edtpin)).setText("1234");
        pinScreen.findViewById(R.id.btnContinue).performClick();
        Intent result = show(pinScreen);

        // Set as static fields on PayTabActivity before CompleteTransaction is built, so they are
        // in place when it starts.
        PayTabActivity.paresnew = "PARES";
        PayTabActivity.mdnew = "MD";
        // The transaction id comes from the intent the PIN screen started, tying
        // CompleteTransaction and the receipt to that same transaction.
        Intent complete = new Intent(RuntimeEnvironment.getApplication(), CompleteTransaction.class)
                .putExtra("local_transaction_id", result.getStringExtra("transaction_id")).putExtra("rating", "5")
                .putExtra("type", "amex").putExtra("signature", "c2lnbg==").putExtra("amount", "150.00")
                .putExtra("currency", "SAR").putExtra("store_name", "Corner Store").putExtra("cc_holder_name", "Jane Doe");
        show(Robolectric.buildActivity(CompleteTransaction.class, complete).setup().get());

        Intent receipt = new Intent(RuntimeEnvironment.getApplication(), ReceiptActivity.class)
                .putExtra("transaction_id", result.getStringExtra("transaction_id")).putExtra("cc_holder_name", "Jane Doe")
                .putExtra("sms", "Thank you").putExtra("currency", "SAR").putExtra("amount", "150.00");
        ReceiptActivity receiptScreen = Robolectric.buildActivity(ReceiptActivity.class, receipt).setup().get();
        ((TextView) receiptScreen.findViewById(R.id.edtEmail)).setText("jane@mail.example");
        // After finish is clicked, the latest toast and gateway.receipts() show what the receipt
        // screen did with the typed address.
        receiptScreen.findViewById(R.id.btnFinish).performClick();
        waitForTasks();
        System.out.println("receipt screen: toast \"" + ShadowToast.getTextOfLatestToast() + "\"; the gateway took " + gateway.receipts());
        gateway.stop();
    }

    /** Waits for the screen's request, then opens and prints the result screen that it started. */
    private static Intent show(Activity screen) throws Exception {
        waitForTasks();
        // Takes the next intent the screen started, so each call consumes one. It is null if the
        // screen started nothing.
        Intent result = shadowOf(screen).getNextStartedActivity();
        // The started intent is replayed into a fresh TransactionResultActivity, because
        // Robolectric does not launch started activities itself.
        Activity shown = Robolectric.buildActivity(TransactionResultActivity.class, result).setup().get();
        StringBuilder lines = new StringBuilder(screen.getClass().getSimpleName() + " opened the result screen:");
        // The result screen's five text views: result, transaction id, amount, store and holder.
        for (int id : new int[] {R.id.textViewResult, R.id.textViewTransactionId, R.id.textViewAmount, R.id.textViewStore, R.id.textViewHolder}) {
            lines.append("\n  ").append(((TextView) shown.findViewById(id)).getText());
        }
        System.out.println(lines);
        return result;
    }

    private static void waitForTasks() throws Exception {
        // A no-op task queued behind every task already on AsyncTask's serial executor. Once get()
        // returns those tasks have run, since that executor runs one task at a time in order.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get();
        // Then work posted back to the main thread, such as onPostExecute, runs before the caller
        // reads the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
