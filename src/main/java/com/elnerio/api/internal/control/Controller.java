/*
 * Turns each request object into one HTTP exchange and a typed answer. execute serializes the
 * request, POSTs it with headers taken from the configuration and the device, then throws
 * ZoozException for an error status or reads the body with the request's own TypeReference. The
 * configuration and mapper are fixed at construction and shared by every call.
 */
package com.elnerio.api.internal.control;

import android.content.Context;

import com.elnerio.api.external.control.ControllerConfiguration;
import com.elnerio.api.internal.exceptions.ZoozException;
import com.elnerio.common.client.ecomm.beans.requests.AbstractZoozRequest;
import com.elnerio.common.client.ecomm.beans.responses.ZoozResponseObject;
import com.elnerio.common.client.ecomm.beans.server.response.ZoozServerResponse;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends the SDK's requests to the ZooZ server named in the configuration: the request as JSON,
 * POSTed to <zoozServer>mobile/ZooZClientPaymentAPI with the program, token and device headers,
 * and the answer read through the request's own response type.
 */
public class Controller {

	/**
	 * Appended straight to getZoozServer(), so that value must end with a slash for the path to
	 * join.
	 */
	private static final String CLIENT_PAYMENT_API = "mobile/ZooZClientPaymentAPI";

	private final ControllerConfiguration configuration;
	/**
	 * Answers with extra properties are read without failing, and a bean with no properties is
	 * written as {} instead of throwing.
	 */
	private final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

	public Controller(ControllerConfiguration configuration) {
		this.configuration = configuration;
	}

	/**
	 * An HTTP error status, or a failed exchange, throws ZoozException with the server's
	 * errorDescription when the body carries one. A readable answer is returned as it is, whatever
	 * its responseStatus.
	 */
	public <T extends ZoozResponseObject> ZoozServerResponse<T> execute(AbstractZoozRequest<T> request) throws ZoozException {
		// Declared outside the try so finally can disconnect it; it stays null if serializing
		// fails, because the body is built before any connection opens.
		HttpURLConnection connection = null;
		try {
			Context context = configuration.getContext();
			byte[] body = mapper.writeValueAsBytes(request);

			connection = (HttpURLConnection) new URL(configuration.getZoozServer() + CLIENT_PAYMENT_API).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("ZooZResponseType", "JSon");
			connection.setRequestProperty("programId", configuration.getProgramId());
			connection.setRequestProperty("ZooZ-Token", configuration.getPaymentToken());
			connection.setRequestProperty("User-Agent", ControllerUtil.buildUserAgent(context));
			connection.setRequestProperty("ZooZ-UDID", ControllerUtil.getUDID(context));
			connection.setRequestProperty("deviceSignature",
					ControllerUtil.getDeviceSignaturesAsCsv(ControllerUtil.getDeviceSignature(context)));
			// The body is written and its stream closed before getResponseCode, which reads the
			// reply.
			OutputStream out = connection.getOutputStream();
			out.write(body);
			out.close();

			int status = connection.getResponseCode();
			// Status 500 with message Internal Server Error gives the description HTTP 500
			// Internal Server Error; only a non-null errorDescription in a JSON error body
			// replaces it.
			if (status >= 400) {
				String description = "HTTP " + status + " " + connection.getResponseMessage();
				InputStream error = connection.getErrorStream();
				if (error != null) {
					try {
						// Jackson's parse errors are IOExceptions, so a body that is not JSON
						// lands in the catch below and keeps the status line.
						ZoozServerResponse<ZoozResponseObject> answer = mapper.readValue(readAll(error),
								new TypeReference<ZoozServerResponse<ZoozResponseObject>>() {
								});
						if (answer.getResponseObject() != null && answer.getResponseObject().getErrorDescription() != null)
							description = answer.getResponseObject().getErrorDescription();
					} catch (IOException notJson) {
						// the status line stays the description
					}
				}
				// ZoozException is not an IOException, so the outer catch lets it through
				// unchanged, with no cause.
				throw new ZoozException(description, null);
			}
			// The TypeReference keeps the full generic type, so responseObject is read as the
			// command's own response class.
			return mapper.readValue(readAll(connection.getInputStream()), request.getResponseTypeReference());
		} catch (IOException e) {
			// Covers connection, write and read failures and JSON errors on either side; the
			// exception's message becomes the description.
			throw new ZoozException(e.getMessage(), e);
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * Reads to the end in 4096-byte chunks, then closes the stream; an empty stream gives an empty
	 * array.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int n;
		while ((n = in.read(chunk)) != -1)
			buffer.write(chunk, 0, n);
		in.close();
		return buffer.toByteArray();
	}
}
