/*
 * Turns a request head's paging, filter fields and order fields into JQL text appended to a
 * caller's base query, plus the values bound to that text. createQuery appends conditions built by
 * getStringCondition, then the caller's group by, then getStringOrder's order clause, creates the
 * query, applies offset and limit, and finally binds values through setQueryParameter. Both the
 * text builder and the binder keep only fields accepted by isJboAttribute and derive the same
 * ":mq_" parameter names, so the two passes must stay in step. Field renaming, for example by
 * JBODao.map, has to happen before createQuery because the attribute check uses the current names.
 */
package com.velvora.osf.ow.common;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObjectClass;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.StringX;
import com.velvora.awe.util.FormatHelp;
import com.velvora.osf.message.AppHead;
import com.velvora.osf.message.FilterField;
import com.velvora.osf.message.OrderField;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DaoArguments {

	/**
	 * Both start at 0. An offset of 0 means setFirstResult is never called, and a limit of 0 reads
	 * as 1000 through getLimit.
	 */
	int offset = 0;
	int limit = 0;

	/**
	 * Handed out as the live map by getCodes; no method in this class reads or fills it.
	 */
	private Map<String,String[]> codes = new HashMap<String,String[]>();
    public Map<String,String[]> getCodes() {
        return codes;
    }
	
	/**
	 * When false, createQuery adds neither filter conditions nor order fields, but it still
	 * applies paging and still runs setQueryParameter for the filter fields.
	 */
	private boolean appendConditionAndOrder = true;
	private List<OrderField> orderFields = new ArrayList<OrderField>();
	private List<FilterField> filterFields = new ArrayList<FilterField>();
	// Request filter and order names that the query may use besides the business object's attributes
	// (the catalog fields as mapped); any other name is left out of the query.
	private List<String> fieldNames = new ArrayList<String>();
	
	/**
	 * Both take the head's summary settings in the AppHead constructor and are only handed back
	 * through their getters here.
	 */
	private int sumFlag = 0;
	private List<DataElement> summaryFields = new ArrayList<DataElement>();
	
	public int getSumFlag() {
		return sumFlag;
	}

	public List<DataElement> getSummaryFields() {
		return summaryFields;
	}
	
	public void setAppendConditionAndOrder(boolean appendConditionAndOrder) {
		this.appendConditionAndOrder = appendConditionAndOrder;
	}
	
	public List<String> getFieldNames() {
		return fieldNames;
	}

	public List<FilterField> getFilterFields() {
		return filterFields;
	}

	public void setFilterFields(List<FilterField> filterFields) {
		this.filterFields = filterFields;
	}

	public DaoArguments() {

	}

	/**
	 * Takes paging, order, filter and summary settings from the head; fieldNames and codes stay
	 * empty, and appendConditionAndOrder stays true.
	 */
	public DaoArguments(AppHead appHead) {
		offset = appHead.getFirstRow();
		limit = appHead.getMaxRows();
		orderFields = appHead.getOrderFields();
		filterFields = appHead.getFilterFields();
		sumFlag = appHead.getSummaryFlag();
		summaryFields = appHead.getSummaryFields();
	}

	public List<OrderField> getOrderFields() {
		return orderFields;
	}
	
	/**
	 * Matches case-insensitively and returns the first hit; returns null when the list is null or
	 * has no match.
	 */
	public FilterField getFilterField(String name){
		if(filterFields == null) return null;
		for(FilterField obj:getFilterFields()){
			if(obj.getName().equalsIgnoreCase(name)){
				return obj;
			}
		}
		return null;
	}

	public OrderField getOrderField(String name){
		if(orderFields == null) return null;
		for(OrderField obj:getOrderFields()){
			if(obj.getName().equalsIgnoreCase(name)){
				return obj;
			}
		}
		return null;
	}
	
	public void setOrderFields(List<OrderField> orderFields) {
		this.orderFields = orderFields;
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public int getLimit() {
		// An unset limit of 0 becomes 1000 rows, so every paged query is capped. A negative limit
		// passes through unchanged, and setQueryOffsetLimit then skips setMaxResults.
		return limit == 0 ? 1000 : limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * Builds text such as " order by a asc,b desc" from the order fields that pass isJboAttribute.
	 * The first kept field opens the clause, so skipped fields leave no stray comma, and the
	 * result is empty when none pass.
	 */
	private String getStringOrder(BizObjectClass boc) {
		StringBuffer jql = new StringBuffer();
		if (orderFields != null && orderFields.size() > 0) {
			int i = 0;
			for (OrderField of : orderFields) {
				if (isJboAttribute(boc, of.getName())) {
					String sOrder = of.isAsc() ? "asc" : "desc";
					if (i > 0) {
						jql.append(",");
					}else
						jql.append(" order by ");
					jql.append(of.getName() + " " + sOrder);
					i++;
				}
			}

		}
		return jql.toString();
	}

	private String getStringConditionAndOrder(BizObjectClass boc, String initJql) throws Exception{
		String jql = "";
		jql += getStringCondition(boc, initJql);
		jql += getStringOrder(boc);
		return jql;
	}

	/**
	 * Example: "select * from t" has no WHERE and yields false, so the caller opens with " where
	 * ". Text not starting with SELECT counts as already filtered and yields true. The match runs
	 * over the whole upper-cased statement.
	 */
	protected boolean hasWhere(String sql) {
		//判断是否有where条件（即判断该语句select 之后的部分是否存在where字串）
		sql = sql.toUpperCase().trim();
		//必须以select开头才需要判断
		if(!sql.startsWith("SELECT ") && !sql.startsWith("SELECT\t")){
			return true;
		}
		// Requiring whitespace on both sides keeps names that merely contain WHERE from matching.
		Pattern p = Pattern.compile("\\s+WHERE\\s+");
		Matcher m = p.matcher(sql);
		return m.find();
	}

	private void appendStringCondition(BizObjectClass boc, StringBuffer queryCondition,String preStr, String colName, int option, String startValue, String endValue) {
		// 代替jql特殊字符
		String bindColName = colName.replace(".", "_");

		// This decoded value is used only to test for emptiness and to split option 4.
		// setQueryParameter decodes the bound values again on its own.
		if(startValue!=null){
			startValue = URLDecoder.decode(startValue);
		}		
		// Range options 2, 3 and 5: with both ends set the column uses "between :mq_x0 and
		// :mq_x1", with only a start it uses ">=" on suffix 0, and with only an end it uses "<="
		// on suffix 1. With neither end set, nothing is appended.
		if ((option == 2 || option == 3 || option == 5)) {
			if (!StringX.isEmpty(startValue)) {
				if (!StringX.isEmpty(endValue)) {
					queryCondition.append(preStr).append(colName + " between :mq_" + bindColName + "0 and :mq_" + bindColName + "1 ");
				} else {
					queryCondition.append(preStr).append(colName + " >= :mq_" + bindColName + "0 ");
				}
			} else {
				if (!StringX.isEmpty(endValue)) {
					queryCondition.append(preStr).append(colName + " <= :mq_" + bindColName + "1 ");
				}
			}
		} else {
			// All other options need a non-empty start value; otherwise the field adds no
			// condition.
			if (!StringX.isEmpty(startValue)) {
				switch (option) {
				case  0:
					// 精确查询
					queryCondition.append(preStr).append(colName + " = :mq_" + bindColName + " ");
					break;
				case  1:
					// 模糊查询
					queryCondition.append(preStr).append(colName + " like :mq_" + bindColName + " ");
					break;
				case  10:
					// 模糊查询（首尾模糊）
					queryCondition.append(preStr).append(colName + " like :mq_" + bindColName + " ");
					break;
				// Example: start "a,b|c" gives " in (:mq_x_0, :mq_x_1, :mq_x_2)".
				// setQueryParameter splits on the same regex, so the placeholders and the bound
				// values line up.
				case  4:
					StringBuffer columnsin = new StringBuffer();
					columnsin.append("(");
					String[] values = startValue.split("[,|]");
					for (int i = 0; i < values.length; i++) {
						if (i != 0)
							columnsin.append(", ");
						columnsin.append(":mq_" + bindColName + "_" + i);
					}
					columnsin.append(")");
					queryCondition.append(preStr).append(colName + " in " + columnsin.toString() + " ");
					break;
				default:
					// 精确查询
					queryCondition.append(preStr).append(colName + " = :mq_" + bindColName + " ");
				}
			}
		}
	}
	
	
	
	/**
	 * tempSql holds the base text plus the conditions added so far. Rechecking hasWhere on it
	 * makes the first condition open with " where " when the base has none, and every later one
	 * open with " and ".
	 */
	private String getStringCondition(BizObjectClass boc,String initJql) throws Exception {
		StringBuffer jql = new StringBuffer();
		if (filterFields != null && filterFields.size() > 0) {
			String tempSql = initJql;
			for (FilterField ff : filterFields) {
				if (isJboAttribute(boc, ff.getName())) {
					String sColName = ff.getName();
					int iOption = ff.getOption();
					String sStartValue = ff.getStartValue();
					// The literal "undefined" from the request counts as an empty value.
					if ("undefined".equals(sStartValue))
						sStartValue = "";
					String sEndValue = ff.getEndValue();
					if ("undefined".equals(sEndValue))
						sEndValue = "";
					boolean bHasWhere = hasWhere(tempSql);
					String preStr = bHasWhere ? " and " : " where ";
					appendStringCondition(boc, jql, preStr, sColName, iOption, sStartValue, sEndValue);
					tempSql = initJql + jql.toString();
					ARE.getLog(this.getClass()).debug("tempSql="+tempSql);
				}
			}
		}
		return jql.toString();
	}

	/**
	 * Names listed in fieldNames are accepted first, compared case-insensitively, then the
	 * business object's attributes are checked. A null name is always rejected.
	 */
	private boolean isJboAttribute(BizObjectClass boc, String fieldName) {
		if (fieldName == null) return false;
		for (String name : fieldNames) {
			if (name.equalsIgnoreCase(fieldName)) return true;
		}
		return boc.indexOfAttribute(fieldName) >= 0;
	}

	/**
	 * getLimit never returns 0, so setMaxResults is called for any limit that is not negative.
	 */
	private void setQueryOffsetLimit(BizObjectQuery query) throws Exception {
		if (getOffset() > 0) {
			query.setFirstResult(getOffset());
		}
		if (getLimit() > 0) {
			query.setMaxResults(getLimit());
		}

	}

	public BizObjectQuery createQuery(BizObjectManager bom, String jql) throws Exception {
		return createQuery(bom, jql, "", "",true);
	}

	public BizObjectQuery createQuery(BizObjectManager bom, String jql, String orderBy, String groupBy) throws Exception {
		return createQuery(bom, jql, orderBy, groupBy,true);
	}

	public BizObjectQuery createCountQuery(BizObjectManager bom, String jql, String orderBy, String groupBy) throws Exception {
		return createQuery(bom, jql, orderBy, groupBy,false);
	}

	public BizObjectQuery createCountQuery(BizObjectManager bom, String jql) throws Exception {
		return createQuery(bom, jql, "", "",false);
	}

	/**
	 * Steps run in a fixed order: conditions, then group by, then order fields, so that any order
	 * by follows the group by. For a count query (needOrder false), order fields and paging are
	 * skipped. Example: base "select * from O", filter code option 0 with value "7", and group-by
	 * text "group by a" give "select * from O where code = :mq_code  group by a".
	 */
	private BizObjectQuery createQuery(BizObjectManager bom, String jql, String orderBy, String groupBy, boolean needOrder) throws Exception {
		if (appendConditionAndOrder) {
			// 增加查询条件与排序条件
			jql += getStringCondition(bom.getManagedClass(), jql);
		}
		if (null != groupBy && groupBy.trim().length() > 0) {
			jql += " " + groupBy;
		}
		if (appendConditionAndOrder && needOrder) {
			jql += getStringOrder(bom.getManagedClass());
		}
		// 未指定排序字段时使用传入的orderBy
		if ((null == getOrderFields() || getOrderFields().size() == 0) && null != orderBy && orderBy.trim().length() >0) {
			jql += " " + orderBy;
		}
		BizObjectQuery query = bom.createQuery(jql);
		// A count query answers one row: it is not paged.
		if (needOrder)
			setQueryOffsetLimit(query);

		// 设置查询条件绑定参数
		setQueryParameter(bom.getManagedClass(), query);

		return query;
	}

	/**
	 * Selects fields with the same isJboAttribute test as getStringCondition, so each placeholder
	 * in the text receives a value. Values are decoded as UTF-8 before binding.
	 */
	private void setQueryParameter(BizObjectClass boc, BizObjectQuery query) throws Exception {
		if (filterFields != null && filterFields.size() > 0) {
			for (FilterField ff : filterFields) {
				if (isJboAttribute(boc, ff.getName())) {
					String sColName = ff.getName();
					int iOption = ff.getOption();
					String sStartValue = ff.getStartValue();
					if ("undefined".equals(sStartValue))
						sStartValue = "";					
					if(sStartValue!=null){
						sStartValue = URLDecoder.decode(sStartValue,"UTF-8");
					}					
					String sEndValue = ff.getEndValue();
					if ("undefined".equals(sEndValue))
						sEndValue = "";
					if(sEndValue!=null){
						sEndValue = URLDecoder.decode(sEndValue,"UTF-8");
					}					
					this.setQueryParameter(query, sColName, iOption, sStartValue, sEndValue);
				}
			}
		}
	}

	/**
	 * Value types follow the option. Option 5 parses dates with FormatHelp.FORMAT_DATE, 3 binds
	 * strings, and 2 binds doubles after commas are removed ("1,200.5" becomes 1200.5). Option 4
	 * binds each split piece, 1 binds start + "%", 10 binds "%" + start + "%", and any other
	 * option binds the exact value.
	 */
	private void setQueryParameter(BizObjectQuery query, String colName, int option, String startValue, String endValue) {
		String bindColName = colName.replace(".", "_");
		if (option == 5) {
			if (!StringX.isEmpty(startValue))
				query.setParameter("mq_" + bindColName + "0", StringX.parseDate(startValue, FormatHelp.FORMAT_DATE));
			if (!StringX.isEmpty(endValue))
				query.setParameter("mq_" + bindColName + "1", StringX.parseDate(endValue, FormatHelp.FORMAT_DATE));
		}else if (option == 3) {
			if (!StringX.isEmpty(startValue))
				query.setParameter("mq_" + bindColName + "0", startValue);
			if (!StringX.isEmpty(endValue))
				query.setParameter("mq_" + bindColName + "1", endValue);
		} else if (option == 2) {
			if (!StringX.isEmpty(startValue))
				query.setParameter("mq_" + bindColName + "0", Double.parseDouble(startValue.replace(",", "")));
			if (!StringX.isEmpty(endValue))
				query.setParameter("mq_" + bindColName + "1",Double.parseDouble(endValue.replace(",", "")));
		} else if (option == 4) {
			String[] values = StringX.isEmpty(startValue) ? new String[0] : startValue.split("[,|]");
			for (int i = 0; i < values.length; i++) {
				query.setParameter("mq_" + bindColName + "_" + i, values[i]);
			}
		} else {
			if (option == 1) {
				//模糊查询（前模糊）
				query.setParameter("mq_" + bindColName, startValue + "%");
			}else if(option == 10){
				//模糊查询（前后模糊）
				query.setParameter("mq_" + bindColName, "%" + startValue + "%");
			}else {
				//精确查询
				query.setParameter("mq_" + bindColName, startValue);
			}
		}
	}
}
