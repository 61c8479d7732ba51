/* Stand-in for the KJFrame library's DaoConfig (not available from any registry): the settings
 * that the stand-in KJDB opens its SQLite file with. */
package org.kymjs.kjframe.database;

import android.content.Context;

public class DaoConfig {
	private Context context;
	private String dbName;
	private int dbVersion = 1;

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public int getDbVersion() {
		return dbVersion;
	}

	public void setDbVersion(int dbVersion) {
		this.dbVersion = dbVersion;
	}

	/** The stand-in KJDB keeps no log: nothing to switch. */
	public void setDebug(boolean debug) {
	}
}
