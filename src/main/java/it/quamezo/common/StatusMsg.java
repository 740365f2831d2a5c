/*
 * Keeps one message per tag in status_msg: updateMsgByTag inserts a new tag or, on a duplicate
 * key, overwrites only its msg, and deleteMsgByTag removes the tag.
 */
package it.quamezo.common;

import it.quamezo.db.ApplParmFull;
import it.quamezo.db.DBAdapter;

// messaggi di stato dell'applicazione, uno per tag (tabella status_msg)
public class StatusMsg {

	public static void updateMsgByTag(ApplParmFull ap, String tag, String msg) {
		DBAdapter.execute(ap, "INSERT INTO status_msg (tag, msg) VALUES (?, ?) ON DUPLICATE KEY UPDATE msg = VALUES(msg)", tag, msg);
	}

	public static void deleteMsgByTag(ApplParmFull ap, String tag) {
		DBAdapter.execute(ap, "DELETE FROM status_msg WHERE tag = ?", tag);
	}

}
