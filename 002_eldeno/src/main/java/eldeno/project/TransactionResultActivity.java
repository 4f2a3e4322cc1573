/*
 * Shows a transaction outcome from the launching intent's extras. The result line is always set.
 * The id, amount with currency, store and holder lines are filled only when a non-empty
 * transaction_id is present.
 */
package eldeno.project;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the result of a transaction and, when it has a transaction id, the transaction's id,
 * amount and currency, store and card holder.
 */
public class TransactionResultActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transaction_result);
        // Extras must be present, because getExtras returns null for an intent without any, and
        // the next line would then throw.
        Bundle extras = getIntent().getExtras();
        ((TextView) findViewById(R.id.textViewResult)).setText(extras.getString("result"));

        String transaction_id = extras.getString("transaction_id");
        // An empty id, which the screens pass after a refused or unknown answer, leaves these four
        // views untouched.
        if (transaction_id != null && !transaction_id.isEmpty()) {
            ((TextView) findViewById(R.id.textViewTransactionId)).setText(getString(R.string.result_transaction_id, transaction_id));
            ((TextView) findViewById(R.id.textViewAmount)).setText(getString(R.string.result_amount, extras.getString("amount"), extras.getString("currency")));
            ((TextView) findViewById(R.id.textViewStore)).setText(getString(R.string.result_store, extras.getString("store_name")));
            ((TextView) findViewById(R.id.textViewHolder)).setText(getString(R.string.result_holder, extras.getString("cc_holder_name")));
        }
    }
}
