/*
 * Sends SMS messages through a REST API and tracks the remaining credit. The credentials, endpoint
 * and default sender all come from application parameters, which initApplicationParms seeds.
 * _sendMessage picks session-key or access-token authentication, logs in only when the cached key
 * for that mode is empty, and posts the message as JSON. It then writes the remaining_credits
 * figure from the reply back into a parameter, which controllaEInviaAllarme reads to decide
 * whether to mail an alert. The user key, session key and access token are instance state shared
 * by the login and send calls, so one instance reuses a login across sends.
 */
package it.quamezo.skebby.api;

import com.google.gson.Gson;

import it.quamezo.common.Parm;
import it.quamezo.common.StatusMsg;
import it.quamezo.db.ApplParm;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;
import it.quamezo.db.ResParm;
import it.quamezo.mail.MailMessage;
import it.quamezo.mail.MailProperties;

import java.util.Base64;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class SmsSkebbyApi {

	public static final String API_SMS_SKEBBY_DEFAULT_SERVER = "https://api.skebby.it/API/v1.0/REST/";
	
	private static final String P_SMS_SKEBBY_USER = "SMS_SKEBBY_USER";
	private static final String P_SMS_SKEBBY_PWD = "SMS_SKEBBY_PWD";
	private static final String P_SMS_SKEBBY_API_SERVER = "SMS_SKEBBY_API_SERVER";
	private static final String P_SMS_SKEBBY_DEFAULT_SENDER = "SMS_SKEBBY_DEFAULT_SENDER";
	private static final String P_SMS_SKEBBY_MIN_CREDITI_ALLARME = "SMS_SKEBBY_MIN_CREDITI_ALLARME";
	private static final String P_SMS_SKEBBY_MAILTO_ALLARME = "SMS_SKEBBY_MAILTO_ALLARME";
	private static final String P_SMS_SKEBBY_CREDITO_RESIDUO = "SMS_SKEBBY_CREDITO_RESIDUO";
	
	private static final String URI_CMD_LOGIN = "login/";
	private static final String URI_CMD_TOKEN = "token/";
	private static final String URI_CMD_SEND_SMS = "sms";
	
	private static final String HEADER_ACCESS_TOKEN = "Access_token";
	private static final String HEADER_SESSION_KEY = "Session_key";
	private static final String HEADER_USER_KEY = "user_key";

	public static final String SMS_TYPE_CLASSIC_PLUS = "GP";
	public static final String SMS_TYPE_CLASSIC = "TI";
	public static final String SMS_TYPE_BASIC = "SI";

	/**
	 * Gates console output only in the two login methods; the send methods declare their own local
	 * flag.
	 */
	private static boolean debug = false;

	/**
	 * Filled by the login calls from the semicolon-separated reply; the getters trim them and read
	 * null as empty, and an empty value is what triggers a new login.
	 */
	private String userKey;
	private String sessionKey;
	private String accessToken;

	/**
	 * true selects session-key login and the Session_key header, false selects the access token;
	 * the two-argument constructor is the only public way to change it.
	 */
	private boolean useSessionKey = true;
	

	private ApplParmFull apFull = null;

	public SmsSkebbyApi(ApplParmFull apFull) {
		this.apFull = apFull;
	}
	
	public SmsSkebbyApi(ApplParmFull apFull, boolean useSessionKey) {
		this.apFull = apFull;
		this.useSessionKey=useSessionKey;
	}
	
	/**
	 * Every parameter getter dereferences apFull, so an instance built here needs setApFull before
	 * any login or send.
	 */
	public SmsSkebbyApi() {
	}

	/**
	 * Writes the seven parameters, all flagged admin, under one parameter type; a null ap does
	 * nothing. Text parameters keep a non-empty stored text and get the default otherwise, so an
	 * empty text is refilled on every run.
	 */
	public static void initApplicationParms(ApplParmFull ap) {
		if (ap != null) {
			DBAdapter.logDebug(true, "FACE initParms: start");
			String l_tipoParm = "SMS-API-SKEBBY";
			// One bean is reused for every parameter, and each block starts with findByCodice so
			// the setters that follow apply to what that lookup left in the bean.
			Parm bean = new Parm(ap);

			// The INIT status message stays up for the whole run and is deleted only after the
			// last save; an exception before that leaves it in place.
			StatusMsg.updateMsgByTag(ap, "INIT", l_tipoParm);
			

			bean.findByCodice(P_SMS_SKEBBY_USER);
			bean.setFlgAdmin(1L);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice(P_SMS_SKEBBY_USER);
			bean.setDescrizione(P_SMS_SKEBBY_USER);
			if (bean.getTesto().isEmpty()) {
				bean.setTesto( "skebbyuser" ); // valore di default
			}
			
			bean.setNota("API USER SKEBBY. DI SOLITO LA MAIL");
			bean.save();
			
			bean.findByCodice(P_SMS_SKEBBY_PWD);
			bean.setFlgAdmin(1L);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice(P_SMS_SKEBBY_PWD);
			bean.setDescrizione(P_SMS_SKEBBY_PWD);
			if (bean.getTesto().isEmpty()) {
				bean.setTesto( "CHANGE_ME" ); // valore di default
			}
			bean.setNota("API PWD ACCESSO SKEBBY");
			bean.save();
			
			bean.findByCodice(P_SMS_SKEBBY_API_SERVER);
			bean.setFlgAdmin(1L);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice(P_SMS_SKEBBY_API_SERVER);
			bean.setDescrizione(P_SMS_SKEBBY_API_SERVER);
			bean.setFlgTipo(0L); //testo
			if (bean.getTesto().isEmpty()) {
				bean.setTesto( API_SMS_SKEBBY_DEFAULT_SERVER ); // valore di default
			}
			bean.setNota("SERVER REST SKEBBY. DI SOLITO https://api.skebby.it/API/v1.0/REST/");
			bean.save();

			bean.findByCodice(P_SMS_SKEBBY_DEFAULT_SENDER);
			bean.setFlgAdmin(1L);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice(P_SMS_SKEBBY_DEFAULT_SENDER);
			bean.setDescrizione(P_SMS_SKEBBY_DEFAULT_SENDER);
			bean.setFlgTipo(0L); //testo
			if (bean.getTesto().isEmpty()) {
				bean.setTesto( "INVIATO DA XXX..." ); // valore di default
			}
			bean.setNota("SENDER SMS. PUO' ESSERE UN NUMERO O DEL TESTO?");
			bean.save();
			
			bean.findByCodice(P_SMS_SKEBBY_MAILTO_ALLARME);
			bean.setFlgAdmin(1L);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice(P_SMS_SKEBBY_MAILTO_ALLARME);
			bean.setDescrizione(P_SMS_SKEBBY_MAILTO_ALLARME);
			bean.setFlgTipo(0L); //testo
			if (bean.getTesto().isEmpty()) {
				bean.setTesto( "alerts@mail.example" ); // valore di default
			}
			bean.setNota("INDIRIZZO EMAIL A CUI INVIARE IL MESSAGGIO DI ALLARME. SE VUOTO --> DISATTIVATO");
			bean.save();

			// Numeric parameters test the found flag instead of emptiness, so a stored value, even
			// 0, survives and the default applies only to a new row.
			boolean l_trovato = bean.findByCodice(P_SMS_SKEBBY_MIN_CREDITI_ALLARME);
			bean.setFlgAdmin(1L);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice(P_SMS_SKEBBY_MIN_CREDITI_ALLARME);
			bean.setDescrizione(P_SMS_SKEBBY_MIN_CREDITI_ALLARME);
			// 1 marks a numeric parameter, where the text ones set 0.
			bean.setFlgTipo(1L);
			if (!l_trovato) {
				bean.setNumero(1000.0); // valore di default
			}
			bean.setNota("CREDITI MINIMO SOTTO IL QUALE INVIO ALLARME VIA MAIL A MAILTO_ALLARME." + "<BR>"
					+ "<=0--> DISATTIVATO");
			bean.save();
			
			l_trovato = bean.findByCodice(P_SMS_SKEBBY_CREDITO_RESIDUO);
			bean.setFlgAdmin(1L);
			bean.setTipoParm(l_tipoParm);
			bean.setCodice(P_SMS_SKEBBY_CREDITO_RESIDUO);
			bean.setDescrizione(P_SMS_SKEBBY_CREDITO_RESIDUO);
			bean.setFlgTipo(1L);
			if (!l_trovato) {
				bean.setNumero(0.0); // valore di default
			}
			bean.setNota("NUMERO CREDITI RESIDUI, AGGIORNATO AD OGNI INVIO");
			bean.save();
			DBAdapter.logDebug(true, "FACE initParms: stop");
			StatusMsg.deleteMsgByTag(ap, "INIT");
		}
	}

	/**
	 * Manual test: builds parameters for a local database and sends one message in access-token
	 * mode, then prints the message and the raw reply.
	 */
	public static void main(String[] args) {

		String hostname = "localhost:3308";
		String db = "face";
		ApplParmFull ap = new ApplParmFull(
				new ApplParm(17, "//"+hostname+"/"+db, db, "root", "root", 1, 10, 300));

		SmsSkebbyApi bean = new SmsSkebbyApi(ap, false );
		SmsSkebbyMessage sms = new SmsSkebbyMessage("+390000000000", "prova 123 prova");

		SmsSkebbyApiResult resF = bean._sendMessage(sms);
		
		System.out.println(resF.getMsg()+"\n"+resF.getResult());
		
	}

	/**
	 * Builds an HTTP Basic Authorization value by joining user and password with a colon and
	 * Base64-encoding the platform-charset bytes; user u and password p give "Basic dTpw".
	 */
	protected String getBase64BasicCredential() {

		String encoding;

		encoding = getApiUser()+ ":" + getApiPwd();
		encoding = "Basic " + Base64.getEncoder().encodeToString(encoding.getBytes());

		return encoding;
	}

	public ApplParmFull getApFull() {
		return apFull;
	}

	public void setApFull(ApplParmFull apFull) {
		this.apFull = apFull;
	}

	/**
	 * Command paths are appended directly to this value, so a configured server must end with a
	 * slash, as the default does.
	 */
	private String getApiEndpoint() {
		return apFull.getParm(P_SMS_SKEBBY_API_SERVER).getTesto().isEmpty()
				? API_SMS_SKEBBY_DEFAULT_SERVER
				: apFull.getParm(P_SMS_SKEBBY_API_SERVER).getTesto();
	}

	private String getApiPwd() {
		return apFull.getParm(P_SMS_SKEBBY_PWD).getTesto().isEmpty() ? "CHANGE_ME"
				: apFull.getParm(P_SMS_SKEBBY_PWD).getTesto();
	}

	public SmsSkebbyApiResult _loginApache() {

		return this._getSessionToken();

	}

	
	/**
	 * GETs login/ with Basic credentials. Any status below 400 counts as success, and the body is
	 * split on ';' into user key and session key for the send call. A status of 400 or more only
	 * sets the failure message and leaves the cached keys untouched. Network errors, or a body
	 * with no ';', land in the catch and turn the result to not ok, though the user key may
	 * already have been stored.
	 */
	public SmsSkebbyApiResult _getSessionToken() {
		SmsSkebbyApiResult resER = new SmsSkebbyApiResult();

		OkHttpClient client = new OkHttpClient();

		Request request = new Request.Builder().url(getApiEndpoint() + URI_CMD_LOGIN)
				.header("Authorization", getBase64BasicCredential()).header("Accept", "application/json")
				.header("Content-Type", "application/json").header("Content-Language", "it-IT").get().build();

		try {
			if (debug) {
				System.out.println("SmsSkebbyApi --> _getSessionToken");
			}
			try (Response response = client.newCall(request).execute()) {

				String content;

				// The body is read once into content and both the result and the split use that
				// copy.
				content = response.body() != null ? response.body().string() : "";
				int statusCode = response.code();

				if (debug) {
					System.out.println("Status Code: " + statusCode);
					System.out.println("\ncontent = " + content);
				}

				if (statusCode >= 400) {
					resER.setOk(false);
					resER.setMsg("Errore! Dati login errati");
				} else {
					resER.setOk(true);
					resER.setMsg("Login eseguito correttamente");
					resER.setResult(content);

					// risposta nel formato user_key;session_key
					String[] parts = content.split(";");

					setUserKey(parts[0]);
					setSessionKey(parts[1]);
				}

			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			resER.setOk(false);
			resER.setMsg(e.getMessage());
		}

		return resER;
	}

	private String getApiUser() {
		return apFull.getParm(P_SMS_SKEBBY_USER).getTesto().isEmpty() ? "admin@customer.example"
				: apFull.getParm(P_SMS_SKEBBY_USER).getTesto();
	}

	
	
	/**
	 * Same flow as _getSessionToken, but against token/, filling the user key and the access token
	 * instead.
	 */
	public SmsSkebbyApiResult _getAccessToken() {
		SmsSkebbyApiResult resER = new SmsSkebbyApiResult();

		OkHttpClient client = new OkHttpClient();

		Request request = new Request.Builder().url(getApiEndpoint() + URI_CMD_TOKEN)
				.header("Authorization", getBase64BasicCredential()).header("Accept", "application/json")
				.header("Content-Type", "application/json").header("Content-Language", "it-IT").get().build();

		try {
			if (debug) {
				System.out.println("SmsSkebbyApi --> _getUserToken");
			}
			try (Response response = client.newCall(request).execute()) {

				String content;

				content = response.body() != null ? response.body().string() : "";
				int statusCode = response.code();

				if (debug) {
					System.out.println("Status Code: " + statusCode);
					System.out.println("\ncontent = " + content);
				}

				if (statusCode >= 400) {
					resER.setOk(false);
					resER.setMsg("Errore! Dati login errati. Impossibile avere il token");
				} else {
					resER.setOk(true);
					resER.setMsg("User Token ok");
					resER.setResult(content);

					// risposta nel formato user_key;access_token
					String[] parts = content.split(";");

					setUserKey(parts[0]);
					setAccessToken(parts[1]);
				}

			}
		} catch (Exception e) {
			System.out.println(e.getMessage());
			e.printStackTrace();
			resER.setOk(false);
			resER.setMsg(e.getMessage());
		}

		return resER;
	}

	/**
	 * After the mode-specific send, the reply is parsed as JSON only when the send succeeded with
	 * a body. remaining_credits is then saved into the credit parameter, and a reply without that
	 * field leaves the stored credit unchanged. This parsing sits outside any try, so a non-JSON
	 * body throws to the caller.
	 */
	public SmsSkebbyApiResult _sendMessage(SmsSkebbyMessage smsMessage) {
		SmsSkebbyApiResult res;
		
		if (this.isUseSessionKey())
			res = _sendMessageWithSessionKey(smsMessage);
		else
			res = _sendMessageWithAccessToken(smsMessage);
		
		if (res.isOk() && res.getResult() != null) {
			JSONObject joRes = res.getJsonObjectFromStringResult(); 
			
			if (joRes.has("remaining_credits")) {
				long remainingCredits = joRes.getLong("remaining_credits");
				Parm parm = new Parm(this.getApFull());
				parm.findByCodice(P_SMS_SKEBBY_CREDITO_RESIDUO);
				parm.setNumero(remainingCredits);
				parm.save();
			}
		}

	return res;
	}

	/**
	 * These key getters return the trimmed value, or empty for null, so the emptiness checks in
	 * the send methods treat a never-set key like a blank one.
	 */
	private String getUserKey() {
		return userKey == null ? "" : userKey.trim();
	}

	private void setUserKey(String userKey) {
		this.userKey = userKey;
	}

	private String getSessionKey() {
		return sessionKey == null ? "" : sessionKey.trim();
	}

	private void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	/**
	 * Used only when the serialized message carries no sender; an empty parameter falls back to a
	 * fixed number.
	 */
	private String getDefaultSender() {
		return apFull.getParm(P_SMS_SKEBBY_DEFAULT_SENDER).getTesto().isEmpty() ? "+390000000001"
				: apFull.getParm(P_SMS_SKEBBY_DEFAULT_SENDER).getTesto();
	}

	private String getAccessToken() {
		return accessToken == null ? "" : accessToken.trim();
	}

	private void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}
	


	
	private boolean isUseSessionKey() {
		return useSessionKey;
	}

	private void setUseSessionKey(boolean useSessionKey) {
		this.useSessionKey = useSessionKey;
	}

	// accesso con sessionkey
	private SmsSkebbyApiResult _sendMessageWithSessionKey(SmsSkebbyMessage smsMessage) {

		// A new result starts with ok true, so with a cached session key the login is skipped and
		// the send goes ahead; only a failed login stops it, and that login result is returned as
		// is.
		SmsSkebbyApiResult resER = new SmsSkebbyApiResult();
		boolean debug = true;
		
		if (this.getSessionKey().isEmpty()) {
			resER = this._getSessionToken();
		}
		
		if (resER.isOk()) {
			if (debug) {
				DBAdapter.printDebug("SmsSkebbyApi --> _sendMessage: userkey:" + this.getUserKey()  + " accesstoken: ***");

			}
			OkHttpClient client = new OkHttpClient();
			Gson gson = new Gson();
			// Gson omits null fields by default, so a message whose sender is null reaches the has
			// check without it and gets the default sender.
			JSONObject joSms = new JSONObject(gson.toJson(smsMessage));
			
			if (!joSms.has("sender"))
				joSms.put("sender",this.getDefaultSender());
			
			RequestBody body = RequestBody.create(joSms.toString(),	MediaType.parse("application/json"));

			Request request = new Request.Builder().url(getApiEndpoint() + URI_CMD_SEND_SMS)
					.addHeader(HEADER_USER_KEY, this.getUserKey())
					.addHeader(HEADER_SESSION_KEY, this.getSessionKey())
					.addHeader("Accept", "application/json")
					.addHeader("Content-Type", "application/json")
					.post(body)
					.build();

			try {
				if (debug) {
					DBAdapter.printDebug("SmsSkebbyApi --> _sendMessage:\n" + joSms.toString());
				}

				try (Response response = client.newCall(request).execute()) {
					String content;
					
					content =  response.body() != null ? response.body().string() : "";
					int statusCode = response.code();
					
					if (debug) {
						System.out.println("Status Code: " + statusCode);
						System.out.println("\ncontent = " + content);
					}
	
					// The reply body is appended to the error text here, whereas the access-token
					// path reports only the fixed text.
					if (statusCode >= 400) {
						resER.setOk(false);
						resER.setMsg("Errore! Impossibile inviare sms. " + content);
					} else {
						resER.setOk(true);
						resER.setMsg("SMS INVIATI CORRETTAMENTE");
						resER.setResult(content);
	
					}
	
				}
			} catch (Exception e) {
				System.out.println(e.getMessage());
				e.printStackTrace();
				resER.setOk(false);
				resER.setMsg(e.getMessage());
			}

		} // if ok
		return resER;
	}

	// accesso con access token
	private SmsSkebbyApiResult _sendMessageWithAccessToken(SmsSkebbyMessage smsMessage) {

		// Same flow as the session-key send, but it logs in through _getAccessToken and sends the
		// Access_token header with the user key.
		SmsSkebbyApiResult resER = new SmsSkebbyApiResult();
		boolean debug = true;
		
		if (this.getAccessToken().isEmpty()) {
			resER = this._getAccessToken();
		}
		
		if (resER.isOk()) {
			if (debug) {
				DBAdapter.printDebug("SmsSkebbyApi --> _sendMessage: userkey:" + this.getUserKey()  + " accesstoken: ***");

			}
			OkHttpClient client = new OkHttpClient();
			Gson gson = new Gson();
			JSONObject joSms = new JSONObject(gson.toJson(smsMessage));
			
			if (!joSms.has("sender"))
				joSms.put("sender",this.getDefaultSender());
			
			RequestBody body = RequestBody.create(joSms.toString(),	MediaType.parse("application/json"));

			Request request = new Request.Builder().url(getApiEndpoint() + URI_CMD_SEND_SMS)
					.addHeader(HEADER_USER_KEY, this.getUserKey())
					.addHeader(HEADER_ACCESS_TOKEN, this.getAccessToken())
					.addHeader("Accept", "application/json")
					.addHeader("Content-Type", "application/json")
					.post(body)
					.build();

			try {
				if (debug) {
					DBAdapter.printDebug("SmsSkebbyApi --> _sendMessage:\n" + joSms.toString());
				}
	
				try (Response response = client.newCall(request).execute()) {
	
					String content;
	
					content =  response.body() != null ? response.body().string() : "";
					int statusCode = response.code();
					
					if (debug) {
						System.out.println("Status Code: " + statusCode);
						System.out.println("\ncontent = " + content);
					}
	
					if (statusCode >= 400) {
						resER.setOk(false);
						resER.setMsg("Errore! Impossibile inviare sms. ");
					} else {
						resER.setOk(true);
						resER.setMsg("SMS INVIATI CORRETTAMENTE");
						resER.setResult(content);
	
					}
	
				}
			} catch (Exception e) {
				System.out.println(e.getMessage());
				e.printStackTrace();
				resER.setOk(false);
				resER.setMsg(e.getMessage());
			}

		} // if ok
		return resER;
	}

	/**
	 * Returns the ResParm created at the start, unchanged in every branch; the only effect is the
	 * mail. It is disabled when the alert address is empty or the threshold is 0 or less. It
	 * compares the credit saved by the last successful _sendMessage rather than querying the API:
	 * with a threshold of 1000, a stored 1000 or 950 sends a mail and 1001 does not.
	 */
	public ResParm controllaEInviaAllarme() {
		
		ResParm rp = new ResParm();
		
		if (this.getApFull().getParm(P_SMS_SKEBBY_MAILTO_ALLARME).getTesto().isEmpty() ||
				this.getApFull().getParm(P_SMS_SKEBBY_MIN_CREDITI_ALLARME).getNumeroLong()<=0) {
				return rp;
		}
		
		Parm parm = new Parm(this.getApFull());
		parm.findByCodice(P_SMS_SKEBBY_CREDITO_RESIDUO);
		
		if (parm.getNumeroLong() <= this.getApFull().getParm(P_SMS_SKEBBY_MIN_CREDITI_ALLARME).getNumeroLong()) {
			String mailMsg = "Attenzione!!! Credito residuo sotto la soglia di allarme di "+
							this.getApFull().getParm(P_SMS_SKEBBY_MIN_CREDITI_ALLARME).getNumeroLong()+ 
							" messaggi.\n\n"+
							"Credito Residuo: "+		parm.getNumeroLong()+ " messaggi.";
			// The date in the subject uses the application's date format applied to today.
			String subject="Skebby Sms Credit Alert - "+this.getApFull().getDataFormat().format(DBAdapter.getToday());
			
			MailProperties prop = new MailProperties();
			prop.setProperty("TO", this.getApFull().getParm(P_SMS_SKEBBY_MAILTO_ALLARME).getTesto());
			// The sender address comes from the general FROM parameter, not one of this class's
			// own.
			prop.setProperty("FROM", this.getApFull().getParm("FROM").getTesto());
			prop.setProperty("SUBJECT", subject);
	
			MailMessage mm = new MailMessage(this.getApFull());
			mm.setTextMessage(mailMsg);

			// The plain text goes through MailMessage first, and its output is what gets sent,
			// flagged as HTML.
			prop.setProperty("MSG", mm.getMessage());
			prop.setProperty("ISHTML", "true");
			
			mm.sendMailMessage(prop, false);
		}

		return rp;
	}

}
