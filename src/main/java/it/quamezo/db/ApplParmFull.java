/*
 * Wraps an ApplParm. getParm loads a Parm and returns it even when no row matches, with empty text
 * and number 0. getDataFormat builds a new dd/MM/yyyy format on each call.
 */
package it.quamezo.db;

import it.quamezo.common.Parm;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class ApplParmFull {

	private ApplParm applParm;

	public ApplParmFull(ApplParm applParm) {
		this.applParm = applParm;
	}

	public ApplParm getApplParm() {
		return applParm;
	}

	// riga della tabella parm; vuota se non c'e'
	public Parm getParm(String codice) {
		Parm parm = new Parm(this);
		parm.findByCodice(codice);
		return parm;
	}

	public DateFormat getDataFormat() {
		return new SimpleDateFormat("dd/MM/yyyy");
	}

}
