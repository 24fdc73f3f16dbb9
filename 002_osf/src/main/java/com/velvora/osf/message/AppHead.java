/*
 * Holds the application header of a message: request, response and reversal serial numbers, the
 * service type, paging values, count and summary flags, lists of summary, filter and order fields,
 * and a typed extension-field object. A static FieldMeta tree, built once when the class loads,
 * describes the header layout and is shared by all instances. The boolean passed to a constructor
 * fixes which JSON model backs the extension fields, and the string accessors for those fields
 * branch on it, casting to OsfJsonObject or StrictJSONObject. Cloning copies the three field lists
 * so that list edits on a clone stay separate from the original.
 */
package com.velvora.osf.message;

import com.velvora.are.AREException;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.json.Json;
import com.velvora.are.util.json.JSONElement;
import com.velvora.are.util.json.JSONObject;
import com.velvora.osf.FieldMeta;
import com.velvora.osf.OsfFieldObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用请求头，支持JSON数据元素
 */
public class AppHead<T extends OsfFieldObject> implements Cloneable{
	
	private static final long serialVersionUID = 1L;
	//--常量(Field)类型：服务类型
	public static final int SERVICE_TYPE_NORMAL=0;	//正常
	public static final int SERVICE_TYPE_REVERSAL=1;//冲正

	//--常量:统计标志
	public static final int COUNT_FLAG_NONE=0;		//不进行总笔数统计
	public static final int COUNT_FLAG_FIRSTTIME=1;	//仅第一次统计
	public static final int COUNT_FLAG_EVERYTIME=2;	//每次统计
	
	//--常量:汇总标志
	public static final int SUMMARY_FLAG_NONE=0;		//不汇总
	public static final int SUMMARY_FLAG_FIRSTTIME=1;	//仅第一次汇总
	public static final int SUMMARY_FLAG_EVERYTIME=2;	//每次汇总
	
	private String     requestSerialNo;		//--服务请求流水号
	private String     responseSerialno;	//--服务返回流水号

	private int serviceType=SERVICE_TYPE_NORMAL;  //服务类型
	private String    reversalSerialNo; //--原服务流水号

	private int detailLevel=0;			//--报文明细级别
	private int summaryFlag=SUMMARY_FLAG_NONE;	//--汇总标志：不汇总0/第一次统计1/每次统计2
	private int countFlag=COUNT_FLAG_NONE;      //--总笔数统计标志：不统计0/第一次统计1/每次统计2
	/**
	 * Starts as an empty list rather than null, so addSummaryField works on a fresh header;
	 * setSummaryFields replaces the list object itself.
	 */
	private List<DataElement> summaryFields = new ArrayList<DataElement>(); //--汇总字段
	private int firstRow=0;     		//--返回开始记录序号
	private int maxRows=0;      		//--返回记录条数
	private int totalRows;         //--总笔数
	private int returnRows;        //--返回记录数
	/**
	 * One tree for the whole class, filled in the static block below and handed out by
	 * _getAppHeadMeta.
	 */
	private static FieldMeta appHeadFieldMeta = new FieldMeta();

	static{
		appHeadFieldMeta.setType("object");
		appHeadFieldMeta.setName("appHead");
		// Must run before the first appendFieldMeta call, because that method adds to this list
		// through getChildren.
		appHeadFieldMeta.setChildren(new ArrayList<FieldMeta>());
		appendFieldMeta(appHeadFieldMeta,"requestSerialNo", "服务请求流水号", "STRING", "");
		appendFieldMeta(appHeadFieldMeta,"responseSerialno", "服务返回流水号", "STRING", "10");
		appendFieldMeta(appHeadFieldMeta,"serviceType", "服务类型", "INT", "10");
		appendFieldMeta(appHeadFieldMeta,"reversalSerialNo", "需冲正的原服务流水号", "STRING", "10");
		appendFieldMeta(appHeadFieldMeta,"summaryFlag", "汇总标志", "INT", "10");
		// The three OBJECT[] entries each get their own child list describing one array item, e.g.
		// a summary item is a STRING name plus a DOUBLE value, and an order item is a STRING name
		// plus a BOOLEAN asc.
		FieldMeta summaryFields = appendFieldMeta(appHeadFieldMeta,"summaryFields", "数字汇总字段", "OBJECT[]", "");
		List<FieldMeta> list = new ArrayList<FieldMeta>();
		FieldMeta summaryName = new FieldMeta("name", "汇总字段", "STRING", "", null);
		FieldMeta summaryValue = new FieldMeta("value", "汇总值", "DOUBLE", "", null);
		list.add(summaryName);
		list.add(summaryValue);
		summaryFields.setChildren(list);
		
		FieldMeta filterFields = appendFieldMeta(appHeadFieldMeta,"filterFields", "查询字段", "OBJECT[]", "");
		List<FieldMeta> listFilter = new ArrayList<FieldMeta>();
		FieldMeta filterName = new FieldMeta("name", "查询字段", "STRING", "", null);
		FieldMeta filterStart = new FieldMeta("startValue", "开始值", "STRING", "", null);
		FieldMeta filterEnd = new FieldMeta("endValue", "结束值", "STRING", "", null);
		FieldMeta filterOp = new FieldMeta("option", "查询选项", "int", "", null);
		listFilter.add(filterName);
		listFilter.add(filterStart);
		listFilter.add(filterEnd);
		listFilter.add(filterOp);
		filterFields.setChildren(listFilter);
		
		FieldMeta orderFields = appendFieldMeta(appHeadFieldMeta,"orderFields", "排序字段", "OBJECT[]", "");
		List<FieldMeta> listOrder = new ArrayList<FieldMeta>();
		FieldMeta orderName = new FieldMeta("name", "排序字段", "STRING", "", null);
		FieldMeta orderAsc = new FieldMeta("asc", "是否升序", "BOOLEAN", "", null);
		listOrder.add(orderName);
		listOrder.add(orderAsc);
		orderFields.setChildren(listOrder);
		
		appendFieldMeta(appHeadFieldMeta,"firstRow", "返回开始记录序号", "INT", "");
		appendFieldMeta(appHeadFieldMeta,"maxRows", "返回最大记录数", "INT", "");
		appendFieldMeta(appHeadFieldMeta,"totalRows", "总笔数", "INT", "");
		appendFieldMeta(appHeadFieldMeta,"returnRows", "返回笔数", "INT", "");
	}
	/**
	 * Builds a child FieldMeta with a null last argument, appends it to head's children and
	 * returns it, so callers can attach grandchildren as the OBJECT[] entries do.
	 */
	private static FieldMeta appendFieldMeta(FieldMeta head, String name, String label,String type,String length){
		FieldMeta fm = new FieldMeta(name, label, type, length, null);
		head.getChildren().add(fm);
		return fm;
	}
	/**
	 * 获取应用头字段元数据
	 * @return
	 */
	public static FieldMeta _getAppHeadMeta(){
		// Returns the same static instance on every call, so a change made through it is seen by
		// every later caller.
		return appHeadFieldMeta;
	}
	/**
	 * Like summaryFields, these start empty; clone gives the copy its own lists.
	 */
	private List<OrderField> orderFields = new ArrayList<OrderField>();
	private List<FilterField> filterFields = new ArrayList<FilterField>();
	
	//扩展字段
	private FieldMeta exFieldsMeta;
	/**
	 * Backed by an OsfJsonObject or a StrictJSONObject depending on isVersion2; getJsonExFields
	 * and getJSONExFields cast to the matching one.
	 */
	private T exFields;
	/**
	 * true selects the Json-based model and false the JSONObject-based one; it is assigned only in
	 * the constructors.
	 */
	private boolean isVersion2;
	
	/**
	 * 构造函数,构造时初始化空的扩展字段
	 */
	public AppHead(boolean newJson){
		//初始化扩展字段
		try {
			isVersion2 = newJson;
			if (newJson) {
				// This constructor does not assign exFieldsMeta, so the object is created with its
				// current null value.
				this.exFields = (T) OsfJsonObject.createObject(Json.createObject(), exFieldsMeta);
			} else {
				this.exFields = (T) StrictJSONObject.createObject(JSONObject.createObject());
			}
		} catch (AREException e) {
			// On AREException the trace is printed and construction carries on, leaving exFields
			// null.
			e.printStackTrace();
		}
	}
	

	public AppHead(FieldMeta exMeta,boolean newJson){
		//初始化扩展字段
		isVersion2 = newJson;
		exFieldsMeta = exMeta;
		if (newJson) {
			// Builds the extension object from exMeta with the builder of the chosen model and
			// keeps its value; exMeta is dereferenced here, so it must not be null.
			this.exFields = (T) exMeta.buildJsonElement(false).getValue();
		} else {
			this.exFields = (T) exMeta.buildJSONElement(false).getValue();
		}
	}
	
	public String getRequestSerialNo() {
		return requestSerialNo;
	}
	public void setRequestSerialNo(String requestSerialNo) {
		this.requestSerialNo = requestSerialNo;
	}

	public String getResponseSerialno() {
		return responseSerialno;
	}

	public void setResponseSerialno(String responseSerialno) {
		this.responseSerialno = responseSerialno;
	}

	public int getServiceType() {
		return serviceType;
	}

	public void setServiceType(int serviceType) {
		this.serviceType = serviceType;
	}

	public String getReversalSerialNo() {
		return reversalSerialNo;
	}

	public void setReversalSerialNo(String reversalSerialNo) {
		this.reversalSerialNo = reversalSerialNo;
	}

	
	public int getDetailLevel() {
		return detailLevel;
	}

	public void setDetailLevel(int detailLevel) {
		this.detailLevel = detailLevel;
	}


	public int getSummaryFlag() {
		return summaryFlag;
	}

	public void setSummaryFlag(int summaryFlag) {
		this.summaryFlag = summaryFlag;
	}
	/**
	 * @return 是否需要进行查询总笔数
	 * 0,不统计
	 * 1，仅第一次统计
	 * 2，每次统计
	 */
	public final int getCountFlag() {
		return countFlag;
	}
	/**
	 * @param countFlag 是否需要进行查询总笔数
	 * 0,不统计
	 * 1，仅第一次统计
	 * 2，每次统计
	 */
	public final void setCountFlag(int countFlag) {
		this.countFlag = countFlag;
	}
	
	public int getFirstRow() {
		return firstRow;
	}

	public void setFirstRow(int firstRow) {
		this.firstRow = firstRow;
	}

	public int getMaxRows() {
		return maxRows;
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	public int getTotalRows() {
		return totalRows;
	}

	public void setTotalRows(int totalRows) {
		this.totalRows = totalRows;
	}

	public int getReturnRows() {
		return returnRows;
	}

	public void setReturnRows(int returnRows) {
		this.returnRows = returnRows;
	}
	
	/**
	 * @return 汇总字段
	 */
	public List<DataElement> getSummaryFields() {
		return summaryFields;
	}

	/**
	 * 增加汇总字段
	 * @param fieldName
	 * @param value
	 */
	public void addSummaryField(String fieldName,double value){
		// Each call appends a new element holding value, so adding the same fieldName twice gives
		// two entries rather than one updated entry.
		DataElement de = new DataElement(fieldName, (byte) 4);
		de.setValue(value);
		getSummaryFields().add(de);
	}
	
	@Override
	public AppHead clone() throws CloneNotSupportedException {
		// super.clone copies fields by reference, so without the three list copies below the clone
		// and the original would edit the same lists; list items, exFields and exFieldsMeta are
		// still shared.
		AppHead result = (AppHead) super.clone();
		result.setSummaryFields(new ArrayList<DataElement>(getSummaryFields()));
		result.setFilterFields(new ArrayList<FilterField>(getFilterFields()));
		result.setOrderFields(new ArrayList<OrderField>(getOrderFields()));
		return result;
	}

	public List<OrderField> getOrderFields() {
		return orderFields;
	}

	public void setOrderFields(List<OrderField> orderFields) {
		this.orderFields = orderFields;
	}

	public List<FilterField> getFilterFields() {
		return filterFields;
	}

	public void setFilterFields(List<FilterField> filterFields) {
		this.filterFields = filterFields;
	}

	/**
	 * 设置汇总字段列表
	 * @param summaryFields
	 */
	public void setSummaryFields(List<DataElement> summaryFields){
		this.summaryFields = summaryFields;
	}
	
	public FieldMeta _getExFieldsMeta(){
		return exFieldsMeta;
	}
	public String getExFieldString(String fieldName){
		if (isVersion2) {
			// The cast succeeds only if exFields really is an OsfJsonObject; otherwise a
			// ClassCastException is thrown.
			return getJsonExFields().getString(fieldName);
		}else {
			return getJSONExFields().getString(fieldName);
		}
	}
	public void setExFieldString(String fieldName,String value) {
		if (isVersion2) {
			// The Json model writes with putElement and no existence check here, while the legacy
			// branch below only updates an element it finds.
			getJsonExFields().putElement(fieldName, value);
		} else {
			// A null result means no element of that name exists in the extension object, so the
			// RuntimeException names the missing field.
			JSONElement element = getJSONExFields().getElementByName(fieldName, false);
			if(element==null) {
				throw new RuntimeException("No this extended field:"+fieldName);
			} else {
				element.setValue(value);
			}
		}
	}
	private StrictJSONObject getJSONExFields(){
		return (StrictJSONObject)exFields;
	}
	private OsfJsonObject getJsonExFields(){
		return (OsfJsonObject)exFields;
	}
	public T getExFields() {
		return exFields;
	}
	/**
	 * Package-private, so only classes in this package can ask which model backs the extension
	 * fields.
	 */
	boolean isVersion2(){
		return isVersion2;
	}
}
