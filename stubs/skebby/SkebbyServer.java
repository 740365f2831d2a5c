// Stand-in del server REST di Skebby, che qui non si raggiunge: non e' il codice di Skebby.
// Serve sotto /API/v1.0/REST/ i comandi che chiama SmsSkebbyApi: login/ e token/ con credenziali Basic,
// sms con user_key e Session_key o Access_token, scalando un credito per destinatario.
// Uso: SkebbyServer porta utente password crediti
package skebby;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkebbyServer {

	public static final String BASE_PATH = "/API/v1.0/REST/";

	private final HttpServer server;
	private final String credenziali;
	private final String userKey = UUID.randomUUID().toString();
	private final Set<String> sessionKeys = ConcurrentHashMap.newKeySet();
	private final Set<String> accessTokens = ConcurrentHashMap.newKeySet();
	private final List<String> inviati = new ArrayList<>();
	private long crediti;
	private long orderId;

	public SkebbyServer(int port, String user, String pwd, long crediti) throws IOException {
		this.credenziali = "Basic " + Base64.getEncoder().encodeToString((user + ":" + pwd).getBytes(StandardCharsets.UTF_8));
		this.crediti = crediti;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext(BASE_PATH + "login/", ex -> chiavi(ex, sessionKeys));
		server.createContext(BASE_PATH + "token/", ex -> chiavi(ex, accessTokens));
		server.createContext(BASE_PATH + "sms", this::sms);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		SkebbyServer s = new SkebbyServer(Integer.parseInt(args[0]), args[1], args[2], Long.parseLong(args[3]));
		System.out.println("Stand-in Skebby su http://localhost:" + s.getPort() + BASE_PATH);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public synchronized List<String> getInviati() {
		return new ArrayList<>(inviati);
	}

	public void stop() {
		server.stop(0);
	}

	private void chiavi(HttpExchange ex, Set<String> emesse) throws IOException {
		if (!"GET".equals(ex.getRequestMethod())) {
			rispondi(ex, 405, "");
		} else if (!credenziali.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			rispondi(ex, 401, "");
		} else {
			String chiave = UUID.randomUUID().toString();
			emesse.add(chiave);
			rispondi(ex, 200, userKey + ";" + chiave);
		}
	}

	private synchronized void sms(HttpExchange ex) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		if (!"POST".equals(ex.getRequestMethod())) {
			rispondi(ex, 405, "");
			return;
		}
		if (!userKey.equals(ex.getRequestHeaders().getFirst("user_key"))
				|| !(sessionKeys.contains(String.valueOf(ex.getRequestHeaders().getFirst("Session_key")))
						|| accessTokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("Access_token"))))) {
			rispondi(ex, 401, "");
			return;
		}
		JSONObject sms = new JSONObject(body);
		JSONArray destinatari = sms.optJSONArray("recipient");
		String testo = sms.optString("message");
		if (testo.isEmpty() || !List.of("GP", "TI", "SI").contains(sms.optString("message_type"))
				|| destinatari == null || destinatari.isEmpty()) {
			rispondi(ex, 400, "{\"result\":\"KO\",\"error\":\"richiesta non valida\"}");
			return;
		}
		if (destinatari.length() > crediti) {
			rispondi(ex, 400, "{\"result\":\"KO\",\"error\":\"credito insufficiente\"}");
			return;
		}
		crediti -= destinatari.length();
		for (Object destinatario : destinatari) {
			String inviato = sms.optString("sender") + " -> " + destinatario + ": " + testo;
			System.out.println("SMS " + inviato);
			inviati.add(inviato);
		}
		JSONObject res = new JSONObject().put("result", "OK").put("order_id", String.valueOf(++orderId))
				.put("total_sent", destinatari.length());
		if (sms.optBoolean("returnRemaining")) {
			res.put("remaining_credits", crediti);
		}
		rispondi(ex, 200, res.toString());
	}

	private void rispondi(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}

}
