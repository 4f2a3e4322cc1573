/*
 * Asks for a PIN for an Amex payment whose details arrive as intent extras, posts everything with
 * the secret key to PayTabActivity.amex_ksa_auth_url, and routes to TransactionResultActivity
 * according to the JSON reply. onCreate reads the extras and shows the store logo and title from
 * the "PT_SDK" preferences. The Continue button checks that the PIN field is not empty before
 * starting PostDataAsyncTask. The task's background step stores the parsed reply in the activity
 * field jsonObjectPrepare, and onPostExecute reads it back on the UI thread. The reply therefore
 * travels through that field rather than through the task's result.
 */
package eldeno.project;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class AmexKSAPINActivity extends Activity {

    /**
     * Payment details are copied from the launching intent in onCreate. The task posts them, and
     * the success branch forwards several of them to the result screen.
     */
    String amex_pin_id;
    String merchant_id;
    String amount;
    String currency;
    String cc_first_name;
    String cc_last_name;
    String store_name;
    DialogClass dialog;
    /**
     * Holds the parsed server reply. doInBackground writes it and onPostExecute reads it; it is
     * null when the request or the parse failed.
     */
    JSONObject jsonObjectPrepare;
    EditText edtpin;
    Button btnContinue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_amex_ksapin);
        dialog = new DialogClass();
        // The launching intent must carry extras, or getExtras() returns null and this line
        // throws. Any single missing key just leaves its field null.
        amex_pin_id = getIntent().getExtras().getString("amex_pin_id");
        merchant_id = getIntent().getExtras().getString("merchant_id");
        amount = getIntent().getExtras().getString("amount");
        currency= getIntent().getExtras().getString("currency");
        cc_first_name = getIntent().getExtras().getString("cc_first_name");
        cc_last_name = getIntent().getExtras().getString("cc_last_name");
        store_name = getIntent().getExtras().getString("store_name");
        edtpin = (EditText)findViewById(R.id.edtpin);
        btnContinue = (Button)findViewById(R.id.btnContinue);

        SharedPreferences settings;
        settings = getSharedPreferences("PT_SDK", Context.MODE_PRIVATE);
        String logo_file = settings.getString("merchant_logo_string", "");
        // This local shadows the store_name field. The preference title is only displayed, while
        // the intent's value kept in the field is what the success branch forwards.
        String store_name = settings.getString("merchant_title", "");


        // When no logo is stored, the empty string decodes to zero bytes. BitmapFactory then
        // returns null, and the ImageView shows no image.
        byte[] imageAsBytes = Base64.decode(logo_file.getBytes(), Base64.DEFAULT);
        Bitmap img_bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);

        ImageView imageViewStoreLogo = (ImageView) findViewById(R.id.imageViewStoreLogo);
        imageViewStoreLogo.setImageBitmap(img_bitmap);

        TextView textView = (TextView) findViewById(R.id.textviewStore);
        textView.setText(store_name);


        btnContinue.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // An empty PIN marks the field with an error and sends nothing.
                if(edtpin.getText().toString().isEmpty())
                {
                    edtpin.setError(getResources().getString(R.string.err_enter_pin));
                    return;
                }
                else {
                    // A new task is built on every tap because an AsyncTask instance can be
                    // executed only once.
                    new PostDataAsyncTask().execute();
                }
            }
        });



    }

    /**
     * Sends the PIN request off the UI thread and turns the reply into a dialog or a screen
     * change. It shows a modal progress dialog for the whole run.
     */
    public class PostDataAsyncTask extends AsyncTask<Void, Void, Void>
    {

        ProgressDialog dialog_prog;
        AlertDialog dialog_alert;

        @Override
        protected void onPreExecute() {
            dialog_prog = new ProgressDialog(AmexKSAPINActivity.this);
            dialog_prog.setCanceledOnTouchOutside(false);
            dialog_prog.setCancelable(false);
            // The dialog cannot be cancelled by touch or back, so the user waits until
            // onPostExecute dismisses it.
            dialog_prog.setMessage(AmexKSAPINActivity.this.getResources().getString(R.string.msg_payment_in_progress)  + "\n" + AmexKSAPINActivity.this.getResources().getString(R.string.msg_please_wait) + "...");
            if (dialog_prog != null)
                dialog_prog.show();

            if (dialog_alert != null) {
                if (dialog_alert.isShowing())
                    dialog_alert.dismiss();
            }
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            OkHttpClient client = new OkHttpClient();


            // The PIN is read straight from the EditText at send time, together with the secret
            // key and the stored intent values.
            RequestBody formBody = new FormBody.Builder()
                    .add("secret_key", PayTabActivity.secret_key)
                    .add("amex_pin_id", amex_pin_id)
                    .add("merchant_id", merchant_id)
                    .add("amount",amount)
                    .add("currency",currency)
                    .add("cc_first_name",cc_first_name)
                    .add("cc_last_name",cc_last_name)
                    .add("amex_pin",edtpin.getText().toString())
                    .build();
            Request request = new Request.Builder()
                    .url(PayTabActivity.amex_ksa_auth_url)
                    .post(formBody)
                    .build();

            Response response = null;

            // Network and parse failures are only logged; jsonObjectPrepare is then null, so
            // onPostExecute shows the generic error rather than an earlier reply.
            jsonObjectPrepare = null;
            try {
                response = client.newCall(request).execute();
                String respString = response.body().string();
                jsonObjectPrepare = new JSONObject(respString);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                // A null reply throws here and falls into the catch below. A reply without
                // "response_code" matches no branch, so only the progress dialog is dismissed and
                // the user stays on this screen.
                if(jsonObjectPrepare.has("response_code"))
                {
                   // Code "0" with result "invalid_pin" shows an error and keeps this screen open
                   // so the user can retry. Any other result under "0" goes to the result screen
                   // with an empty transaction id.
                   if(jsonObjectPrepare.getString("response_code").trim().equals("0"))
                   {
                       if(jsonObjectPrepare.getString("result").trim().equals("invalid_pin"))
                       {
                           dialog_alert = dialog.OpenDialog(AmexKSAPINActivity.this, false, getResources().getString(R.string.error), getResources().getString(R.string.err_pin));

                           if(dialog_prog.isShowing())
                               dialog_prog.dismiss();
                       }
                       else
                       {
                           Intent in = new Intent(AmexKSAPINActivity.this, TransactionResultActivity.class);
                           in.putExtra("result", jsonObjectPrepare.getString("result"));
                           in.putExtra("transaction_id", "");
                           // The card fields are taken from this activity's own launching intent,
                           // not from the reply.
                           in.putExtra("cc_no",getIntent().getExtras().getString("cc_no"));
                           in.putExtra("cc_name",getIntent().getExtras().getString("cc_name"));
                           in.putExtra("cc_exp",getIntent().getExtras().getString("cc_exp"));
                           in.putExtra("cc_cvv",getIntent().getExtras().getString("cc_cvv"));
                           startActivity(in);
                           finish();
                       }
                   }
                   else if(jsonObjectPrepare.getString("response_code").trim().equals("1"))
                   {
                       String resultValue = jsonObjectPrepare.getString("result");
                       String transaction_id = jsonObjectPrepare.getString("transaction_id");

                       Intent in = new Intent(AmexKSAPINActivity.this, TransactionResultActivity.class);
                       in.putExtra("result", resultValue);
                       in.putExtra("transaction_id", transaction_id);
                       in.putExtra("amount", amount);
                       in.putExtra("currency", currency);
                       in.putExtra("store_name", store_name);
                       in.putExtra("cc_holder_name", cc_first_name+" "+cc_last_name);
                       startActivity(in);
                       finish();
                   }
                   else
                   {
                       // Any other code opens the result screen with only an empty transaction id.
                       // This activity is not finished, so going back returns here.
                       Intent in = new Intent(AmexKSAPINActivity.this, TransactionResultActivity.class);
                       in.putExtra("transaction_id", "");
                       startActivity(in);
                   }
                }
            }
            catch (Exception ex)
            {
                // Reached when the reply is null or getString finds a key missing. The dialog's OK
                // button closes this activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(AmexKSAPINActivity.this);
                builder.setTitle(getResources().getString(R.string.error))
                        .setMessage(getResources().getString(R.string.err_unknown))
                        .setCancelable(false)
                        .setIcon(R.drawable.fail)
                        .setNegativeButton(AmexKSAPINActivity.this.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                AmexKSAPINActivity.this.finish();
                            }
                        });
                AlertDialog alert = builder.create();
                alert.show();
            }

            // The progress dialog is dismissed on every path; the isShowing check covers the
            // invalid-PIN branch, which already dismissed it.
            if (dialog_prog.isShowing())
                dialog_prog.dismiss();
        }
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.amex_ksapin, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
