/*
 * Stand-in for the vendor runtime's business object query: a JBO QL text of one managed class,
 * translated to SQL by ql.Parser and run over JDBC in the manager's transaction (or the one the
 * query joined). ":name" parameters are bound as JDBC parameters by name, ignoring case; a
 * parameter the text does not use is ignored, one it uses but that has no value is an error.
 * Results are impl.StateBizObject objects of the managed class; paging (setFirstResult,
 * setMaxResults, setResultLimit) is applied in SQL, getTotalCount and getSumOf ignore it.
 * forUpdate locks the rows ("for update") when the query runs in a transaction and reads one
 * table without grouping.
 */
package com.velvora.are.jbo;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.velvora.are.jbo.impl.BizObjectTableMapper;
import com.velvora.are.jbo.impl.StateBizObject;
import com.velvora.are.jbo.ql.Parser;
import com.velvora.are.lang.DataElement;
import com.velvora.are.sql.Connection;

public class BizObjectQuery implements ShareTransaction {

	private final BizObjectManager manager;
	private final Parser.Statement statement;
	private final Map<String, Object> parameters = new HashMap<String, Object>();
	private JBOTransaction transaction;
	private int firstResult;
	private int maxResults;
	private int mode;

	public BizObjectQuery(BizObjectManager manager, String ql) throws JBOException {
		this.manager = manager;
		this.statement = Parser.parse(ql, manager.getManagedClass());
	}

	@Override
	public void shareTransaction(JBOTransaction transaction) {
		this.transaction = transaction;
	}

	public BizObjectClass getBizObjectClass() throws JBOException {
		return manager.getManagedClass();
	}

	private BizObjectQuery parameter(String name, Object value) {
		if (name != null)
			parameters.put(name.toUpperCase(Locale.ROOT), value);
		return this;
	}

	public BizObjectQuery setParameter(String name, String value) {
		return parameter(name, value);
	}

	public BizObjectQuery setParameter(String name, int value) {
		return parameter(name, value);
	}

	public BizObjectQuery setParameter(String name, long value) {
		return parameter(name, value);
	}

	public BizObjectQuery setParameter(String name, double value) {
		return parameter(name, value);
	}

	public BizObjectQuery setParameter(String name, boolean value) {
		return parameter(name, value);
	}

	public BizObjectQuery setParameter(String name, Date value) {
		return parameter(name, value);
	}

	/** Binds the element's value under the element's name. */
	public BizObjectQuery setParameter(DataElement parameter) {
		return parameter == null ? this : parameter(parameter.getName(), parameter.getValue());
	}

	/** The first row to return, counted from 0. */
	public BizObjectQuery setFirstResult(int firstResult) {
		this.firstResult = firstResult;
		return this;
	}

	/** The most rows to return; 0 or less: no limit. */
	public BizObjectQuery setMaxResults(int maxResults) {
		this.maxResults = maxResults;
		return this;
	}

	/** Sets first row, maximum rows and mode (QueryResult.Limit.COUNT_ONLY: getResultList counts only). */
	public BizObjectQuery setResultLimit(QueryResult.Limit limit) {
		if (limit != null) {
			firstResult = limit.getFirstResult();
			maxResults = limit.getMaxResults();
			mode = limit.getMode();
		}
		return this;
	}

	/** The page of objects as a QueryResult, which also gives the total row count. */
	public List<BizObject> getResultList(boolean forUpdate) throws JBOException {
		final QueryResult result = new QueryResult();
		if (mode == QueryResult.Limit.COUNT_ONLY) {
			result.setTotalCount(getTotalCount());
			return result;
		}
		select(forUpdate, 0, new QueryResultHandler() {
			public void handlObject(BizObject bizObject) {
				result.add(bizObject);
			}
		});
		if (firstResult <= 0 && (maxResults <= 0 || result.size() < maxResults))
			result.setTotalCount(result.size());
		else
			result.setTotalCount(getTotalCount());
		return result;
	}

	/** The first object of the page, null when there is none. */
	public BizObject getSingleResult(boolean forUpdate) throws JBOException {
		final BizObject[] first = new BizObject[1];
		select(forUpdate, 1, new QueryResultHandler() {
			public void handlObject(BizObject bizObject) {
				first[0] = bizObject;
			}
		});
		return first[0];
	}

	/** Hands each object of the page to the handler as its row is read. */
	public void forEach(QueryResultHandler handler, boolean forUpdate) throws JBOException {
		select(forUpdate, 0, handler);
	}

	/** The number of rows of the whole query (paging ignored). */
	public int getTotalCount() throws JBOException {
		requireSelect();
		return (int) aggregate("SELECT COUNT(*) FROM (" + statement.getSql() + ") JBO_COUNT");
	}

	/** The sum of the named result attribute over the whole query (paging ignored). */
	public double getSumOf(String attribute) throws JBOException {
		requireSelect();
		String name = null;
		for (Parser.Item item : statement.getItems())
			if (item.getName() != null && item.getName().equalsIgnoreCase(attribute))
				name = item.getName();
		if (name == null)
			throw new JBOException("Attribute " + attribute + " is not selected by the query");
		return aggregate("SELECT SUM(CAST(" + BizObjectTableMapper.quote(name) + " AS DOUBLE PRECISION)) FROM ("
				+ statement.getSql() + ") JBO_SUM");
	}

	/** Runs an update or delete statement; returns the number of rows changed. */
	public int executeUpdate() throws JBOException {
		if (statement.getType() == Parser.SELECT)
			throw new JBOException("Not an update or delete: " + statement.getSql());
		try (Connection h = connection(); PreparedStatement ps = h.getNativeConnection().prepareStatement(statement.getSql())) {
			bindParameters(ps);
			return ps.executeUpdate();
		} catch (SQLException e) {
			throw BizObjectTableMapper.failed(statement.getSql(), e);
		}
	}

	private Connection connection() throws JBOException {
		return (transaction != null ? transaction : manager.getTransaction()).getConnection(this);
	}

	private void requireSelect() throws JBOException {
		if (statement.getType() != Parser.SELECT)
			throw new JBOException("Not a select: " + statement.getSql());
	}

	private int bindParameters(PreparedStatement ps) throws JBOException, SQLException {
		int i = 1;
		for (String name : statement.getParameters()) {
			String key = name.toUpperCase(Locale.ROOT);
			if (!parameters.containsKey(key))
				throw new JBOException("No value for query parameter :" + name);
			BizObjectTableMapper.bind(ps, i++, parameters.get(key));
		}
		return i;
	}

	private double aggregate(String sql) throws JBOException {
		try (Connection h = connection(); PreparedStatement ps = h.getNativeConnection().prepareStatement(sql)) {
			bindParameters(ps);
			try (ResultSet rs = ps.executeQuery()) {
				rs.next();
				return rs.getDouble(1);
			}
		} catch (SQLException e) {
			throw BizObjectTableMapper.failed(sql, e);
		}
	}

	private void select(boolean forUpdate, int cap, QueryResultHandler handler) throws JBOException {
		requireSelect();
		String sql = statement.getSql();
		if (firstResult > 0 || maxResults > 0)
			sql += " OFFSET ? ROWS" + (maxResults > 0 ? " FETCH NEXT ? ROWS ONLY" : "");
		try (Connection h = connection()) {
			java.sql.Connection c = h.getNativeConnection();
			if (forUpdate && statement.isLockable() && !c.getAutoCommit())
				sql += " FOR UPDATE";
			try (PreparedStatement ps = c.prepareStatement(sql)) {
				int i = bindParameters(ps);
				if (firstResult > 0 || maxResults > 0) {
					ps.setInt(i++, Math.max(firstResult, 0));
					if (maxResults > 0)
						ps.setInt(i, maxResults);
				}
				if (cap > 0)
					ps.setMaxRows(cap);
				try (ResultSet rs = ps.executeQuery()) {
					ResultSetMetaData md = rs.getMetaData();
					int n = md.getColumnCount();
					DataElement[] prototypes = new DataElement[n];
					int[] columns = new int[n];
					List<Parser.Item> items = statement.getItems();
					for (int k = 0; k < n; k++) {
						Parser.Item item = k < items.size() ? items.get(k) : null;
						String name = item != null && item.getName() != null ? item.getName() : md.getColumnLabel(k + 1);
						if (item != null && item.getSource() != null) {
							prototypes[k] = BizObjectClass.copy(item.getSource().newAttribute(item.getColumn()), name);
						} else {
							prototypes[k] = new DataElement(name, BizObjectTableMapper.typeOf(md.getColumnType(k + 1),
									md.getPrecision(k + 1), md.getScale(k + 1)));
							prototypes[k].setLength(md.getPrecision(k + 1));
							prototypes[k].setScale(md.getScale(k + 1));
						}
						columns[k] = item != null && item.isSaved() ? item.getColumn() : -1;
					}
					BizObjectClass managed = manager.getManagedClass();
					while (rs.next()) {
						StateBizObject o = new StateBizObject(managed, false);
						for (int k = 0; k < n; k++) {
							DataElement a = BizObjectClass.copy(prototypes[k], prototypes[k].getName());
							a.setValue(BizObjectTableMapper.read(rs, k + 1, a.getType()));
							o.addAttribute(a, columns[k]);
						}
						handler.handlObject(o);
					}
				}
			}
		} catch (SQLException e) {
			throw BizObjectTableMapper.failed(sql, e);
		}
	}

	@Override
	public String toString() {
		return statement.getSql();
	}
}
