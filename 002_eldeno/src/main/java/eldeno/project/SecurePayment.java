package eldeno.project;

/**
 * Payment state shared between screens; CompleteTransaction sets a to 1 when it starts.
 */
public class SecurePayment {
    public static int a;
}
