/*
 * Collects an email address, a mobile number or both after a payment and asks a server to send the
 * receipt to them. onCreate reads the transaction details from the launching intent and the
 * merchant logo and name from the "PT_SDK" preferences, then wires up the spinner and the buttons.
 * The finish button validates the fields into customer_email and customer_phone. PostDataAsyncTask
 * reads those two fields when it builds its form in onPreExecute, posts the form off the UI
 * thread, and closes the screen once a JSON reply arrives. The spinner listener keeps
 * selected_code_idx, which picks the dialing prefix.
 */
package eldeno.project;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Locale;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class ReceiptActivity extends Activity implements AdapterView.OnItemSelectedListener {
    /**
     * Filled from the intent extras in onCreate and sent unchanged as form fields.
     */
    String err_msg = "", transactioId, cc_holder_name, sms, currency, amount;
    EditText edtEmail, edtCustomerPhone;
    /**
     * customer_email and customer_phone are rebuilt on every finish tap. The form takes secret_key
     * and merchant_email from PayTabActivity's static fields, not from the values loaded here.
     */
    String  customer_email="", customer_phone="", merchant_email="", secret_key="";
    /**
     * Indexes country_codes and stays 0 (prefix "973") until the spinner reports a selection.
     */
    int selected_code_idx = 0;
    Button btnFinish;
    JSONObject jsonObjectPrepare;
    //codes: bahrain, algira, egypt, india, jordan, saudi, kuwait, labnan, morroco, oman, qater, tunisia, UAE, Yemen
    private String[] country_codes = {"973", "213", "20", "91", "962", "966", "965", "961", "212","968", "974", "216", "971", "967" };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_receipt);
        edtEmail = (EditText) findViewById(R.id.edtEmail);
        edtCustomerPhone = (EditText) findViewById(R.id.edtCustomerPhone);
        // getExtras() is dereferenced directly, so the launching intent must carry these extras.
        transactioId = getIntent().getExtras().getString("transaction_id");
        cc_holder_name = getIntent().getExtras().getString("cc_holder_name");
        sms = getIntent().getExtras().getString("sms");
        currency = getIntent().getExtras().getString("currency");
        amount = getIntent().getExtras().getString("amount");
        btnFinish = (Button) findViewById(R.id.btnFinish);

        //spinner
        Spinner spinnerCountries = (Spinner) findViewById(R.id.spinnerCountries);
        // The selected position indexes country_codes directly, so the n-th entry of this resource
        // pairs with the n-th code.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.countries_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCountries.setAdapter(adapter);
        spinnerCountries.setOnItemSelectedListener(this);

        //don't send receipt
        TextView textViewDontSend = (TextView) findViewById(R.id.textViewDontSend);
        // ORing in the flag underlines the text while keeping its existing paint flags.
        textViewDontSend.setPaintFlags(textViewDontSend.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        textViewDontSend.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Closes the screen without sending anything.
                finish();
            }
        });

        SharedPreferences settings;
        settings = getSharedPreferences("PT_SDK", MODE_PRIVATE);
        String logo_file = (settings.getString("merchant_logo_string",""));
        String store_name = (settings.getString("merchant_title",""));
        merchant_email = (settings.getString("merchant_email",""));
        secret_key = (settings.getString("secret_key",""));

        //store logo
        byte[] imageAsBytes = Base64.decode(logo_file.getBytes(), Base64.DEFAULT);
        Bitmap img_bitmap = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
        ImageView imageViewStoreLogo = (ImageView) findViewById(R.id.imageViewStoreLogo);
        imageViewStoreLogo.setImageBitmap(img_bitmap);

        //store name
        TextView textView = (TextView) findViewById(R.id.textviewStore);
        textView.setText(store_name);

        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user has to fill in at least one of the two fields before anything else is
                // checked.
                if (edtEmail.getText().toString().isEmpty() && edtCustomerPhone.getText().toString().isEmpty()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ReceiptActivity.this);
                    builder.setTitle(getResources().getString(R.string.error))
                            .setMessage(R.string.err_email_or_mobile)
                            .setCancelable(true)
                            .setIcon(R.drawable.fail)
                            .setNegativeButton(getResources().getString(R.string.ok), null);
                    AlertDialog alert = builder.create();
                    alert.show();
                    return;
                }

                // What an earlier tap captured is not sent unless its field still holds it.
                customer_email = "";
                customer_phone = "";
                boolean valid = true;
                if (!edtEmail.getText().toString().isEmpty()) {
                    if (!Vaildator.isValidEmail(edtEmail.getText().toString())) {
                        edtEmail.setError(getResources().getString(R.string.err_invalid_blank_email));
                        valid = false;
                    } else {
                        customer_email = edtEmail.getText().toString();
                    }
                }

                // A number is accepted only if Vaildator passes it and it also parses as a long.
                if (edtCustomerPhone.getText().length() > 0) {
                    if (!Vaildator.isValidMobile(edtCustomerPhone.getText().toString())) {
                        edtCustomerPhone.setError(getResources().getString(R.string.err_invalid_blank_mobile));
                        valid = false;
                    } else {
                        try {
                            // Rejects text that is not a whole number in long range. On failure
                            // valid becomes false, so the number built below is never sent.
                            Long.parseLong(edtCustomerPhone.getText().toString());
                        } catch (NumberFormatException nfe) {
                            edtCustomerPhone.setError(getResources().getString(R.string.err_invalid_blank_mobile));
                            valid = false;
                        }

                        customer_phone = edtCustomerPhone.getText().toString();
                        // A leading trunk zero is dropped before the prefix is added. For example,
                        // "0501234567" with index 5 becomes "501234567" and then "966501234567".
                        if (customer_phone.startsWith("0")) {
                            customer_phone = customer_phone.substring(1);
                        }
                        customer_phone = country_codes[selected_code_idx] + customer_phone;
                    }
                }

                if (valid) {
                    if (customer_email.isEmpty() && customer_phone.isEmpty()) {
                        finish();
                    } else {
                        // The request is only started when a connection is reported. Otherwise a
                        // toast is shown and the user can tap again.
                        ConnectionDetector internet = new ConnectionDetector(ReceiptActivity.this);
                        boolean check = internet.isConnectingToInternet();
                        if (!check) {
                            Toast.makeText(ReceiptActivity.this, getResources().getString(R.string.err_no_internet), Toast.LENGTH_LONG).show();
                        } else {
                            new PostDataAsyncTask().execute();
                        }
                    }
                }
            }
        });
    }

    /**
     * Runs one receipt request. onPreExecute builds the form on the UI thread, doInBackground
     * executes it, and onPostExecute reports the result. The fields carry state between these
     * phases.
     */
    public class PostDataAsyncTask extends AsyncTask<Void, Void, Void> {
        JSONObject jsonObject = null;
        String respString;
        OkHttpClient client;
        FormBody.Builder formBodyBuilder;
        RequestBody formBody;
        Request request;
        ProgressDialog dialog_prog;
        @Override
        protected void onPreExecute() {
            dialog_prog = new ProgressDialog(ReceiptActivity.this);
            // The dialog cannot be dismissed by the user, which blocks further taps until the task
            // ends.
            dialog_prog.setCanceledOnTouchOutside(false);
            dialog_prog.setCancelable(false);
            dialog_prog.setMessage(getResources().getString(R.string.msg_sending_receipt) + "\n" + getResources().getString(R.string.msg_please_wait) + "...");
            dialog_prog.show();

            // A new client is created for each run, so no connection state is shared between taps.
            client = new OkHttpClient();
            formBodyBuilder = new FormBody.Builder();
            formBodyBuilder
                    .add("secret_key", PayTabActivity.secret_key)
                    .add("merchant_email", PayTabActivity.merchant_email)
                    .add("customer_email", customer_email)
                    .add("cc_holder_name", cc_holder_name)
                    .add("transaction_id", transactioId)
                    .add("currency", currency)
                    .add("amount", amount)
                    .add("customer_phone", customer_phone)
                    .add("msg", sms);

            // Only an English default locale sends "en". Every other language sends "ar".
            if (Locale.getDefault().getLanguage().equals("en")) {
                formBodyBuilder.add("lang", "en");
            } else {
                formBodyBuilder.add("lang", "ar");
            }

            formBody = formBodyBuilder.build();

            // Posts the form to the URL held in PayTabActivity's static field.
            request = new Request.Builder().post(formBody).url(PayTabActivity.sent_payment_receipt_url).build();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Response response = null;
            try {
                // IOException and JSONException are only logged. On failure, jsonObject stays null
                // and onPostExecute shows an error.
                response = client.newCall(request).execute();
                respString = response.body().string();
                // Any reply that parses as a JSON object counts as success. Its contents are not
                // inspected.
                this.jsonObject = new JSONObject(respString);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            dialog_prog.dismiss();
            // A failed request or an unreadable reply keeps the screen open to send again.
            if (jsonObject == null) {
                new DialogClass().OpenDialog(ReceiptActivity.this, false, getResources().getString(R.string.error), getResources().getString(R.string.err_unknown));
                return;
            }
            // Reached only when a JSON reply was parsed. The screen then closes.
            Toast.makeText(ReceiptActivity.this, getResources().getString(R.string.receipt_sent), Toast.LENGTH_LONG).show();
            finish();
        }
    }
    /**
     * Holds a country's dialing code, an internal code and a display name.
     */
    private class CountryItem {
        public String code,internal_code,name;
        public CountryItem(String code, String internal_code, String name){
            this.code = code;
            this.internal_code = internal_code;
            this.name = name;
        }

        @Override
        public String toString() {
            // Formats the entry for display, so name "Oman" and code "968" give "Oman - 968".
            return this.name + " - " + this.code;
        }
    }
    /**
     * Stores only the position. The dialing code is looked up when the finish button builds the
     * number.
     */
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        selected_code_idx = position;
    }
    /**
     * Keeps the previous index, so the last chosen prefix stays in use.
     */
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
