/*
 * Loads and saves one row of the parm table, keyed by codice, through the ApplParmFull given to
 * the constructor. findByCodice clears every field before filling them from the row. save writes
 * all fields back with REPLACE INTO, so a save after a failed lookup inserts the row.
 */
package it.quamezo.common;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

// una riga della tabella parm, chiave codice
public class Parm {

	private ApplParmFull ap;

	private String codice;
	private String tipoParm;
	private String descrizione;
	private String testo;
	private double numero;
	private Long flgTipo;
	private Long flgAdmin;
	private String nota;

	public Parm(ApplParmFull ap) {
		this.ap = ap;
	}

	// carica la riga; se non c'e' il bean resta vuoto con il solo codice e torna false
	public boolean findByCodice(String codice) {
		this.codice = codice;
		// Clearing first means a missing row leaves no values from an earlier lookup on this same
		// object.
		tipoParm = descrizione = testo = nota = null;
		numero = 0;
		flgTipo = flgAdmin = null;
		try (Connection conn = DBAdapter.getConnection(ap);
				PreparedStatement ps = conn.prepareStatement("SELECT * FROM parm WHERE codice = ?")) {
			ps.setString(1, codice);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				tipoParm = rs.getString("tipo_parm");
				descrizione = rs.getString("descrizione");
				testo = rs.getString("testo");
				// getDouble gives 0 for SQL NULL, while the flags use getObject so that NULL stays
				// null instead of becoming 0.
				numero = rs.getDouble("numero");
				flgTipo = rs.getObject("flg_tipo", Long.class);
				flgAdmin = rs.getObject("flg_admin", Long.class);
				nota = rs.getString("nota");
				return true;
			}
			return false;
		} catch (SQLException e) {
			throw new RuntimeException(e);
		}
	}

	public void save() {
		// REPLACE INTO rewrites the whole row, so any field neither loaded nor set is stored as
		// null, or as 0 for numero.
		DBAdapter.execute(ap, "REPLACE INTO parm (codice, tipo_parm, descrizione, testo, numero, flg_tipo, flg_admin, nota) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", codice, tipoParm, descrizione, testo, numero, flgTipo, flgAdmin, nota);
	}

	public void setCodice(String codice) {
		this.codice = codice;
	}

	public void setTipoParm(String tipoParm) {
		this.tipoParm = tipoParm;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}

	public String getTesto() {
		return testo == null ? "" : testo;
	}

	public void setTesto(String testo) {
		this.testo = testo;
	}

	/**
	 * Truncates toward zero: 42.9 gives 42 and -1.5 gives -1.
	 */
	public long getNumeroLong() {
		return (long) numero;
	}

	public void setNumero(double numero) {
		this.numero = numero;
	}

	public void setFlgTipo(Long flgTipo) {
		this.flgTipo = flgTipo;
	}

	public void setFlgAdmin(Long flgAdmin) {
		this.flgAdmin = flgAdmin;
	}

	public void setNota(String nota) {
		this.nota = nota;
	}

}
