/*
 * Stand-in for the vendor runtime's table-mapped business object manager. loadClass reads a JBO
 * class from JDBC metadata: jbo.sys.CODE_LIBRARY -> table CODE_LIBRARY (last segment, found
 * ignoring case in the current schema); columns -> attributes (character -> 0 string, up to
 * INTEGER -> 1 int, BIGINT -> 2 long, DECIMAL/NUMERIC without scale -> int/long by precision,
 * other numbers -> 4 double, BOOLEAN -> 8, DATE/TIME/TIMESTAMP -> 16 date); column comments ->
 * labels; primary key -> key.
 * The manager reads, inserts, updates and deletes rows by key with generated SQL (values always
 * bound as parameters). Saving a new object whose single key is empty first gives it a key:
 * DBKeyUtil.getSerialNo("") for text and BIGINT keys, the largest value + 1 for other numbers.
 * Saving a read object writes only the changed attributes of the class, matching the row by the
 * original key values.
 * Named queries (createNamedQuery) are read once from the classpath resource
 * jbo/<class name>.properties, e.g. jbo/jbo.sys.CODE_LIBRARY.properties, a UTF-8 properties file:
 * query name = JBO QL text.
 */
package com.velvora.are.jbo.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectClass;
import com.velvora.are.jbo.BizObjectKey;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.Element;
import com.velvora.are.sql.Connection;
import com.velvora.are.sql.tools.DBKeyUtil;

public class BizObjectTableMapper implements BizObjectManager {

	/** The named queries of each resource, read once. */
	private static final Map<String, Properties> NAMED_QUERIES = new ConcurrentHashMap<String, Properties>();

	private final BizObjectClass bizObjectClass;
	private JBOTransaction transaction;

	public BizObjectTableMapper(BizObjectClass bizObjectClass, JBOTransaction transaction) {
		this.bizObjectClass = bizObjectClass;
		this.transaction = transaction;
	}

	/** Reads the class from the metadata of its table. */
	public static BizObjectClass loadClass(String name) throws JBOException {
		String wanted = name.substring(name.lastIndexOf('.') + 1);
		try (java.sql.Connection c = JDBCTransaction.open()) {
			DatabaseMetaData md = c.getMetaData();
			String schema = c.getSchema();
			String table = null;
			String label = null;
			try (ResultSet rs = md.getTables(null, schema, "%", null)) {
				while (rs.next() && table == null) {
					if (rs.getString("TABLE_NAME").equalsIgnoreCase(wanted)) {
						table = rs.getString("TABLE_NAME");
						label = rs.getString("REMARKS");
					}
				}
			}
			if (table == null)
				throw new JBOException("JBO class " + name + " not found: no table " + wanted);
			String pattern = table.replace(md.getSearchStringEscape(), md.getSearchStringEscape() + md.getSearchStringEscape())
					.replace("_", md.getSearchStringEscape() + "_").replace("%", md.getSearchStringEscape() + "%");
			List<DataElement> attributes = new ArrayList<DataElement>();
			List<Boolean> required = new ArrayList<Boolean>();
			try (ResultSet rs = md.getColumns(null, schema, pattern, "%")) {
				while (rs.next()) {
					if (!rs.getString("TABLE_NAME").equals(table))
						continue;
					int size = rs.getInt("COLUMN_SIZE");
					int scale = rs.getInt("DECIMAL_DIGITS");
					DataElement a = new DataElement(rs.getString("COLUMN_NAME"), typeOf(rs.getInt("DATA_TYPE"), size, scale));
					a.setLength(size);
					a.setScale(scale);
					String remarks = rs.getString("REMARKS");
					if (remarks != null && remarks.trim().length() > 0)
						a.setLabel(remarks);
					attributes.add(a);
					required.add(rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls);
				}
			}
			List<String> keyNames = new ArrayList<String>();
			try (ResultSet rs = md.getPrimaryKeys(null, schema, table)) {
				while (rs.next()) {
					int seq = rs.getInt("KEY_SEQ");
					while (keyNames.size() < seq)
						keyNames.add(null);
					keyNames.set(seq - 1, rs.getString("COLUMN_NAME"));
				}
			}
			int[] key = new int[keyNames.size()];
			boolean[] req = new boolean[required.size()];
			for (int i = 0; i < req.length; i++)
				req[i] = required.get(i);
			BizObjectClass cls = new BizObjectClass(name, table, label == null || label.trim().isEmpty() ? null : label,
					attributes.toArray(new DataElement[attributes.size()]), req, key);
			for (int i = 0; i < key.length; i++)
				key[i] = cls.indexOfAttribute(keyNames.get(i));
			return cls;
		} catch (SQLException e) {
			throw new JBOException("Reading JBO class " + name + " failed: " + e.getMessage(), e);
		}
	}

	/** The DataElement type code for a JDBC column type. */
	public static byte typeOf(int sqlType, int precision, int scale) {
		switch (sqlType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
			return DataElement.INT;
		case Types.BIGINT:
			return DataElement.LONG;
		case Types.DECIMAL:
		case Types.NUMERIC:
			if (scale == 0 && precision > 0 && precision <= 9)
				return DataElement.INT;
			if (scale == 0 && precision > 0 && precision <= 18)
				return DataElement.LONG;
			return DataElement.DOUBLE;
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return DataElement.DOUBLE;
		case Types.BOOLEAN:
		case Types.BIT:
			return DataElement.BOOLEAN;
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP:
		case Types.TIME_WITH_TIMEZONE:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return DataElement.DATE;
		default:
			return DataElement.STRING;
		}
	}

	/** Reads column i as a value of the given DataElement type (null stays null). */
	public static Object read(ResultSet rs, int i, byte type) throws SQLException {
		Object v;
		switch (type) {
		case DataElement.INT:
			v = rs.getInt(i);
			break;
		case DataElement.LONG:
			v = rs.getLong(i);
			break;
		case DataElement.DOUBLE:
			v = rs.getDouble(i);
			break;
		case DataElement.BOOLEAN:
			v = rs.getBoolean(i);
			break;
		case DataElement.DATE:
			Timestamp t = rs.getTimestamp(i);
			v = t == null ? null : new Date(t.getTime());
			break;
		default:
			v = rs.getString(i);
		}
		return rs.wasNull() ? null : v;
	}

	/** Binds a value as JDBC parameter i (dates as timestamps, other objects as text). */
	public static void bind(PreparedStatement ps, int i, Object v) throws SQLException {
		if (v instanceof Element)
			v = ((Element) v).getValue();
		if (v == null)
			ps.setNull(i, Types.NULL);
		else if (v instanceof Date && !(v instanceof java.sql.Date || v instanceof java.sql.Time || v instanceof Timestamp))
			ps.setTimestamp(i, new Timestamp(((Date) v).getTime()));
		else if (v instanceof String || v instanceof Number || v instanceof Boolean || v instanceof Date)
			ps.setObject(i, v);
		else
			ps.setString(i, v.toString());
	}

	/** An SQL identifier in double quotes. */
	public static String quote(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	/** The table this manager's class maps to. */
	public String getTable() {
		return bizObjectClass.getTable();
	}

	@Override
	public BizObjectClass getManagedClass() {
		return bizObjectClass;
	}

	@Override
	public JBOTransaction getTransaction() {
		return transaction == null ? JBOTransaction.NO_TRANSACTION : transaction;
	}

	@Override
	public void shareTransaction(JBOTransaction transaction) {
		this.transaction = transaction;
	}

	private Connection connection() throws JBOException {
		return getTransaction().getConnection(this);
	}

	@Override
	public BizObject newObject() {
		StateBizObject o = new StateBizObject(bizObjectClass, true);
		for (int i = 0; i < bizObjectClass.getAttributeNumber(); i++)
			o.addAttribute(bizObjectClass.newAttribute(i), i);
		return o;
	}

	@Override
	public BizObjectKey getKey() {
		return new BizObjectKey(bizObjectClass);
	}

	@Override
	public BizObject getObject(BizObjectKey key) throws JBOException {
		if (key == null)
			return null;
		checkClass(key.getBizObjectClass());
		StringBuilder sql = new StringBuilder("SELECT ");
		for (int i = 0; i < bizObjectClass.getAttributeNumber(); i++)
			sql.append(i == 0 ? "" : ", ").append(quote(bizObjectClass.newAttribute(i).getName()));
		sql.append(" FROM ").append(quote(getTable())).append(keyCondition());
		try (Connection h = connection(); PreparedStatement ps = h.getNativeConnection().prepareStatement(sql.toString())) {
			bind(ps, keyValues(key));
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next())
					return null;
				StateBizObject o = new StateBizObject(bizObjectClass, false);
				for (int i = 0; i < bizObjectClass.getAttributeNumber(); i++) {
					DataElement a = bizObjectClass.newAttribute(i);
					a.setValue(read(rs, i + 1, a.getType()));
					o.addAttribute(a, i);
				}
				return o;
			}
		} catch (SQLException e) {
			throw failed(sql, e);
		}
	}

	@Override
	public BizObject getObject(Object key) throws JBOException {
		if (key == null || key instanceof BizObjectKey)
			return getObject((BizObjectKey) key);
		BizObjectKey k = getKey();
		if (key instanceof Element) {
			key = new Element[] { (Element) key };
		}
		if (key instanceof Element[]) {
			for (Element e : (Element[]) key)
				k.setAttributeValue(e.getName(), e.getValue());
		} else {
			if (k.getAttributeNumber() != 1)
				throw new JBOException(bizObjectClass.getAbsoluteName() + " has no single-column key for " + key);
			k.setAttributeValue(0, key);
		}
		return getObject(k);
	}

	@Override
	public void saveObject(BizObject bizObject) throws JBOException {
		StateBizObject o = state(bizObject);
		String sql = null;
		try (Connection h = connection()) {
			java.sql.Connection c = h.getNativeConnection();
			List<Object> values = new ArrayList<Object>();
			if (o.getState() == StateBizObject.STATE_NEW) {
				generateKey(c, o);
				StringBuilder cols = new StringBuilder();
				StringBuilder marks = new StringBuilder();
				for (int i = 0; i < o.getAttributeNumber(); i++) {
					DataElement a = o.getAttribute(i);
					if (o.getColumn(i) < 0 || a.isNull())
						continue;
					cols.append(values.isEmpty() ? "" : ", ").append(quote(column(o.getColumn(i))));
					marks.append(values.isEmpty() ? "" : ", ").append('?');
					values.add(value(a));
				}
				sql = "INSERT INTO " + quote(getTable())
						+ (values.isEmpty() ? " DEFAULT VALUES" : " (" + cols + ") VALUES (" + marks + ")");
			} else {
				StringBuilder set = new StringBuilder();
				for (int i = 0; i < o.getAttributeNumber(); i++) {
					if (o.getColumn(i) < 0 || !o.isChanged(i))
						continue;
					set.append(values.isEmpty() ? "" : ", ").append(quote(column(o.getColumn(i)))).append(" = ?");
					values.add(value(o.getAttribute(i)));
				}
				if (values.isEmpty())
					return;
				values.addAll(originalKey(o));
				sql = "UPDATE " + quote(getTable()) + " SET " + set + keyCondition();
			}
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				bind(ps, values);
				if (ps.executeUpdate() == 0)
					throw new JBOException("No row of " + bizObjectClass.getAbsoluteName() + " with key " + originalKey(o));
			}
			o.setSynchronized();
		} catch (SQLException e) {
			throw failed(sql, e);
		}
	}

	/** Gives a new object with an empty single-column key a generated key value. */
	private void generateKey(java.sql.Connection c, StateBizObject o) throws JBOException, SQLException {
		int[] key = bizObjectClass.getKeyIndexes();
		if (key.length != 1)
			return;
		int i = o.indexOfColumn(key[0]);
		if (i < 0)
			return;
		DataElement a = o.getAttribute(i);
		if (!a.isNull() && a.getString().trim().length() > 0)
			return;
		if (a.getType() == DataElement.STRING || a.getType() == DataElement.LONG) {
			a.setValue(DBKeyUtil.getSerialNo(""));
			return;
		}
		String col = quote(column(key[0]));
		try (PreparedStatement ps = c.prepareStatement("SELECT MAX(" + col + ") FROM " + quote(getTable()));
				ResultSet rs = ps.executeQuery()) {
			rs.next();
			a.setValue(rs.getLong(1) + 1);
		}
	}

	@Override
	public void deleteObject(BizObject bizObject) throws JBOException {
		StateBizObject o = state(bizObject);
		delete(originalKey(o));
		o.setNew();
	}

	@Override
	public void deleteObject(BizObjectKey key) throws JBOException {
		checkClass(key.getBizObjectClass());
		delete(keyValues(key));
	}

	private void delete(List<Object> keyValues) throws JBOException {
		String sql = "DELETE FROM " + quote(getTable()) + keyCondition();
		try (Connection h = connection(); PreparedStatement ps = h.getNativeConnection().prepareStatement(sql)) {
			bind(ps, keyValues);
			ps.executeUpdate();
		} catch (SQLException e) {
			throw failed(sql, e);
		}
	}

	@Override
	public BizObjectQuery createQuery(String ql) throws JBOException {
		return new BizObjectQuery(this, ql);
	}

	@Override
	public BizObjectQuery createNamedQuery(String name) throws JBOException {
		String resource = "jbo/" + bizObjectClass.getAbsoluteName() + ".properties";
		Properties p = NAMED_QUERIES.get(resource);
		if (p == null) {
			InputStream in = JDBCTransaction.resource(resource);
			if (in == null)
				throw new JBOException("No named queries for " + bizObjectClass.getAbsoluteName() + ": " + resource + " not found");
			p = new Properties();
			try (InputStreamReader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
				p.load(r);
			} catch (IOException e) {
				throw new JBOException("Reading " + resource + " failed: " + e.getMessage(), e);
			}
			NAMED_QUERIES.put(resource, p);
		}
		String ql = p.getProperty(name);
		if (ql == null)
			throw new JBOException("No named query " + name + " in " + resource);
		return createQuery(ql);
	}

	/** " WHERE k1 = ? AND ..." over the key columns. */
	private String keyCondition() throws JBOException {
		int[] key = bizObjectClass.getKeyIndexes();
		if (key.length == 0)
			throw new JBOException(bizObjectClass.getAbsoluteName() + " has no primary key");
		StringBuilder b = new StringBuilder(" WHERE ");
		for (int i = 0; i < key.length; i++)
			b.append(i == 0 ? "" : " AND ").append(quote(column(key[i]))).append(" = ?");
		return b.toString();
	}

	/** The values of the key, in key order. */
	private static List<Object> keyValues(BizObjectKey key) {
		List<Object> values = new ArrayList<Object>();
		for (int i = 0; i < key.getAttributeNumber(); i++)
			values.add(key.getAttribute(i).getValue());
		return values;
	}

	/** Binds the values as JDBC parameters, in order. */
	private static void bind(PreparedStatement ps, List<Object> values) throws SQLException {
		for (int i = 0; i < values.size(); i++)
			bind(ps, i + 1, values.get(i));
	}

	/** The key values the object was read or saved with (the current ones for a new object). */
	private List<Object> originalKey(StateBizObject o) throws JBOException {
		List<Object> values = new ArrayList<Object>();
		for (int k : bizObjectClass.getKeyIndexes()) {
			int i = o.indexOfColumn(k);
			if (i < 0)
				throw new JBOException("Key attribute " + column(k) + " of " + bizObjectClass.getAbsoluteName()
						+ " is not in the object");
			values.add(o.getState() == StateBizObject.STATE_NEW ? o.getAttribute(i).getValue() : o.getOriginalValue(i));
		}
		return values;
	}

	private String column(int i) {
		return bizObjectClass.newAttribute(i).getName();
	}

	/** The value to store: text for string attributes, else the typed value. */
	private static Object value(DataElement a) {
		return a.getType() == DataElement.STRING ? a.getString() : a.getValue();
	}

	private StateBizObject state(BizObject bizObject) throws JBOException {
		if (bizObject == null)
			throw new JBOException("No business object given");
		checkClass(bizObject.getBizObjectClass());
		return (StateBizObject) bizObject;
	}

	private void checkClass(BizObjectClass c) throws JBOException {
		if (c != bizObjectClass && !c.getTable().equalsIgnoreCase(getTable()))
			throw new JBOException(c.getAbsoluteName() + " is not managed by the manager of " + bizObjectClass.getAbsoluteName());
	}

	/** Logs the failed SQL and gives the error to throw. */
	public static JBOException failed(Object sql, SQLException e) {
		ARE.getLog(BizObjectTableMapper.class).debug("SQL failed: " + sql, e);
		return new JBOException(e.getMessage(), e);
	}
}
