/*
 * Builds list queries from a catalog definition and runs them as a full result list, a row stream,
 * a total count or plain SQL text. The constructor collects the ":name" placeholders in the
 * catalog's where clause into conditionParams and registers each catalog item as a field name.
 * Each query entry point then maps request order and filter names to table-qualified columns and
 * assembles the select, from and where text from the catalog items. It binds every placeholder
 * from the request Json before running. The model, conditionParams and the inherited daoArguments
 * are shared state across these calls.
 */
package com.velvora.osf.ow.dao;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.jbo.QueryResult;
import com.velvora.are.jbo.QueryResultHandler;
import com.velvora.are.jbo.impl.BizObjectTableMapper;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.osf.message.AppHead;
import com.velvora.osf.message.FilterField;
import com.velvora.osf.message.OrderField;
import com.velvora.osf.ow.common.CatalogModel;
import com.velvora.osf.ow.common.DaoArguments;
import com.velvora.osf.ow.common.JBODao;
import com.velvora.osf.ow.common.LibraryModel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OWListDao extends JBODao {

	private CatalogModel model;
	/**
	 * Holds placeholder names without their leading colon; it is filled once in the constructor,
	 * and a Set keeps a repeated placeholder only once.
	 */
	private Set<String> conditionParams;// 模板中需要替换的参数

	public CatalogModel getModel() {
		return model;
	}
	
	
	public Set<String> getConditionParams() {
		return conditionParams;
	}
	
	protected OWListDao(AppHead<?> requestAppHead) {
		super(requestAppHead);
	}

	public OWListDao(AppHead<?> requestAppHead,CatalogModel model) throws Exception{
		this(requestAppHead);
		this.model = model;
		this.conditionParams = new HashSet<String>();
		// The pattern takes a colon followed by letters, digits, underscores or percent signs, so
		// "a.id=:objId and b.n like :kw%" yields objId and kw%.
		createConditionParams(model.getJboWhere(), "\\:[a-zA-Z0-9_%]+");
		// An item with table "T" and column "X" is registered as "T.X", and an item with no table
		// name is registered by its bare column; nothing is registered when the superclass left
		// daoArguments null.
		if(daoArguments != null){
			for(LibraryModel lm : model.getItems())
				daoArguments.getFieldNames().add(StringX.isEmpty(lm.getTableName()) ? lm.getColName() : lm.getTableName()+"."+lm.getColName());
		}
	}
	
	public OWListDao(AppHead<?> requestAppHead,String dono) throws Exception{
		this(requestAppHead,CatalogModel.getCatalog(dono));
		
	}
	
	public List<BizObject> query(Json obj)throws Exception {
		return query(obj,false);
	}
	
	/**
	 * Looks up a code list for every item that has both an edit source and a source type, with no
	 * language. It stores each non-empty list under the upper-cased column name, and items missing
	 * either value are skipped.
	 */
	private void setCodes() throws Exception {
		
		List<LibraryModel> items = model.getItems();
		if(items == null || items.size() <=0 ) return;
		for(int i=0;i<items.size();i++){
			LibraryModel item = items.get(i);
			if(item.getColEditSource()==null || item.getColEditSourceType()==null) continue;
			String[] codes = getCodes(item.getColEditSource(),item.getColEditSourceType(),null);
			if(codes != null && codes.length > 0){
				daoArguments.getCodes().put(item.getColName().toUpperCase(),codes);
			}
		}
	}
	
	/**
	 * Copies only the placeholder keys out of p, so any other request values are dropped.
	 */
	public Json createParams(Json p){
		Set<String> params = getConditionParams();
		Json paramValues = Json.createObject();
		if(params !=null && params.size() >0){
			for (String sKey : params) {
				paramValues.putElement(sKey, p.getValue(sKey));
			}
		}
		return paramValues;
	}
	/**
	 * mapFilterFields must run before createQuery so that mapped column names reach the query, and
	 * daoArguments must exist before setCodes writes into it.
	 */
	public BizObjectQuery createBizObjectQuery(Json obj)throws Exception {
		if(model == null) return null;
		
		mapFilterFields();
		String order = StringX.isEmpty(model.getJboOrder()) ? "" : " order by " + model.getJboOrder();
		String group = StringX.isEmpty(model.getJboGroup()) ? "" : " group by " + model.getJboGroup();

		if(daoArguments == null)
			daoArguments = new DaoArguments();
		
		
		setCodes();
		
		BizObjectQuery query = createQuery(getSql(), order, group);
	    

	    //替换查询条件参数值
	    for (String sKey:conditionParams) {
	    	// A placeholder with no request value stops the query with an exception naming that
	    	// parameter; each value is bound as its string form.
	    	if(obj.getValue(sKey)==null)
	    		throw new Exception("参数"+sKey+"值为空");
	    	query.setParameter(sKey, obj.getValue(sKey).toString());
	    }
	    
	    // Summary totals are added only when the sum flag is exactly 1.
	    if(daoArguments.getSumFlag() == 1){
			List<DataElement> summaryFields = daoArguments.getSummaryFields();
			sumByQuery(query,summaryFields);
		}
		return query;
	}
	
	/**
	 * 查询符合条件对象列表
	 * @param obj 查询参数
	 * @param update 是否加锁
	 * @return BizObject List
	 * @throws Exception
	 */
	public List<BizObject> query(Json obj,boolean update)throws Exception {
		BizObjectQuery query = createBizObjectQuery(obj);
		if(query==null)
			return null;
		return query.getResultList(update);
	}
	
	/**业务对象方式可获取字典中文名称
	 * @return Map<字段名称（大写），代码列表>
	 */
	public Map<String, String[]> getCodes() {
		return this.daoArguments.getCodes();
	}
	
	/**
	 * Builds the same query as createBizObjectQuery but skips code loading and summaries, then
	 * hands the rows to the handler through forEach without locking.
	 */
	public void queryByStream(Json obj, QueryResultHandler handler)throws Exception {
		if(model == null) return;
		
		mapFilterFields();
		String order = StringX.isEmpty(model.getJboOrder()) ? "" : " order by " + model.getJboOrder();
		String group = StringX.isEmpty(model.getJboGroup()) ? "" : " group by " + model.getJboGroup();

		if(daoArguments == null)
			daoArguments = new DaoArguments();

		
		BizObjectQuery query = createQuery(getSql(), order, group);
	    

	    //替换查询条件参数值
	    for (String sKey:conditionParams) {
	    	if(obj.getValue(sKey)==null)
	    		throw new Exception("参数"+sKey+"值为空");
	    	query.setParameter(sKey, obj.getValue(sKey).toString());
	    }
	    query.forEach(handler, false);
	}
	
	/**
	 * With jboQuery true, the SQL keeps the business-object from clause and uses the "v." alias
	 * prefix; with false, it converts the from clause to physical table names.
	 */
	public String getQuerySql(boolean jboQuery) throws Exception{
		if(model == null) return "";
		
		mapFilterFields();
		return getSql(jboQuery);
	}
	
	/**
	 * 根据catalog中的定义映射过滤字段名称为物理表字段
	 */
	private void mapFilterFields(){
		Map<String,String> mapFields = new HashMap<String,String>();
		//映射排序字段
		List<OrderField> orderFields = getOrderFields();
    	if( orderFields !=null && orderFields.size() >0){
    		for(OrderField of : orderFields){
    			String filerName = of.getName();
    			LibraryModel lm = model.getItemByName(filerName);
    			if(lm != null){
    				if(lm.getTableName()!=null && lm.getTableName().length() > 0){
    					mapFields.put(filerName, lm.getTableName()+"."+lm.getColName());
    				}
    			}
    		}
    	}
    	//映射过滤字段
    	List<FilterField> filterFields = daoArguments.getFilterFields();
    	if(filterFields != null && filterFields.size() > 0){
    		for(FilterField ff : filterFields){
    			String filerName = ff.getName();
    			LibraryModel lm = model.getItemByName(filerName);
    			if(lm != null){
    				if(lm.getTableName()!=null && lm.getTableName().length() > 0){
    					mapFields.put(filerName, lm.getTableName()+"."+lm.getColName());
    				}
    			}
    		}
    	}
    	if(mapFields.size() > 0){
    		this.map(mapFields);
    	}
	}
	
	public int count(Json obj)throws Exception {
		return count(obj,false);
	}
	
	/**
	 * When the request carries its own order fields, the catalog ordering is left out of the count
	 * query.
	 */
	public int count(Json obj,boolean mapFilterFields)throws Exception {
		if(model == null) return 0;
		
		if(mapFilterFields)
			mapFilterFields();
		
		String order = "";
		//请求中没有排序字段时使用模板定义的排序
		if(getOrderFields()==null || getOrderFields().size() ==0 ){
			order = StringX.isEmpty(model.getJboOrder()) ? "" : " order by " + model.getJboOrder();
		}
		String group = StringX.isEmpty(model.getJboGroup()) ? "" : " group by " + model.getJboGroup();

	    
	  //替换查询条件参数
	  	BizObjectQuery query = createQuery(getSql(), order, group);
		
	  	for (String sKey:conditionParams) {
	    	query.setParameter(sKey, obj.getValue(sKey).toString());
	    }
	  	
	  	// The total is read from getTotalCount on a query with a small result limit set.
	  	return query.setResultLimit(new QueryResult.Limit(
	  			2,
	  			0, 0)).getTotalCount();
	}
	
	private String getSql()throws Exception{
		return getSql(true);
	}
	
	/**
	 * Emits one column per kept item, and i counts the emitted columns so commas go only between
	 * them. With table "T", item actual "NAME" and column "name" gives "T.NAME". Actual "SUM(AMT)"
	 * with column "total" gives "T.SUM(AMT) as v.total" for a business-object query.
	 */
	private String getSql(boolean jboQuery)throws Exception{
		String prefix = jboQuery ? "v." : "";
		StringBuffer select = new StringBuffer();
		select.append("select ");
		int i = 0;
		for (LibraryModel lm : model.getItems()) {
			String tableName = lm.getTableName();
			int dot1 = lm.getColActualName().indexOf(".");
			int paren = lm.getColActualName().indexOf("(");
			// An actual name with a dot before a parenthesis is recorded as a virtual field and
			// left out of the select. A plain "t.col" has no "(", so paren is -1 and the column is
			// kept.
			if (!StringX.isEmpty(lm.getColActualName()) && dot1 > -1 && dot1 < paren) {
				// Items recorded here are added to the model's virtual field list on every call
				// that builds the SQL.
				model.getVirtualField().add(lm.getColName());
				continue;
			}
			if (i > 0)
				select.append(",");
			select.append(StringX.isEmpty(tableName) ? "" : tableName + ".");
			i++;
			if (!StringX.isEmpty(lm.getColActualName()) && paren > -1) {
				select.append(lm.getColActualName() + " as " + prefix
						+ lm.getColName());
			} else {
				if (lm.getColActualName().equalsIgnoreCase(lm.getColName())) {
					select.append(lm.getColActualName());
				} else {
					select.append(lm.getColActualName() + " as " + prefix
							+ lm.getColName());
				}
			}
		}
		// An empty catalog from clause falls back to "O".
		String from = StringX.isEmpty(model.getJboFrom()) ? "O"
				: model.getJboFrom();
		if(StringX.isEmpty(from))
			from = "";
		else if(jboQuery)
			from = " from "+from;
		else
			from = " from "+convert2OrigFromSql(from);
		String where = StringX.isEmpty(model.getJboWhere()) ? "" : " where "
				+ model.getJboWhere();
		
		// The select, from and where parts are joined with single spaces, and group and order are
		// left to createQuery.
		return select.toString()+" "+from+" "+where;
	}
	
	//将BizOBjectQuery from子句转化为原生sql的from子句
	private String convert2OrigFromSql(String from) throws Exception{
		// Splits the from text on commas and then on whitespace, keeping the second token as the
		// alias. "O" in any case becomes the physical table of the catalog's class, and a name
		// containing a dot is resolved through getPhysicalTableName. For example, "jbo.a.B x,O"
		// becomes B's table plus " x", a comma, then the class's table.
		StringBuffer result = new StringBuffer();
		from = from.trim();
		//获取表名
		String[] tables = from.split("\\,");
		if(tables.length == 0)
			return from;
		for(int i=0;i<tables.length;i++){
			//获取别名
			String[] tableParts = tables[i].split("\\s+");
			if(i>0) result.append(",");
			if("o".equalsIgnoreCase(tableParts[0])){
				result.append(getPhysicalTableName(model.getJboClass())+" ");
			}else{
				if(tableParts.length == 1){
					if(tableParts[0].indexOf(".") > -1){
						result.append(getPhysicalTableName(tableParts[0])+" ");
					}else{
						result.append(tableParts[0]+" ");
					}
				}else{
					if(tableParts[0].indexOf(".") > -1)
						result.append(getPhysicalTableName(tableParts[0])+" "+tableParts[1]);
					else
						result.append(tableParts[0]+" "+tableParts[1]);	
				}
					
			}
		}
		return result.toString();
	}
	
	/**
	 * Returns the mapped table only when the manager is a BizObjectTableMapper; otherwise the
	 * given name comes back unchanged.
	 */
	private String getPhysicalTableName(String jboTableName) throws Exception{
		BizObjectManager manager = JBOFactory.getBizObjectManager(jboTableName);
		if(manager instanceof BizObjectTableMapper){
			BizObjectTableMapper mapper = (BizObjectTableMapper)manager;
			return mapper.getTable();
		}else{
			return jboTableName;
		}
	}

	@Override
	protected String getBizObjectClassName() throws Exception {
		return model.getJboClass();
	}
	
	private void createConditionParams(String body,String reguPattern)throws Exception{
		 // 使用Pattern类的compile方法将给定的正则表达式编译并赋予给Pattern类   
		Pattern pattern = Pattern.compile(reguPattern);   
	    // 使用Pattern类的matcher方法生成一个Matcher对象   
	    Matcher matcher = pattern.matcher(body);   
	    while (matcher.find()) {   
	    	// The pattern has no capture groups, so groupCount is 0 and only the whole match is
	    	// taken, minus its colon.
	    	for (int i = 0; i <= matcher.groupCount(); i++) {   
	    		conditionParams.add(matcher.group(i).substring(1));
		      // 调用Matcher对象的group()方法 返回由以匹配的输入子序列   
	    	}   
	    }   
	}
	
	/**
	 * Static pass-through to CatalogModel.getCodes, which setCodes calls with a null language.
	 */
	public static String[] getCodes(String code,String type,String language)throws Exception{
		return CatalogModel.getCodes(code, type, language);
	}

}
