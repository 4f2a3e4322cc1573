package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Stand-in for the payment gateway, a server that can't be had here. It answers amex_ksa_auth,
 * complete_transaction and sent_payment_receipt (form posts under /apiv3/) over HTTP on 127.0.0.1
 * with JSON, each answer worked out from the form and from its own state: the merchant's secret
 * key and the PIN of each amex_pin_id, given when it starts, the transactions it authorized and
 * the receipts it took. By itself:
 * java stubs/gateway/standin/GatewayStandIn.java PORT SECRET_KEY AMEX_PIN_ID=PIN...
 */
public final class GatewayStandIn {
    private final HttpServer server;
    private final String secretKey;
    private final Map<String, String> pins;
    private final Map<String, Map<String, String>> transactions = new ConcurrentHashMap<>();
    private final List<Map<String, String>> receipts = new CopyOnWriteArrayList<>();
    private final AtomicInteger lastTransactionId = new AtomicInteger(100000);

    /** Port 0 takes any free port. */
    public GatewayStandIn(int port, String secretKey, Map<String, String> pins) throws IOException {
        this.secretKey = secretKey;
        this.pins = pins;
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        this.server.createContext("/apiv3/amex_ksa_auth", exchange -> answer(exchange, this::authorize));
        this.server.createContext("/apiv3/complete_transaction", exchange -> answer(exchange, this::complete));
        this.server.createContext("/apiv3/sent_payment_receipt", exchange -> answer(exchange, this::takeReceipt));
        this.server.start();
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> pins = new HashMap<>();
        for (int i = 2; i < args.length; i++) {
            pins.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
        }
        GatewayStandIn gateway = new GatewayStandIn(Integer.parseInt(args[0]), args[1], pins);
        System.out.println("Gateway stand-in answering at " + gateway.url(""));
    }

    public String url(String endpoint) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/apiv3/" + endpoint;
    }

    /** The receipts taken so far, each the form it came with. */
    public List<Map<String, String>> receipts() {
        return this.receipts;
    }

    public void stop() {
        this.server.stop(0);
    }

    /** A right PIN authorizes a new transaction (1); a wrong PIN or an unknown pin id is a 0. */
    private Map<String, String> authorize(Map<String, String> form) {
        Map<String, String> refused = refuse(form, "response_code", "amex_pin_id", "merchant_id", "amount", "currency", "cc_first_name", "cc_last_name", "amex_pin");
        if (refused != null) {
            return refused;
        }
        String pin = this.pins.get(form.get("amex_pin_id"));
        if (pin == null) {
            return reply("response_code", "0", "unknown_pin_id");
        }
        if (!pin.equals(form.get("amex_pin"))) {
            return reply("response_code", "0", "invalid_pin");
        }
        String id = String.valueOf(this.lastTransactionId.incrementAndGet());
        this.transactions.put(id, form);
        Map<String, String> answer = reply("response_code", "1", "Transaction approved");
        answer.put("transaction_id", id);
        return answer;
    }

    /** Completes a transaction that this gateway authorized (100). */
    private Map<String, String> complete(Map<String, String> form) {
        Map<String, String> refused = refuse(form, "error_code", "transaction_id", "rating", "type", "signature");
        if (refused != null) {
            return refused;
        }
        if (!this.transactions.containsKey(form.get("transaction_id"))) {
            return reply("error_code", "3", "Transaction not found");
        }
        return reply("error_code", "100", "Transaction completed");
    }

    /** Takes a receipt to send to the customer's email, phone or both. */
    private Map<String, String> takeReceipt(Map<String, String> form) {
        Map<String, String> refused = refuse(form, "response_code", "merchant_email", "customer_email", "customer_phone", "transaction_id", "amount", "currency", "lang");
        if (refused != null) {
            return refused;
        }
        if (form.get("customer_email").isEmpty() && form.get("customer_phone").isEmpty()) {
            return reply("response_code", "4", "missing_field customer_email or customer_phone");
        }
        this.receipts.add(form);
        return reply("response_code", "1", "Receipt sent");
    }

    /** A missing field (4) or a wrong secret key (2) is refused; null lets the request through. */
    private Map<String, String> refuse(Map<String, String> form, String codeName, String... fields) {
        if (!form.containsKey("secret_key")) {
            return reply(codeName, "4", "missing_field secret_key");
        }
        for (String field : fields) {
            if (!form.containsKey(field)) {
                return reply(codeName, "4", "missing_field " + field);
            }
        }
        return this.secretKey.equals(form.get("secret_key")) ? null : reply(codeName, "2", "invalid_secret_key");
    }

    private static Map<String, String> reply(String codeName, String code, String result) {
        Map<String, String> answer = new LinkedHashMap<>();
        answer.put(codeName, code);
        answer.put("result", result);
        return answer;
    }

    private static void answer(HttpExchange exchange, Function<Map<String, String>, Map<String, String>> endpoint) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<String, String> entry : endpoint.apply(form).entrySet()) {
            json.append(json.length() > 1 ? "," : "").append(quote(entry.getKey())).append(':').append(quote(entry.getValue()));
        }
        byte[] bytes = json.append('}').toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String text) {
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
