/*
 * Stand-in for the vendor runtime's JBO entry point: business object classes, managers, queries
 * and transactions over a JDBC database (H2 by default).
 * - A class name such as jbo.sys.CODE_LIBRARY maps to the table named by its last segment
 *   (CODE_LIBRARY, found ignoring case in the connection's current schema); its attributes, their
 *   types and its key come from the table's JDBC metadata (impl.BizObjectTableMapper). Classes
 *   are read once per database URL and kept.
 * - Each call gives a new manager; createJBOTransaction a new transaction owning one JDBC
 *   connection (impl.JDBCTransaction).
 * - Database: ARE properties jbo.url (default jdbc:h2:mem:velvora;DB_CLOSE_DELAY=-1, an
 *   in-memory database kept while the JVM runs), jbo.user (default sa), jbo.password (default
 *   empty). On the first connection, if the current schema holds no table, the classpath resource
 *   schema.sql is run when present.
 */
package com.velvora.are.jbo;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.velvora.are.ARE;
import com.velvora.are.jbo.impl.BizObjectTableMapper;
import com.velvora.are.jbo.impl.JDBCTransaction;

public class JBOFactory {

	private static final JBOFactory FACTORY = new JBOFactory();
	private static final Map<String, BizObjectClass> CLASSES = new ConcurrentHashMap<String, BizObjectClass>();

	public static JBOFactory getFactory() {
		return FACTORY;
	}

	public static BizObjectClass getBizObjectClass(String name) throws JBOException {
		if (name == null || name.trim().isEmpty())
			throw new JBOException("No JBO class name given");
		String key = ARE.getProperty("jbo.url", JDBCTransaction.DEFAULT_URL) + "|" + name.trim().toUpperCase(Locale.ROOT);
		BizObjectClass c = CLASSES.get(key);
		if (c == null) {
			c = BizObjectTableMapper.loadClass(name.trim());
			CLASSES.put(key, c);
		}
		return c;
	}

	public static BizObjectManager getBizObjectManager(String name) throws JBOException {
		return new BizObjectTableMapper(getBizObjectClass(name), null);
	}

	/** A manager working in tx (null: none). */
	public static BizObjectManager getBizObjectManager(JBOTransaction tx, String name) throws JBOException {
		return new BizObjectTableMapper(getBizObjectClass(name), tx);
	}

	public static BizObjectQuery createBizObjectQuery(String name, String ql) throws JBOException {
		return getBizObjectManager(name).createQuery(ql);
	}

	public static JBOTransaction createJBOTransaction() throws JBOException {
		return new JDBCTransaction(false);
	}

	public JBOTransaction createTransaction() throws JBOException {
		return createJBOTransaction();
	}

	public BizObjectManager getManager(String name) throws JBOException {
		return getBizObjectManager(name);
	}

	public BizObjectManager getManager(String name, JBOTransaction tx) throws JBOException {
		return getBizObjectManager(tx, name);
	}
}
