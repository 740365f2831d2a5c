package it.quamezo.skebby.api;

import java.util.List;

// corpo JSON di POST sms: il sender, se manca, lo mette SmsSkebbyApi
public class SmsSkebbyMessage {

	private String message_type = SmsSkebbyApi.SMS_TYPE_CLASSIC_PLUS;
	private String message;
	private List<String> recipient;
	/**
	 * Field names are the JSON keys and keep their spelling. returnRemaining asks for
	 * remaining_credits in the reply.
	 */
	private boolean returnRemaining = true;

	public SmsSkebbyMessage(String recipient, String message) {
		// List.of throws NullPointerException on a null recipient.
		this.recipient = List.of(recipient);
		this.message = message;
	}

}
