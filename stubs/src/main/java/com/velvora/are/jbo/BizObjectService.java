/*
 * Stand-in for the vendor runtime's base of business object services: a subclass names its JBO
 * class; queries, deletes and key reads run in the given transaction (null: none).
 */
package com.velvora.are.jbo;

import com.velvora.are.lang.DataElement;

public abstract class BizObjectService {

	public abstract String getBizObjectClass();

	public BizObjectManager createManager() throws JBOException {
		return JBOFactory.getBizObjectManager(getBizObjectClass());
	}

	private BizObjectManager manager(JBOTransaction tx) throws JBOException {
		return tx == null ? createManager() : JBOFactory.getBizObjectManager(tx, getBizObjectClass());
	}

	private BizObjectQuery query(JBOTransaction tx, String jql, DataElement[] params) throws JBOException {
		BizObjectQuery q = manager(tx).createQuery(jql);
		if (params != null)
			for (DataElement p : params)
				q.setParameter(p);
		return q;
	}

	/** Runs a query (JBO QL, any form) with the parameters and the limit (null: all rows). */
	public QueryResult findObjects(JBOTransaction tx, QueryResult.Limit limit, String jql, DataElement... params)
			throws JBOException {
		return (QueryResult) query(tx, jql, params).setResultLimit(limit).getResultList(false);
	}

	/** Runs a delete (or update) statement; returns the number of rows changed. */
	public int deleteObjects(JBOTransaction tx, String jql, DataElement... params) throws JBOException {
		return query(tx, jql, params).executeUpdate();
	}

	/** The object whose key values are given by name; null when there is none. */
	public BizObject getObject(JBOTransaction tx, DataElement... keys) throws JBOException {
		BizObjectManager m = manager(tx);
		BizObjectKey key = m.getKey();
		if (keys != null)
			for (DataElement k : keys)
				key.setAttributeValue(k.getName(), k.getValue());
		return m.getObject(key);
	}

	/** The object with this single-column key value; null when there is none. */
	public BizObject getObject(JBOTransaction tx, String keyValue) throws JBOException {
		return manager(tx).getObject((Object) keyValue);
	}
}
