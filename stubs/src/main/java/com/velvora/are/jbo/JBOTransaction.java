/*
 * Stand-in for the vendor runtime's JBO transaction. The stand-in's own transactions
 * (JBOFactory.createJBOTransaction) each own one JDBC connection with auto-commit off, opened on
 * first use; commit and rollback act on it and release it. NO_TRANSACTION gives every operation
 * its own auto-commit connection, and its commit and rollback do nothing.
 */
package com.velvora.are.jbo;

import com.velvora.are.jbo.impl.JDBCTransaction;
import com.velvora.are.sql.Connection;

public interface JBOTransaction {

	JBOTransaction NO_TRANSACTION = new JDBCTransaction(true);

	void commit() throws JBOException;

	void rollback() throws JBOException;

	/** Makes the participant (a manager or a query) run its later work in this transaction. */
	void join(ShareTransaction shareTransaction) throws JBOException;

	/** The connection the participant works on; close it when done (a no-op inside a transaction). */
	Connection getConnection(ShareTransaction shareTransaction) throws JBOException;
}
