/*
 * Stand-in for the vendor runtime's connection handle: wraps the JDBC connection a JBO
 * transaction hands out. close() closes the JDBC connection only when the handle owns it (an
 * auto-commit connection opened for one operation); a transaction's connection stays open.
 */
package com.velvora.are.sql;

import java.sql.SQLException;

public class Connection implements AutoCloseable {

	private final java.sql.Connection connection;
	private final boolean owned;

	public Connection(java.sql.Connection connection, boolean owned) {
		this.connection = connection;
		this.owned = owned;
	}

	public java.sql.Connection getNativeConnection() {
		return connection;
	}

	@Override
	public void close() throws SQLException {
		if (owned)
			connection.close();
	}
}
