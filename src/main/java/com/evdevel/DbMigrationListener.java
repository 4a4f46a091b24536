package com.evdevel;

/**
 * Told when a database schema migration starts. Its static part records the database access
 * mode, so readers and views can tell when they must rebuild their delegates: local access works
 * on the SQLite files, remote access reads what the server hands on.
 */
public interface DbMigrationListener {
	void onMigrationStart();

	/** Called whenever the application switches between local and remote database access. */
	static void onRemoteAccessChanged(boolean remote) {
		Mode.remote = remote;
	}

	static boolean isSqliteMode() {
		return !Mode.remote;
	}

	static boolean isReadOnlyMode() {
		return Mode.remote;
	}

	/** The current access mode. */
	final class Mode {
		static volatile boolean remote = false;

		private Mode() {
		}
	}
}
