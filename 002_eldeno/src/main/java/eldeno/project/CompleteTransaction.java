/*
 * Completes a transaction: it reads the transaction data from intent extras, builds a centred text
 * view and a hidden Finish button in code, and at once runs AsyncTaskRunner. The task posts the
 * transaction id, rating, type, and signature with the secret key to
 * PayTabActivity.complete_transaction_url, but only when PayTabActivity.paresnew and mdnew are
 * both non-null. The reply's "result" and "error_code" are stored in the activity fields
 * validation and response_code. onPostExecute routes on response_code. "100" opens
 * TransactionResultActivity with full details and finishes; any other code opens it with an empty
 * id and reveals Finish. Finish and the error dialog both reset "pt_response_code" to "0" before
 * closing.
 */
package eldeno.project;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class CompleteTransaction extends Activity {

	String local_transaction_id;
	String rating;
	String type;
	String signature;
	String currency;
	String Amount;
	String store_name;
	String full_name;
	String validation;
	/**
	 * The default "0" matters when the secure check fails. No request is made, and "0" sends
	 * onPostExecute down the non-100 branch.
	 */
	String response_code="0";
	String error_code="0";
	String result;
	ProgressDialog pbar;
	TextView textagain;
	Button confirm;
	String errorcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		local_transaction_id=getIntent().getExtras().getString("local_transaction_id");
		rating =getIntent().getExtras().getString("rating");
		type =getIntent().getExtras().getString("type");
		signature =getIntent().getExtras().getString("signature");
		Amount =getIntent().getExtras().getString("amount");
		currency =getIntent().getExtras().getString("currency");
		store_name =getIntent().getExtras().getString("store_name");
		full_name =getIntent().getExtras().getString("cc_holder_name");

		SecurePayment.a =1;
		textagain = new TextView(this);
		textagain.setGravity(Gravity.CENTER_VERTICAL);
		textagain.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
		textagain.setTextSize(28);
		confirm = new Button(this);
		// Invisible, not gone, so the Finish button still takes its layout space while hidden.
		confirm.setVisibility(View.INVISIBLE);
		confirm.setGravity(Gravity.CENTER);

		LinearLayout ll = new LinearLayout(this);
		ll.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,TableLayout.LayoutParams.FILL_PARENT));
		ll.setOrientation(LinearLayout.VERTICAL);

		confirm.setText("Finish");
		confirm.setLayoutParams(new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
		ll.addView(textagain);
		ll.addView(confirm);
		setContentView(ll);
		//// Run the async task to complete the transaction ////
        AsyncTaskRunner asyncTaskRunner = new AsyncTaskRunner();
        asyncTaskRunner.execute();
													
		confirm.setOnClickListener(
		new View.OnClickListener() {		
	              public void onClick(View v) {	            	 
						// commit writes synchronously, so the reset is stored before the activity
						// finishes.
						SharedPreferences shared_prefs = getSharedPreferences(PayTabActivity.pt_shared_prefs_name, MODE_PRIVATE);
						SharedPreferences.Editor editor = shared_prefs.edit();
						editor.putString("pt_response_code", "0");
						editor.commit();
	            	  finish();
			}
  	});
	}
	/**
	 * An async task to complete payment response
	 */
	private class AsyncTaskRunner extends AsyncTask<String, String, String> {
		private String resp;

		@Override
		protected String doInBackground(String... params) {
			publishProgress("Sleeping..."); // Calls onProgressUpdate()

			// Both values must be non-null for the request to be sent; otherwise the fields keep
			// their defaults.
			boolean secure = PayTabActivity.paresnew != null & PayTabActivity.mdnew != null;
			if (secure) {
				try {
					OkHttpClient client = new OkHttpClient();
					RequestBody formBody = new FormBody.Builder()
							.add("secret_key",PayTabActivity.secret_key)
							.add("transaction_id",local_transaction_id)
							.add("rating",rating)
							.add("type",type)
							.add("signature",signature)
							.build();

					Request request = new Request.Builder().url(PayTabActivity.complete_transaction_url).post(formBody).build();
					Response response = null;
					try {
						response = client.newCall(request).execute();
						String respString = response.body().string();

						JSONObject jsonobject = new JSONObject(respString);
						// If "result" is present but "error_code" is missing, getString throws
						// into the outer catch. validation is then set while response_code stays
						// "0", so the non-100 branch is taken.
						validation=jsonobject.getString("result");
						response_code = jsonobject.getString("error_code");
					} catch (IOException e) {
						e.printStackTrace();
						// No code: onPostExecute shows its error dialog.
						response_code = null;
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			// resp is never assigned, so this returns null.
			return resp;
		}

		/**
		 * Runs on the UI thread after doInBackground. It ignores its argument and reads
		 * response_code and validation as the task left them.
		 */
		@Override
		protected void onPostExecute(String result) {

			try {
						Intent in = new Intent(CompleteTransaction.this, TransactionResultActivity.class);
						// A null response_code throws here, and the catch shows the error dialog
						// instead.
						if (response_code.equals("100")) {
							in.putExtra("result", validation);
							in.putExtra("transaction_id",local_transaction_id);
							in.putExtra("amount",Amount);
							in.putExtra("currency",currency);
							in.putExtra("store_name",store_name);
							in.putExtra("cc_holder_name",full_name);
							startActivity(in);
							finish();
						} else {
							in.putExtra("result", validation);
							in.putExtra("transaction_id", "");
							startActivity(in);
							// This screen stays; Finish closes it when the user comes back.
							confirm.setVisibility(View.VISIBLE);
						}
			}
			catch (Exception ex)
			{
				// pbar was created in onPreExecute, which always runs before this method.
				if(pbar.isShowing()) {
					pbar.dismiss();
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(CompleteTransaction.this);
				builder.setTitle(getResources().getString(R.string.error))
						.setMessage(getResources().getString(R.string.err_unknown))
						.setCancelable(false)
						.setIcon(R.drawable.fail)
						.setNegativeButton(CompleteTransaction.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Same reset as the Finish button, so either way out leaves
								// "pt_response_code" at "0".
								SharedPreferences shared_prefs = getSharedPreferences(PayTabActivity.pt_shared_prefs_name, MODE_PRIVATE);
								SharedPreferences.Editor editor = shared_prefs.edit();
								editor.putString("pt_response_code", "0");
								editor.commit();
								CompleteTransaction.this.finish();
							}

						});
				final AlertDialog alert = builder.create();
				alert.show();
			}

			// Dismissed on every path, including after the catch.
			if(pbar.isShowing())
			{
				pbar.dismiss();
			}

		}

		@Override
		protected void onPreExecute() {
			// Runs before doInBackground, so pbar exists by the time onPostExecute uses it. The
			// dialog cannot be cancelled.
			pbar = new ProgressDialog(CompleteTransaction.this);
			pbar.setMessage(getResources().getString(R.string.msg_payment_in_progress)  + "\n" + getResources().getString(R.string.msg_please_wait) + "...");
			pbar.setCancelable(false);
			pbar.setCanceledOnTouchOutside(false);
			pbar.show();
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(String... text) {
		}
	}
}
