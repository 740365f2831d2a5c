/*
 * Holds the URL, user and password that DBAdapter.getConnection reads each time it opens a
 * database connection.
 */
package it.quamezo.db;

// dati di accesso al database dell'applicazione
public class ApplParm {

	private String url;
	private String user;
	private String pwd;

	public ApplParm(int idAppl, String url, String db, String user, String pwd, int minConn, int maxConn, int timeout) {
		this.url = url;
		this.user = user;
		this.pwd = pwd;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPwd() {
		return pwd;
	}

}
