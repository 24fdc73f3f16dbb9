/*
 * Stand-in for the vendor runtime's JBO transaction implementation, over JDBC (H2 by default).
 * A transaction opens one connection with auto-commit off on first use and hands it to every
 * joined manager and query; commit and rollback act on it and close it, and the next use opens a
 * new one. The auto-commit variant (JBOTransaction.NO_TRANSACTION) opens a connection per
 * operation, which the operation closes.
 * Connections: ARE properties jbo.url (default jdbc:h2:mem:velvora;DB_CLOSE_DELAY=-1), jbo.user
 * (default sa), jbo.password (default empty). The first connection to a URL whose current schema
 * holds no table runs the classpath resource schema.sql (H2 RunScript), if there is one.
 */
package com.velvora.are.jbo.impl;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import com.velvora.are.ARE;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.jbo.ShareTransaction;
import com.velvora.are.sql.Connection;

public class JDBCTransaction implements JBOTransaction {

	public static final String DEFAULT_URL = "jdbc:h2:mem:velvora;DB_CLOSE_DELAY=-1";
	private static final String SCHEMA_RESOURCE = "schema.sql";

	private static final Set<String> prepared = new HashSet<String>();

	private final boolean autoCommit;
	private java.sql.Connection connection;

	public JDBCTransaction(boolean autoCommit) {
		this.autoCommit = autoCommit;
	}

	/** Opens a JDBC connection to the configured database, preparing an empty database first. */
	public static java.sql.Connection open() throws JBOException {
		String url = ARE.getProperty("jbo.url", DEFAULT_URL);
		try {
			if (url.startsWith("jdbc:h2:"))
				Class.forName("org.h2.Driver");
			java.sql.Connection c = DriverManager.getConnection(url, ARE.getProperty("jbo.user", "sa"),
					ARE.getProperty("jbo.password", ""));
			synchronized (prepared) {
				if (!prepared.contains(url)) {
					try {
						prepare(c);
					} catch (SQLException e) {
						close(c);
						throw e;
					}
					prepared.add(url);
				}
			}
			return c;
		} catch (ClassNotFoundException e) {
			throw new JBOException("JDBC driver not found: " + e.getMessage(), e);
		} catch (SQLException e) {
			throw new JBOException("Cannot open " + url + ": " + e.getMessage(), e);
		}
	}

	private static void prepare(java.sql.Connection c) throws SQLException {
		try (ResultSet rs = c.getMetaData().getTables(null, c.getSchema(), "%", null)) {
			if (rs.next())
				return;
		}
		InputStream in = resource(SCHEMA_RESOURCE);
		if (in == null)
			return;
		ARE.getLog(JDBCTransaction.class).info("Empty database: running " + SCHEMA_RESOURCE);
		try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
			org.h2.tools.RunScript.execute(c, r);
		} catch (java.io.IOException e) {
			throw new SQLException(e);
		}
		if (!c.getAutoCommit())
			c.commit();
	}

	/** The classpath resource from the thread's context class loader, else from this one; null when absent. */
	static InputStream resource(String name) {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		InputStream in = cl == null ? null : cl.getResourceAsStream(name);
		return in != null ? in : JDBCTransaction.class.getClassLoader().getResourceAsStream(name);
	}

	@Override
	public synchronized Connection getConnection(ShareTransaction shareTransaction) throws JBOException {
		if (autoCommit)
			return new Connection(open(), true);
		if (connection == null) {
			java.sql.Connection c = open();
			try {
				c.setAutoCommit(false);
			} catch (SQLException e) {
				close(c);
				throw new JBOException(1000, e);
			}
			connection = c;
		}
		return new Connection(connection, false);
	}

	@Override
	public synchronized void commit() throws JBOException {
		end(true);
	}

	@Override
	public synchronized void rollback() throws JBOException {
		end(false);
	}

	private void end(boolean commit) throws JBOException {
		java.sql.Connection c = connection;
		if (c == null)
			return;
		connection = null;
		try {
			if (commit)
				c.commit();
			else
				c.rollback();
		} catch (SQLException e) {
			throw new JBOException(1000, e);
		} finally {
			close(c);
		}
	}

	private static void close(java.sql.Connection c) {
		try {
			c.close();
		} catch (SQLException e) {
			ARE.getLog(JDBCTransaction.class).warn("Closing a JDBC connection failed", e);
		}
	}

	@Override
	public void join(ShareTransaction shareTransaction) throws JBOException {
		if (shareTransaction != null)
			shareTransaction.shareTransaction(this);
	}

	@Override
	public String toString() {
		return autoCommit ? "JBOTransaction[auto-commit]" : "JBOTransaction[" + (connection == null ? "idle" : "open") + "]";
	}
}
