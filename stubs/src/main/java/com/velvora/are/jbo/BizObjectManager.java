/*
 * Stand-in for the vendor runtime's business object manager: reads, creates, saves and deletes
 * the objects of one JBO class and creates its queries. A manager works in the transaction it
 * was got with or joined (JBOTransaction.join); without one every operation auto-commits. The
 * implementation is impl.BizObjectTableMapper (a JBO class mapped to a table).
 */
package com.velvora.are.jbo;

public interface BizObjectManager extends ShareTransaction {

	BizObjectClass getManagedClass() throws JBOException;

	/** The manager's transaction, JBOTransaction.NO_TRANSACTION when it has none. */
	JBOTransaction getTransaction();

	/** A new object (state 2) with every attribute of the class and no values. */
	BizObject newObject() throws JBOException;

	/** A new empty key of the class. */
	BizObjectKey getKey() throws JBOException;

	/** The stored object with this key, null when there is none. */
	BizObject getObject(BizObjectKey key) throws JBOException;

	/**
	 * The stored object for a key given as a BizObjectKey, a DataElement or an array of them (key
	 * values by name), or a plain value of a single-column key; null when there is none.
	 */
	BizObject getObject(Object key) throws JBOException;

	/** Inserts a new object (an empty single key gets a serial number), updates a changed one. */
	void saveObject(BizObject bizObject) throws JBOException;

	void deleteObject(BizObject bizObject) throws JBOException;

	void deleteObject(BizObjectKey key) throws JBOException;

	BizObjectQuery createQuery(String ql) throws JBOException;

	/** A query whose text is the named query of the class, see impl.BizObjectTableMapper. */
	BizObjectQuery createNamedQuery(String name) throws JBOException;
}
