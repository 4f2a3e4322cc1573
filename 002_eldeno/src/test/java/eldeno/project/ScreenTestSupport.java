/*
 * Before each screen test, starts a fresh gateway on a free loopback port, points all three
 * PayTabActivity endpoints at it, sets the merchant credentials and clears the 3-D Secure values.
 * It stops the gateway afterwards. pinScreen builds the PIN screen's launch intent.
 */
package eldeno.project;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;

import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;

import standin.GatewayStandIn;

/** The screens as the host launches them, against the gateway stand-in on this machine. */
abstract class ScreenTestSupport {
    static final String KEY = "merchant-secret";
    GatewayStandIn gateway;

    @Before
    public void startGateway() throws Exception {
        // Pin id 4711 takes PIN 1234, and any secret_key other than KEY gets code 2.
        gateway = new GatewayStandIn(0, KEY, Collections.singletonMap("4711", "1234"));
        PayTabActivity.secret_key = KEY;
        PayTabActivity.merchant_email = "merchant@store.example";
        PayTabActivity.amex_ksa_auth_url = gateway.url("amex_ksa_auth");
        PayTabActivity.complete_transaction_url = gateway.url("complete_transaction");
        PayTabActivity.sent_payment_receipt_url = gateway.url("sent_payment_receipt");
        // These statics outlive a test, so resetting them here keeps one test's 3-D Secure values
        // or changed key out of the next.
        PayTabActivity.paresnew = null;
        PayTabActivity.mdnew = null;
    }

    @After
    public void stopGateway() {
        gateway.stop();
    }

    static Intent pinScreen(String pinId) {
        return new Intent(RuntimeEnvironment.getApplication(), AmexKSAPINActivity.class)
                .putExtra("amex_pin_id", pinId).putExtra("merchant_id", "77").putExtra("amount", "150.00")
                .putExtra("currency", "SAR").putExtra("cc_first_name", "Jane").putExtra("cc_last_name", "Doe")
                .putExtra("store_name", "Corner Store");
    }

    /** Lets the screen's AsyncTask run its request, then delivers its result on the main thread. */
    static void finishTasks() throws Exception {
        // SERIAL_EXECUTOR runs tasks one at a time in order, so this empty task completes only
        // after the screen's queued AsyncTask. Idling the main looper then delivers that task's
        // result.
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(20, TimeUnit.SECONDS);
        shadowOf(getMainLooper()).idle();
    }
}
