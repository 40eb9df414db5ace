/*
 * Stand-in for the payment gateway (the ZooZ-style service behind com.elnerio and ActionPopUp's partner
 * and payment URLs), which cannot be had. A billing service: it lists a merchant's programs, opens payments,
 * keeps the cards added to them, and answers every sale or PayPal authorisation "declined" unless a test's
 * own call approve(true) sets it to approve. StandInServer serves it on its port:
 * GET /partners/merchants/<merchantId>, POST /mobile/ZooZPaymentAPI (openPayment, sale, authorizePayment,
 * commitPayment), POST /mobile/ZooZClientPaymentAPI (addPaymentMethod) and GET /checkip (the caller's address).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PaymentGateway {
    private final JSONObject data;
    private final Map<String, JSONObject> payments = new HashMap<>();
    private boolean approve;
    private int next = 1;

    PaymentGateway(JSONObject data) { this.data = data; }

    /** Only a test sets the gateway to approve; it declines otherwise. */
    public synchronized void approve(boolean yes) { approve = yes; }

    synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath(), body;
        int code = 200;
        try {
            if (path.equals("/checkip")) body = ex.getRemoteAddress().getAddress().getHostAddress();
            else if (path.startsWith("/partners/merchants/")) body = programs(path.substring(20)).toString();
            else body = command(new JSONObject(new String(StandInServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8)),
                    ex.getRequestHeaders().getFirst("programId")).toString();
        } catch (JSONException e) {
            code = 400;
            body = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
        ex.close();
    }

    /** The programs of the businesses that have this merchant id, with the cards and PayPal accepted. */
    private JSONObject programs(String merchantId) throws JSONException {
        JSONArray programs = new JSONArray(), businesses = data.getJSONArray("businesses");
        for (int i = 0; i < businesses.length(); i++)
            if (businesses.getJSONObject(i).optString("merchantId").equals(merchantId))
                programs.put(new JSONObject().put("programId", businesses.getJSONObject(i).optString("programId")).put("processors",
                        new JSONArray().put(new JSONObject().put("acceptablePaymentMethods", new JSONArray("[\"Visa\",\"MasterCard\",\"Pay Pal\"]")))));
        if (programs.length() == 0) throw new JSONException("unknown merchant");
        return new JSONObject().put("programs", programs);
    }

    private boolean knownProgram(String programId) throws JSONException {
        JSONArray businesses = data.getJSONArray("businesses");
        for (int i = 0; i < businesses.length(); i++)
            if (businesses.getJSONObject(i).optString("programId").equals(programId)) return true;
        return false;
    }

    private JSONObject command(JSONObject req, String programId) throws JSONException {
        String command = req.optString("command");
        if (command.equals("openPayment")) {
            JSONObject details = req.getJSONObject("paymentDetails");
            if (!knownProgram(programId) || !details.optString("currencyCode").matches("[A-Z]{3}")
                    || !(details.optDouble("amount", 0) > 0) || details.getJSONObject("invoice").getJSONArray("items").length() == 0)
                return refuse("Invalid payment details");
            String token = "pt" + next++;
            payments.put(token, details.put("status", "open").put("cards", new JSONObject()));
            return ok(new JSONObject().put("paymentToken", token));
        }
        JSONObject payment = payments.get(req.optString("paymentToken"));
        if (payment == null) return refuse("Unknown payment");
        JSONObject method = req.optJSONObject("paymentMethod");
        switch (command) {
            case "addPaymentMethod": {
                JSONObject card = method.getJSONObject("paymentMethodDetails");
                String number = card.optString("cardNumber");
                if (!luhn(number) || !card.optString("expirationDate").matches("(0[1-9]|1[0-2])/\\d{2}") || !card.optString("cvvNumber").matches("\\d{3,4}"))
                    return refuse("Invalid card details");
                String token = "pm" + next++;
                payment.getJSONObject("cards").put(token, card);
                return ok(new JSONObject().put("paymentMethodToken", token).put("paymentMethodType", "CreditCard")
                        .put("lastFourDigits", number.substring(number.length() - 4)));
            }
            case "sale":
            case "authorizePayment": {
                boolean card = command.equals("sale");
                if (!payment.optString("status").equals("open") || card && !payment.getJSONObject("cards").has(method.optString("paymentMethodToken")))
                    return refuse("Invalid payment method");
                if (!approve) return refuse("The payment was declined.");
                payment.put("status", card ? "paid" : "authorized");
                if (!card) return ok(new JSONObject().put("redirectUrl", method.getJSONObject("paymentMethodDetails").optString("redirectUrl") + "&status=1"));
                return ok(new JSONObject().put("captureCode", "c" + next).put("authorizationCode", "a" + next).put("reconciliationId", "r" + next++));
            }
            case "commitPayment":
                if (!payment.optString("status").equals("authorized")) return refuse("The payment was not authorized.");
                payment.put("status", "paid");
                return ok(new JSONObject().put("reconciliationId", "r" + next++));
            default:
                return refuse("Unknown command");
        }
    }

    private static boolean luhn(String number) {
        if (!number.matches("\\d{12,19}")) return false;
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    private static JSONObject ok(JSONObject result) throws JSONException {
        return new JSONObject().put("responseStatus", 0).put("responseObject", result);
    }

    private static JSONObject refuse(String description) throws JSONException {
        return new JSONObject().put("responseStatus", -1).put("responseObject", new JSONObject().put("errorDescription", description));
    }
}
