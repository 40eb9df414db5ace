/*
 * Checks AddPaymentMethod.postToZooz against a local HTTP server that answers as the payment
 * gateway does. The server is started on a free port before each test and stopped after it, and
 * its base URL reaches every request through ControllerConfiguration. The handler accepts only the
 * payment token PT-1 and builds its reply from the posted card, so a passing test shows that the
 * request carried the program id, the card and the type. It also shows that a non-zero status
 * comes back as a ZoozException.
 */
package com.elnerio.api.internal.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.elnerio.api.external.control.ControllerConfiguration;
import com.elnerio.api.external.requests.AddPaymentMethod;
import com.elnerio.api.internal.exceptions.ZoozException;
import com.elnerio.common.client.ecomm.beans.client.beans.ClientPaymentMethodDetails;
import com.elnerio.common.client.ecomm.beans.responses.AddPaymentMethodResponse;
import com.elnerio.common.client.ecomm.beans.server.response.ZoozServerResponse;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ControllerTest {

    private HttpServer server;
    /**
     * Base URL of the running server, ending in a slash; it is set only after the server has
     * started and its real port is known.
     */
    private String zoozServer;

    /** Stand-in gateway: knows the payment "PT-1" and answers a card token built from the posted card. */
    @Before
    public void startGateway() throws IOException {
        // Port 0 lets the system pick a free port, so repeated runs never collide; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/mobile/ZooZClientPaymentAPI", exchange -> {
            JsonNode request = new ObjectMapper().readTree(exchange.getRequestBody());
            String token = exchange.getRequestHeaders().getFirst("ZooZ-Token");
            // A missing header gives null, which fails the equals check, so the request is refused
            // unless the header and the body both carry PT-1.
            if (!"PT-1".equals(token) || !token.equals(request.path("paymentToken").asText())) {
                answer(exchange, 401, "{\"responseStatus\":-1,\"responseObject\":{\"responseErrorCode\":401,\"errorDescription\":\"Unknown payment token\"}}");
                return;
            }
            JsonNode card = request.path("paymentMethod").path("paymentMethodDetails");
            String number = card.path("cardNumber").asText();
            String last4 = number.substring(number.length() - 4);
            // With programId prog7, a card ending in 4580 and the posted expiration date with its
            // slash removed, the token reads PM-prog7-4580-1229, which is what the first test
            // expects.
            answer(exchange, 200, "{\"responseStatus\":0,\"responseObject\":{\"paymentMethodToken\":\"PM-"
                    + exchange.getRequestHeaders().getFirst("programId") + "-" + last4 + "-" + card.path("expirationDate").asText().replace("/", "")
                    + "\",\"paymentMethodType\":\"" + request.path("paymentMethod").path("paymentMethodType").asText()
                    + "\",\"lastFourDigits\":\"" + last4 + "\"}}");
        });
        server.start();
        zoozServer = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopGateway() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        // The length is the byte count, not the character count, so the declared length stays
        // right for any UTF-8 text.
        exchange.sendResponseHeaders(status, body.length);
        // Closing the body stream is what completes the exchange.
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private AddPaymentMethod addCard(String paymentToken) {
        ClientPaymentMethodDetails card = new ClientPaymentMethodDetails("4580458045804580", "12", "29", "Dana Buyer", "123");
        card.setUserIdNumber("10001");
        ControllerConfiguration configuration = new ControllerConfiguration(zoozServer, "prog7", paymentToken, RuntimeEnvironment.getApplication());
        // The same token goes to both the configuration and the request, so any token other than
        // PT-1 makes the server answer 401.
        return new AddPaymentMethod(paymentToken, "dana@example.com", null, card, true, configuration);
    }

    @Test
    public void addPaymentMethodReadsTheTokenTheServerAnswers() throws ZoozException {
        ZoozServerResponse<AddPaymentMethodResponse> response = addCard("PT-1").postToZooz();

        assertEquals(0, response.getResponseStatus());
        assertEquals("PM-prog7-4580-1229", response.getResponseObject().getPaymentMethodToken());
        assertEquals("CreditCard", response.getResponseObject().getPaymentMethodType());
        assertEquals("4580", response.getResponseObject().getLastFourDigits());
    }

    @Test
    public void errorStatusThrowsZoozExceptionWithTheServersDescription() {
        try {
            // The server does not know PT-expired and answers status -1 with an error description,
            // which postToZooz must turn into a ZoozException.
            addCard("PT-expired").postToZooz();
            fail("no ZoozException");
        } catch (ZoozException e) {
            assertEquals("Unknown payment token", e.getErrorDescription());
        }
    }
}
