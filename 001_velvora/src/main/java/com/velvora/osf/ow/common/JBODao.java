/*
 * Serves as a base data-access class for one kind of business object: subclasses name the class,
 * and each call resolves a manager through JBOFactory, optionally tied to a JBOTransaction. Key
 * lookup, creation, save and delete go straight to that manager. When built with a request head,
 * query creation is routed through DaoArguments, which adds the request's filters, order and
 * paging. The map methods rename request field names to query names and must run before any
 * createQuery call.
 */
package com.velvora.osf.ow.common;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectKey;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.StringX;
import com.velvora.osf.message.AppHead;
import com.velvora.osf.message.FilterField;
import com.velvora.osf.message.OrderField;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class JBODao {

	/**
	 * Null when the constructor receives a null head. The createQuery methods then pass the JQL
	 * straight to the manager, while getOrderFields, map and getWhereOrAnd need it to be set.
	 */
	protected DaoArguments daoArguments = null;

	/**
	 * 构造方法
	 * 
	 * @param requestAppHead
	 *            请求报文头
	 */
	protected JBODao(AppHead requestAppHead) {
		if (requestAppHead != null) {
			// 创建查询参数主要用来设定分页和排序等操作
			daoArguments = new DaoArguments(requestAppHead);
			StringX.isEmpty(requestAppHead.getExFieldString("orgId"));
			StringX.isEmpty(requestAppHead.getExFieldString("userId"));
		}
	}

	protected List<OrderField> getOrderFields() {
		return daoArguments.getOrderFields();
	}

	/**
	 * Example: "custName:customer.name,x" renames fields called custName to customer.name; the
	 * entry "x" is ignored.
	 */
	protected void map(String fieldMapStr) {
		map(JBODao.convertStr2Map(fieldMapStr));
	}

	/**
	 * Splits on commas, then on colons, and keeps only parts that give exactly two pieces, so
	 * "a:b:c" is skipped. Whitespace is kept as is, and an empty or null string gives an empty
	 * map.
	 */
	private static Map<String, String> convertStr2Map(String fieldMapStr) {
		Map<String, String> result = new HashMap<String, String>();
		if (StringX.isEmpty(fieldMapStr)) {
			return result;
		}
		String[] pairs = fieldMapStr.split("\\,");
		for (int i = 0; i < pairs.length; i++) {
			String[] pair = pairs[i].split("\\:");
			if ((pair != null) && (pair.length == 2)) {
				result.put(pair[0], pair[1]);
			}
		}
		return result;
	}

	/**
	 * Returns early when the filter list is null, in which case the order fields are not renamed
	 * either.
	 */
	protected void map(Map<String, String> fieldMap) {
		if ((fieldMap == null) || (daoArguments.getFilterFields() == null)) { // 与daoArguments.filterFields使用同一个变量
			return;
		}

		List<FilterField> fflist = daoArguments.getFilterFields();
		if (fflist != null) {
			for (FilterField ff : fflist) {
				replaceFilterField(ff, fieldMap);
			}
		}

		List<OrderField> oflist = daoArguments.getOrderFields();
		if (oflist != null) {
			for (OrderField of : oflist) {
				replaceOrderField(of, fieldMap);
			}
		}
	}

	/**
	 * The name is re-read for every key, so after a rename a later key can match the new name;
	 * HashMap iteration order then decides the final result.
	 */
	private void replaceFilterField(FilterField ff, Map<String, String> fieldMap) {
		Iterator it = fieldMap.keySet().iterator();
		while (it.hasNext()) {
			String sKey = it.next().toString();
			String sValue = fieldMap.get(sKey);
			String sOldName = ff.getName();
			if (sOldName.equalsIgnoreCase(sKey)) {
				ff.setName(sValue);
				ARE.getLog(this.getClass()).debug("FilterField replace " + sOldName + "->" + sValue);
			}
		}
	}

	private void replaceOrderField(OrderField of, Map<String, String> fieldMap) {
		Iterator it = fieldMap.keySet().iterator();
		while (it.hasNext()) {
			String sKey = it.next().toString();
			String sValue = fieldMap.get(sKey);
			String sOldName = of.getName();
			if (sOldName.equalsIgnoreCase(sKey)) {
				of.setName(sValue);
				ARE.getLog(this.getClass()).debug("OrderField replace " + sOldName + "->" + sValue);
			}
		}
	}

	/**
	 * 根据主键查询JBO对象（无JBOTransaction事务）
	 * 
	 * @param serialNo
	 *            主键
	 * @return JBO对象
	 * @throws Exception
	 */
	public BizObject get(String serialNo) throws Exception {
		return get(serialNo, null);
	}

	/**
	 * 根据主键查询JBO对象（有JBOTransaction事务）
	 * 
	 * @param serialNo
	 *            主键
	 * @param tx
	 *            JBOTransaction事务
	 * @return JBO对象
	 * @throws Exception
	 */
	public BizObject get(String serialNo, JBOTransaction tx) throws Exception {
		// An empty key returns null without contacting the manager.
		if (StringX.isEmpty(serialNo)) {
			return null;
		}
		return getManager(tx).getObject(serialNo);
	}

	/*
	 * 根据联合主键查询JBO对象（无JBOTransaction事务）
	 * 
	 * @param key
	 *            BizObjectKey联合主键
	 * @return JBO对象
	 * @throws Exception
	 */
	public BizObject get(BizObjectKey key) throws Exception {
		return get(key, null);
	}

	/**
	 * 根据联合主键查询JBO对象（有JBOTransaction事务）
	 * 
	 * @param key
	 *            BizObjectKey联合主键
	 * @param tx
	 *            JBOTransaction事务
	 * @return JBO对象
	 * @throws Exception
	 */
	public BizObject get(BizObjectKey key, JBOTransaction tx) throws Exception {
		if (key == null) {
			return null;
		}
		return getManager(tx).getObject(key);
	}

	/**
	 * 创建JBO对象（无JBOTransaction事务）
	 * 
	 * @return JBO对象
	 * @throws Exception
	 */
	public BizObject create() throws Exception {
		return create(null);
	}

	/**
	 * 创建JBO对象（有JBOTransaction事务）
	 * 
	 * @param tx
	 *            JBOTransaction事务
	 * @return JBO对象
	 * @throws Exception
	 */
	public BizObject create(JBOTransaction tx) throws Exception {
		// The new object is only built here; it is persisted through save.
		return getManager(tx).newObject();
	}

	/**
	 * 保存JBO对象（无JBOTransaction事务）
	 * 
	 * @param info
	 *            JBO对象
	 * @return JBO对象
	 */
	public BizObject save(BizObject info) throws Exception {
		return save(info, null);
	}

	/**
	 * 保存JBO对象（有JBOTransaction事务）
	 * 
	 * @param info
	 *            JBO对象
	 * @param tx
	 *            JBOTransaction事务
	 * @return JBO对象
	 */
	public BizObject save(BizObject info, JBOTransaction tx) throws Exception {
		// 保存对象
		getManager(tx).saveObject(info);
		return info;
	}

	/**
	 * 将JBO对象设置为delete状态（无JBOTransaction事务）
	 * 
	 * @param info
	 *            JBO对象
	 * @return JBO对象
	 */
	public BizObject delete(BizObject info) throws Exception {
		return delete(info, null);
	}

	/**
	 * 将JBO对象设置为delete状态（有JBOTransaction事务）
	 * 
	 * @param info
	 *            JBO对象
	 * @param tx
	 *            JBOTransaction
	 * @return JBO 对象
	 */
	public BizObject delete(BizObject info, JBOTransaction tx) throws Exception {
		/** 删除对象 */
		getManager(tx).deleteObject(info);
		return info;
	}

	/**
	 * With request arguments, filters, order and paging are added; otherwise the JQL is used as
	 * given.
	 */
	public BizObjectQuery createQuery(String jql) throws Exception {
		if (daoArguments != null)
			return daoArguments.createQuery(getManager(), jql);
		return getManager().createQuery(jql);
	}

	/**
	 * Without request arguments, orderBy and groupBy are ignored and only the base JQL is run.
	 */
	public BizObjectQuery createQuery(String jql, String orderBy, String groupBy) throws Exception {
		if (daoArguments != null)
			return daoArguments.createQuery(getManager(), jql, orderBy, groupBy);
		return getManager().createQuery(jql);
	}

	/**
	 * The count variant gets filter conditions but no order fields and no paging.
	 */
	public BizObjectQuery createCountQuery(String jql) throws Exception {
		if (daoArguments != null)
			return daoArguments.createCountQuery(getManager(), jql);
		return getManager().createQuery(jql);
	}

	/**
	 * 获取当前业务对象类名称
	 * 
	 * @return String 业务对象类名称
	 */
	protected abstract String getBizObjectClassName() throws Exception;

	/**
	 * 根据JBOTransaction事务获取JBO管理对象
	 * 
	 * @param tx
	 *            JBOTransaction事务
	 * @return BizObjectManager JBO管理器
	 */
	public BizObjectManager getManager(JBOTransaction tx) throws Exception {
		// A null transaction gives a manager outside any transaction; otherwise the manager is
		// bound to tx.
		BizObjectManager result = null;
		if (tx == null) {
			result = JBOFactory.getBizObjectManager(getBizObjectClassName());
		} else {
			result = JBOFactory.getBizObjectManager(tx, getBizObjectClassName());
		}
		return result;
	}

	/**
	 * 获取JBO管理对象（无JBOTransaction事务）
	 * 
	 * @return BizObjectManager JBO管理器
	 */
	public BizObjectManager getManager() throws Exception {
		return JBOFactory.getBizObjectManager(getBizObjectClassName());
	}

	/**
	 * Delegates to DaoArguments.hasWhere, so text not starting with SELECT gets " and ".
	 */
	protected String getWhereOrAnd(String sql) {
		if (daoArguments.hasWhere(sql)) {
			return " and ";
		} else {
			return " where ";
		}
	}

	/**
	 * Sets each element's value to query.getSumOf of its name; a null or empty list leaves the
	 * query untouched.
	 */
	public static void sumByQuery(BizObjectQuery query, List<DataElement> sumFields) throws Exception {
		if ((sumFields == null) || (sumFields.size() == 0))
			return;
		for (int i = 0; i < sumFields.size(); i++) {
			DataElement sumField = sumFields.get(i);
			double dValue = query.getSumOf(sumField.getName());
			sumField.setValue(dValue);
		}
	}
}
