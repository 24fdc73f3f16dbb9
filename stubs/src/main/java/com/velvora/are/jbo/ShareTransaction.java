/*
 * Stand-in for the vendor runtime's transaction participant: managers and queries that a
 * JBOTransaction can take in (JBOTransaction.join) so that their work runs on its connection.
 */
package com.velvora.are.jbo;

public interface ShareTransaction {

	/** Runs this participant's later work in the given transaction (called by JBOTransaction.join). */
	void shareTransaction(JBOTransaction transaction) throws JBOException;
}
