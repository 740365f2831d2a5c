/*
 * Runs SmsSkebbyApi against MariaDB on localhost:3308, a local HTTP server started once for the
 * whole class, and GreenMail SMTP. Before each test the parm table is emptied, filled with the
 * defaults and pointed at that server and at GreenMail. Because the server is shared, its sent
 * list and credits carry over between tests, so the checks compare against the list size and not
 * against fixed counts.
 */
package it.quamezo.skebby.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import it.quamezo.common.Parm;
import it.quamezo.db.ApplParm;
import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;

import jakarta.mail.internet.MimeMessage;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import skebby.SkebbyServer;

// contro il database di db/start.sh, lo stand-in di Skebby e GreenMail
class SmsSkebbyApiTest {

	// lo stesso database di SmsSkebbyApi.main
	static final ApplParmFull AP = new ApplParmFull(new ApplParm(17, "//localhost:3308/face", "face", "root", "root", 1, 10, 300));
	/**
	 * Each recipient costs one credit, so after n messages in the class the expected remaining
	 * credit is CREDITI minus n.
	 */
	static final long CREDITI = 100;

	@RegisterExtension
	static GreenMailExtension greenMail = new GreenMailExtension(ServerSetupTest.SMTP);

	static SkebbyServer skebby;

	@BeforeAll
	static void avviaSkebby() throws Exception {
		// Port 0 lets the system pick a free port, which getPort reads back.
		skebby = new SkebbyServer(0, "utente@example.com", "segreta", CREDITI);
	}

	@AfterAll
	static void fermaSkebby() {
		skebby.stop();
	}

	@BeforeEach
	void parametri() {
		// Deleting first is needed because initApplicationParms keeps existing values, as the
		// first test shows, so a credit saved by an earlier test would otherwise survive.
		DBAdapter.execute(AP, "DELETE FROM parm");
		SmsSkebbyApi.initApplicationParms(AP);
		setTesto("SMS_SKEBBY_API_SERVER", "http://localhost:" + skebby.getPort() + SkebbyServer.BASE_PATH);
		setTesto("SMS_SKEBBY_USER", "utente@example.com");
		setTesto("SMS_SKEBBY_PWD", "segreta");
		setTesto("FROM", "sms@example.com");
		setTesto("SMTP_HOST", ServerSetupTest.SMTP.getBindAddress());
		setTesto("SMTP_PORT", String.valueOf(ServerSetupTest.SMTP.getPort()));
	}

	/**
	 * getParm returns the stored row or an empty one with only the code, so save inserts or
	 * replaces it with just testo changed.
	 */
	static void setTesto(String codice, String testo) {
		Parm parm = AP.getParm(codice);
		parm.setTesto(testo);
		parm.save();
	}

	static void setNumero(String codice, double numero) {
		Parm parm = AP.getParm(codice);
		parm.setNumero(numero);
		parm.save();
	}

	static long conta(String sql) throws SQLException {
		try (Connection conn = DBAdapter.getConnection(AP); ResultSet rs = conn.createStatement().executeQuery(sql)) {
			rs.next();
			return rs.getLong(1);
		}
	}

	static long creditoResiduo() {
		return AP.getParm("SMS_SKEBBY_CREDITO_RESIDUO").getNumeroLong();
	}

	@Test
	void initApplicationParmsScriveIDefaultETieneIValori() throws SQLException {
		DBAdapter.execute(AP, "DELETE FROM parm");
		SmsSkebbyApi.initApplicationParms(AP);
		// Expects seven default rows, each of type SMS-API-SKEBBY with descrizione equal to
		// codice.
		assertEquals(7, conta("SELECT COUNT(*) FROM parm WHERE tipo_parm = 'SMS-API-SKEBBY' AND descrizione = codice"));
		assertEquals("skebbyuser", AP.getParm("SMS_SKEBBY_USER").getTesto());
		assertEquals("CHANGE_ME", AP.getParm("SMS_SKEBBY_PWD").getTesto());
		assertEquals(1000, AP.getParm("SMS_SKEBBY_MIN_CREDITI_ALLARME").getNumeroLong());

		setTesto("SMS_SKEBBY_USER", "cambiato@example.com");
		setNumero("SMS_SKEBBY_MIN_CREDITI_ALLARME", 500);
		setNumero("SMS_SKEBBY_CREDITO_RESIDUO", 42);
		// A second call must leave values already set unchanged and record no INIT status message.
		SmsSkebbyApi.initApplicationParms(AP);
		assertEquals("cambiato@example.com", AP.getParm("SMS_SKEBBY_USER").getTesto());
		assertEquals(500, AP.getParm("SMS_SKEBBY_MIN_CREDITI_ALLARME").getNumeroLong());
		assertEquals(42, creditoResiduo());
		assertEquals(0, conta("SELECT COUNT(*) FROM status_msg WHERE tag = 'INIT'"));
	}

	@Test
	void loginApacheDaLaSessionKey() {
		SmsSkebbyApiResult res = new SmsSkebbyApi(AP)._loginApache();
		assertTrue(res.isOk(), res.getMsg());
		// The login/ reply is the user key and the session key joined by a semicolon, so the
		// result splits into exactly two parts.
		assertEquals(2, res.getResult().toString().split(";").length);
	}

	@Test
	void invioConSessionKeySalvaICreditiResidui() {
		SmsSkebbyApiResult res = new SmsSkebbyApi(AP)._sendMessage(new SmsSkebbyMessage("+390000000002", "ciao"));
		assertTrue(res.isOk(), res.getMsg());
		assertTrue(skebby.getInviati().contains("INVIATO DA XXX... -> +390000000002: ciao"));
		// With 100 starting credits and, say, three messages sent so far in the class, the saved
		// remaining credit must be 97.
		assertEquals(CREDITI - skebby.getInviati().size(), creditoResiduo());
	}

	@Test
	void mainInviaConAccessToken() {
		SmsSkebbyApi.main(new String[0]);
		assertTrue(skebby.getInviati().contains("INVIATO DA XXX... -> +390000000000: prova 123 prova"));
		assertEquals(CREDITI - skebby.getInviati().size(), creditoResiduo());
	}

	@Test
	void passwordErrataNonInvia() {
		// With a wrong password, login/ and token/ both answer 401.
		setTesto("SMS_SKEBBY_PWD", "sbagliata");
		int inviati = skebby.getInviati().size();
		SmsSkebbyApi api = new SmsSkebbyApi(AP);
		assertEquals("Errore! Dati login errati", api._getSessionToken().getMsg());
		assertFalse(api._sendMessage(new SmsSkebbyMessage("+390000000002", "non parte")).isOk());
		assertEquals(inviati, skebby.getInviati().size());
		// No send succeeds, so the credit stays at 0, the value it has after parametri.
		assertEquals(0, creditoResiduo());
	}

	@Test
	void creditoAllaSogliaMandaLAllarme() throws Exception {
		// 1000 equals the default threshold, so this checks the boundary: the alarm fires when the
		// credit is at the threshold, not only below it.
		setNumero("SMS_SKEBBY_CREDITO_RESIDUO", 1000);
		new SmsSkebbyApi(AP).controllaEInviaAllarme();

		MimeMessage[] mail = greenMail.getReceivedMessages();
		assertEquals(1, mail.length);
		// Neither address is set in this test: the recipient comes from the defaults and the
		// sender from FROM, set in parametri.
		assertEquals("alerts@mail.example", mail[0].getAllRecipients()[0].toString());
		assertEquals("sms@example.com", mail[0].getFrom()[0].toString());
		assertEquals("Skebby Sms Credit Alert - " + new SimpleDateFormat("dd/MM/yyyy").format(new Date()), mail[0].getSubject());
		String testo = GreenMailUtil.getBody(mail[0]);
		assertTrue(testo.contains("soglia di allarme di 1000 messaggi.<br>"), testo);
		assertTrue(testo.contains("Credito Residuo: 1000 messaggi."), testo);
	}

	@Test
	void nessunAllarmeSopraSogliaOSenzaDestinatario() {
		// 1001 is one above the threshold, so no mail is sent; after that, a credit of 0 with an
		// empty recipient must also send nothing.
		setNumero("SMS_SKEBBY_CREDITO_RESIDUO", 1001);
		new SmsSkebbyApi(AP).controllaEInviaAllarme();
		setNumero("SMS_SKEBBY_CREDITO_RESIDUO", 0);
		setTesto("SMS_SKEBBY_MAILTO_ALLARME", "");
		new SmsSkebbyApi(AP).controllaEInviaAllarme();
		assertEquals(0, greenMail.getReceivedMessages().length);
	}

}
