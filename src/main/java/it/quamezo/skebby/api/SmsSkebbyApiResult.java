/*
 * Carries the outcome of an SMS API call: an ok flag that starts true, a message, and an untyped
 * result that the sending code fills with the raw reply string.
 */
package it.quamezo.skebby.api;

import org.json.JSONObject;

public class SmsSkebbyApiResult {
	private String msg;

	public SmsSkebbyApiResult(String msg, boolean status, Object result) {
		this.msg = msg;
		this.ok = status;
		this.result = result;
	}
	
	private boolean ok = true;
	private Object result;
	
	public SmsSkebbyApiResult() {
	}

	public String getMsg() {
		return msg==null? "" : msg.trim();
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public boolean isOk() {
		return ok;
	}
	public void setOk(boolean status) {
		this.ok = status;
	}
	public Object getResult() {
		return this.result;
	}

	/**
	 * Casts the result to String before parsing, so it needs a string body; a result already held
	 * as a JSONObject goes through getJsonObjectResult instead.
	 */
	public JSONObject getJsonObjectFromStringResult() {
		return new JSONObject((String)this.getResult());
	}

	public JSONObject getJsonObjectResult() {
		return ((JSONObject)this.getResult());
	}

	public void setResult(Object result) {
		this.result = result;
	}

}
