/*
 * Sends one mail: sendMailMessage reads the SMTP host and port parameters on every call and takes
 * the sender, recipients, subject, body and ISHTML switch from the given Properties. Failures are
 * printed and not thrown, so the caller cannot tell whether the mail was sent.
 */
package it.quamezo.mail;

import it.quamezo.db.ApplParmFull;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

// invio mail tramite il server SMTP dei parametri SMTP_HOST e SMTP_PORT
public class MailMessage {

	private ApplParmFull apFull;
	private String textMessage;

	public MailMessage(ApplParmFull apFull) {
		this.apFull = apFull;
	}

	public void setTextMessage(String textMessage) {
		this.textMessage = textMessage;
	}

	// il testo in html, con gli a capo
	public String getMessage() {
		// Each \n becomes <br>\n, so "a\nb" gives "a<br>\nb"; a null text gives an empty string.
		return textMessage == null ? "" : textMessage.replace("\n", "<br>\n");
	}

	public void sendMailMessage(Properties prop, boolean debug) {
		Properties smtp = new Properties();
		// A missing parameter yields an empty host or port, since getTesto never returns null.
		smtp.put("mail.smtp.host", apFull.getParm("SMTP_HOST").getTesto());
		smtp.put("mail.smtp.port", apFull.getParm("SMTP_PORT").getTesto());
		Session session = Session.getInstance(smtp);
		session.setDebug(debug);
		try {
			MimeMessage msg = new MimeMessage(session);
			msg.setFrom(new InternetAddress(prop.getProperty("FROM")));
			// TO may list several comma-separated addresses, which InternetAddress.parse splits.
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(prop.getProperty("TO")));
			msg.setSubject(prop.getProperty("SUBJECT"), "UTF-8");
			// Only the exact string true selects HTML; any other or missing ISHTML value sends
			// plain text.
			msg.setContent(prop.getProperty("MSG"),
					"true".equals(prop.getProperty("ISHTML")) ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8");
			Transport.send(msg);
		} catch (MessagingException e) {
			System.out.println("Errore invio mail: " + e.getMessage());
			e.printStackTrace();
		}
	}

}
