package eldeno.project;

/**
 * What the payment screen, which lies outside this project, shares with the screens here: the
 * merchant's credentials, the 3-D Secure results it leaves behind, and the gateway's addresses.
 */
public class PayTabActivity {
    public static String secret_key;
    public static String merchant_email;
    public static String pt_shared_prefs_name = "PT_SDK";
    /** PaRes and MD of the 3-D Secure authorization, null until it completes. */
    public static String paresnew;
    public static String mdnew;

    /** The gateway's endpoints; a run or a test points them at another gateway. */
    public static String amex_ksa_auth_url = "https://www.payment-gateway.example/apiv3/amex_ksa_auth";
    public static String complete_transaction_url = "https://www.payment-gateway.example/apiv3/complete_transaction";
    public static String sent_payment_receipt_url = "https://www.gateway.example/apiv3/sent_payment_receipt";
}
