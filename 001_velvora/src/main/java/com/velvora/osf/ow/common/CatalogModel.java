/*
 * Holds the in-memory description of one data object: its query parts (class, from, where, group,
 * order), the business process class name, and its lists of column (library), group, validation
 * and event definitions. getCatalog fetches a model through a cache object, while the older path
 * loadCatalog reads the catalog row, then its column rows and group rows, and stores the result in
 * a shared static map keyed by dono. deepClone copies the scalar fields and rebuilds the item,
 * group and event lists with new model objects. getCodes and findHeader are static helpers that
 * turn an edit-source spec into a flat code array and look up a column header.
 */
package com.velvora.osf.ow.common;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.awe.ui.util.PublicFuns;
import com.velvora.dict.als.manage.CodeManager;
import com.velvora.osf.ow.service.CommonHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CatalogModel {
	
	/**
	 * Shared by all threads through a Hashtable keyed by dono; only loadCatalog writes to it and
	 * only getCatalog_old reads it.
	 */
	static Map<String,CatalogModel> models = new Hashtable<String,CatalogModel>();
	
	/**
     * 虚拟字段
     */
    protected List<String> virtualField = new ArrayList<String>();
	
	
	/**
	 * Returns the live list, never null since it is created with the object; nothing in this class
	 * adds to it.
	 */
	public List<String> getVirtualField()
	{
		return virtualField;
	}
	
	public String getIsValidate() {
		return isValidate;
	}

	public void setIsValidate(String isValidate) {
		this.isValidate = isValidate;
	}

	public String getColCount() {
		return colCount;
	}

	public void setColCount(String colCount) {
		this.colCount = colCount;
	}

	public String getDoName() {
		return doName;
	}

	public void setDoName(String doName) {
		this.doName = doName;
	}

	public String getBusinessProcess() {
		return businessProcess;
	}

	public void setBusinessProcess(String businessProcess) {
		this.businessProcess = businessProcess;
	}

	private String dono;
	private String doName;
	private String doClass;
	private String jboClass;
	private String jboFrom;
	private String jboWhere;
	private String jboGroup;
	private String jboOrder;
	private String isValidate;
	private String colCount;
	
	private String businessProcess;
	
	private List<LibraryModel> items;
	
	private List<GroupModel> groupList;
	
	private List<ValidateModel> validList;
	
	private List<EventModel> eventList;

	/**
	 * Creates the list on first access so it never returns null; callers such as loadLibraries add
	 * to the returned list directly.
	 */
	public List<LibraryModel> getItems() {
		if(items == null){
			items = new ArrayList<LibraryModel>();
		}
		return items;
	}
	
	/**
	 * Case-insensitive linear search by colName; the first match wins if names repeat, and null
	 * comes back when none match. Every item needs a non-null colName, since equalsIgnoreCase is
	 * called on it.
	 */
	public LibraryModel getItemByName(String colName){
		for(LibraryModel lm : getItems()){
			if(lm.getColName().equalsIgnoreCase(colName)){
				return lm;
			}
		}
		return null;
	}

	public String getDono() {
		return dono;
	}

	public void setDono(String dono) {
		this.dono = dono;
	}

	public String getDoClass() {
		return doClass;
	}

	public void setDoClass(String doClass) {
		this.doClass = doClass;
	}

	public String getJboClass() {
		return jboClass;
	}

	public void setJboClass(String jboClass) {
		this.jboClass = jboClass;
	}

	public String getJboFrom() {
		return jboFrom;
	}

	public void setJboFrom(String jboFrom) {
		this.jboFrom = jboFrom;
	}

	public String getJboWhere() {
		// A null where clause is returned as an empty string, so concatenating it into a query
		// adds no "null" text.
		return jboWhere==null?"":jboWhere;
	}

	public void setJboWhere(String jboWhere) {
		this.jboWhere = jboWhere;
	}

	public String getJboGroup() {
		return jboGroup;
	}

	public void setJboGroup(String jboGroup) {
		this.jboGroup = jboGroup;
	}

	public String getJboOrder() {
		return jboOrder;
	}

	public void setJboOrder(String jboOrder) {
		this.jboOrder = jboOrder;
	}

	public List<EventModel> getEventList() {
		if (eventList == null) {
			eventList = new ArrayList<EventModel>();
		}
		return eventList;
	}

	/**
	 * Synchronized, unlike getItems and getEventList, so two threads calling it first cannot each
	 * create a separate list.
	 */
	public synchronized List<GroupModel> getGroupList() {
		if (groupList == null) {
			groupList = new ArrayList<GroupModel>();
		}
		return groupList;
	}
	
	public synchronized List<ValidateModel> getValidList() {
		if (validList == null) {
			validList = new ArrayList<ValidateModel>();
		}
		return validList;
	}
	
	/**
	 * Goes through the AWEDataWindowCache obtained from a new AWEDataWindowLoader; the static
	 * models map is not consulted on this path.
	 */
	public static CatalogModel getCatalog(String dono) throws Exception{
		AWEDataWindowCache c = (AWEDataWindowCache) new AWEDataWindowLoader().getCacheInstance();
		return c.getCatalogModel(dono); 
	}
	
	/**
	 * Check-then-load on the static map. If no catalog row exists, loadCatalog stores nothing and
	 * this returns null. Two threads that both miss will both load, and the later put replaces the
	 * earlier entry.
	 */
	public static CatalogModel getCatalog_old(String dono) throws Exception {
		if (models.containsKey(dono)) {
			return models.get(dono);
		}
		loadCatalog(dono);
		return models.get(dono);
	}
	
	/**
	 * Synchronized on the class, so loads run one at a time. When the catalog query finds no row,
	 * the method returns without touching the map.
	 */
	public static synchronized void loadCatalog(String dono) throws Exception{
		BizObjectManager manager = JBOFactory.getBizObjectManager("jbo.ui.system.DATAOBJECT_CATALOG");
		BizObjectQuery query = manager.createQuery("dono=:dono");
		query.setParameter("dono", dono);
		BizObject obj = query.getSingleResult(false);
		if (obj != null) {
			CatalogModel cm = new CatalogModel();
			cm.setJboClass(obj.getAttribute("JboClass").getString());
			cm.setJboFrom(obj.getAttribute("jboFrom").getString());
			cm.setJboGroup(obj.getAttribute("JboGroup").getString());
			cm.setJboOrder(obj.getAttribute("jboOrder").getString());
			cm.setJboWhere(obj.getAttribute("jboWhere").getString());
			cm.setDoName(obj.getAttribute("doname").getString());
			
			String sBusinessProcess = obj.getAttribute("businessprocess").getString();
            // A null or blank businessprocess, such as "  ", falls back to CommonHandler's fully
            // qualified class name.
            if(sBusinessProcess==null||sBusinessProcess.trim().length()==0){
            	sBusinessProcess = CommonHandler.class.getName();
            	cm.setBusinessProcess(sBusinessProcess);
            }else{
            	cm.setBusinessProcess(sBusinessProcess);
            }
			
			// Columns load before groups, and the model enters the map only after both, so map
			// readers never see it half built. A column-load exception propagates and nothing is
			// stored; group errors are caught inside loadGroupList, so the model is still stored
			// with whatever groups were read.
			loadLibraries(dono, cm);
			loadGroupList(dono,cm);
			models.put(dono, cm);
		}
	}

	
	/**
	 * Fills cm's own group list in place, which is why loadCatalog can ignore the return value.
	 * Rows come back sorted by SORTNO then DOCKID, and that order is kept. Exceptions are logged
	 * rather than thrown, so groups added before a failure stay in the list.
	 */
	private static List<GroupModel> loadGroupList(String dono,CatalogModel cm){
		List<GroupModel> groupList = cm.getGroupList();
		try {
			BizObjectManager manager = JBOFactory.getFactory().getManager("jbo.ui.ow.DATAOBJECT_GROUP");
			BizObjectQuery query = manager.createQuery("dono=:dono order by SORTNO asc,DOCKID asc");
			query.setParameter("dono", dono);
			List list = query.getResultList(false);
			// A null result leaves the group list empty instead of failing.
			if(list==null) return groupList;
			for (int i = 0; i < list.size(); i++) {
				BizObject bizObjectDC = (BizObject) list.get(i);
				GroupModel group = new GroupModel();
				group.setDoNo(bizObjectDC.getAttribute("DONO").getString());
				group.setDockId(bizObjectDC.getAttribute("DOCKID").getString());
				group.setDockName(bizObjectDC.getAttribute("DOCKNAME").getString());
				group.setInputUser(bizObjectDC.getAttribute("INPUTUSER").getString());
				group.setInputTime(bizObjectDC.getAttribute("INPUTTIME").getString());
				group.setUpdateUser(bizObjectDC.getAttribute("UPDATEUSER").getString());
				group.setUpdateTime(bizObjectDC.getAttribute("UPDATETIME").getString());
				group.setInputOrg(bizObjectDC.getAttribute("INPUTORG").getString());
				group.setSortNo(bizObjectDC.getAttribute("SORTNO").getString());
				group.setGroupHead(bizObjectDC.getAttribute("GROUPHEAD").getString());
				group.setGroupFoot(bizObjectDC.getAttribute("GROUPFOOT").getString());
				group.setGroupBody(bizObjectDC.getAttribute("GROUPBODY").getString());
				// COLCOUNT is read as an int here, whereas the catalog-level colCount is kept as a
				// string.
				group.setColCount(bizObjectDC.getAttribute("COLCOUNT").getInt());
				group.setStyleId(bizObjectDC.getAttribute("STYLEID").getString());
				group.setIsExpand(bizObjectDC.getAttribute("ISEXPAND").getString());
				group.setGroupBody1(bizObjectDC.getAttribute("GROUPBODY1").getString());
				group.setGroupBody2(bizObjectDC.getAttribute("GROUPBODY2").getString());
				group.setHideFlag(bizObjectDC.getAttribute("HIDEFLAG").getString());
				groupList.add(group);
			}
		} catch (Exception e) {
			ARE.getLog().error(
					"load awe_do_group[dono" + dono + "'] error:"
							+ e.getMessage(), e);
		}
		return groupList;
	}
	
	/**
	 * Appends one LibraryModel per column row to cm's items. The query has no order clause, so
	 * item order is whatever the query returns; sortNo is only stored, as a string. Exceptions
	 * propagate to loadCatalog.
	 */
	private static void loadLibraries(String dono,CatalogModel cm) throws Exception{
		BizObjectManager manager = JBOFactory.getBizObjectManager("jbo.ui.system.DATAOBJECT_LIBRARY");
		BizObjectQuery query = manager.createQuery("dono=:dono");
		query.setParameter("dono",dono);
		List<BizObject> list = query.getResultList(false);
		if(list==null) return;
		for(BizObject obj : list){
			LibraryModel lm = new LibraryModel();
			lm.setDono(dono);
			lm.setColActualName(obj.getAttribute("colActualName").getString());
			lm.setTableName(obj.getAttribute("coltableName").getString());
			lm.setColName(obj.getAttribute("colName").getString());
			lm.setColHeader(obj.getAttribute("colHeader").getString());
			lm.setColAlign(obj.getAttribute("colAlign").getString());
			lm.setColColumnType(obj.getAttribute("ColColumnType").getString());
			lm.setColCheckFormat(obj.getAttribute("colCheckFormat").getString());
			lm.setColEditSource(obj.getAttribute("colEditSource").getString());
			lm.setColEditSourceType(obj.getAttribute("colEditSourceType").getString());
			lm.setColEditStyle(obj.getAttribute("colEditStyle").getString());
			lm.setColHtmlStyle(obj.getAttribute("colHtmlStyle").getString());
			lm.setColLimit(obj.getAttribute("colLimit").getInt());
			// Flag columns become true only for exactly "1"; "0", "Y" or a null value all give
			// false.
			lm.setColReadonly("1".equals(obj.getAttribute("colReadonly").getString()));
			lm.setColRequired("1".equals(obj.getAttribute("colRequired").getString()));
			lm.setColSortable("1".equals(obj.getAttribute("colSortable").getString()));
			lm.setColSpan(obj.getAttribute("colSpan").getInt());
			lm.setColTips(obj.getAttribute("colTips").getString());
			lm.setColType(obj.getAttribute("colType").getString());
			lm.setColUnit(obj.getAttribute("colUnit").getString());
			lm.setColVisible("1".equals(obj.getAttribute("colVisible").getString()));
			lm.setAudit("1".equals(obj.getAttribute("isAudit").getString()));
			lm.setFilter("1".equals(obj.getAttribute("isFilter").getString()));
			lm.setSortNo(obj.getAttribute("sortNo").getString());
			cm.getItems().add(lm);
		}
	}
	
	/**
	 * Scalar fields are copied by reference (strings), and each list is rebuilt with new model
	 * objects, so changing an item, group or event in the copy does not affect this model.
	 * isValidate, colCount, validList and virtualField are left at their defaults in the copy.
	 */
	public CatalogModel deepClone(){
		CatalogModel newcm = new CatalogModel();
		newcm.setBusinessProcess(this.businessProcess);
		newcm.setDoClass(this.doClass);
		newcm.setDoName(this.doName);
		newcm.setDono(this.dono);
		newcm.setJboClass(this.jboClass);
		newcm.setJboFrom(this.jboFrom);
		newcm.setJboGroup(this.jboGroup);
		newcm.setJboOrder(this.jboOrder);
		newcm.setJboWhere(this.jboWhere);
		if(this.getItems()==null) return newcm;//没有元素不再做深度克隆
		//do library items clone
		for(LibraryModel lm : this.getItems()){
			LibraryModel newlm = new LibraryModel();
			newlm.setAudit(lm.isAudit());
			newlm.setColActualName(lm.getColActualName());
			newlm.setColAlign(lm.getColAlign());
			newlm.setColCheckFormat(lm.getColCheckFormat());
			newlm.setColColumnType(lm.getColColumnType());
			newlm.setColDefaultValue(lm.getColDefaultValue());
			newlm.setGroupId(lm.getGroupId());
			newlm.setColEditSource(lm.getColEditSource());
			newlm.setColEditSourceType(lm.getColEditSourceType());
			newlm.setColEditStyle(lm.getColEditStyle());
			newlm.setColHeader(lm.getColHeader());
			newlm.setColHtmlStyle(lm.getColHtmlStyle());
			newlm.setColLimit(lm.getColLimit());
			newlm.setColName(lm.getColName());
			newlm.setColReadonly(lm.isColReadonly());
			newlm.setColRequired(lm.isColRequired());
			newlm.setColSortable(lm.isColSortable());
			newlm.setColSpan(lm.getColSpan());
			newlm.setColTips(lm.getColTips());
			newlm.setColType(lm.getColType());
			newlm.setColUnit(lm.getColUnit());
			newlm.setColVisible(lm.isColVisible());
			newlm.setDono(lm.getDono());
			newlm.setFilter(lm.isFilter());
			newlm.setSortNo(lm.getSortNo());
			newlm.setTableName(lm.getTableName());
			newcm.getItems().add(newlm);
		}
		//do groupmodel clone
		for(GroupModel gm : this.getGroupList()){
			GroupModel newgm = new GroupModel();
			newgm.setColCount(gm.getColCount());
			newgm.setDockId(gm.getDockId());
			newgm.setDockName(gm.getDockName());
			newgm.setDoNo(gm.getDoNo());
			newgm.setGroupBody(gm.getGroupBody());
			newgm.setGroupBody1(gm.getGroupBody1());
			newgm.setGroupBody2(gm.getGroupBody2());
			newgm.setGroupFoot(gm.getGroupFoot());
			newgm.setSortNo(gm.getSortNo());
			newgm.setStyleId(gm.getStyleId());
			newgm.setGroupHead(gm.getGroupHead());
			newgm.setIsExpand(gm.getIsExpand());
			newgm.setHideFlag(gm.getHideFlag());
			newgm.setInputUser(gm.getInputUser());
			newgm.setInputTime(gm.getInputTime());
			newgm.setInputOrg(gm.getInputOrg());
			newgm.setUpdateUser(gm.getUpdateUser());
			newgm.setUpdateTime(gm.getUpdateTime());
			newcm.getGroupList().add(newgm);
		}
		//do eventmodel clone
		for(EventModel em : this.getEventList()){
			EventModel newem = new EventModel();
			newem.setEventType(em.getEventType());
			newem.setEventParams(em.getEventParams());
			newem.setColName(em.getColName());
			newem.setEventType(em.getEventType());
			newem.setEventFun(em.getEventFun());
			newcm.getEventList().add(newem);
		}
		return newcm;
	}
	
	public static String[] getCodes(String code, String type, String language) throws Exception{
        //获得编辑框对应的代码表
        String[] sCodeArray = new String[0];
        
        String sEditSourceType = type;
        String sEditSource = code;
        
        if("Code".equalsIgnoreCase(sEditSourceType)){
            //从代码表获取代码数组
        	sCodeArray =CodeManager.getItemArray(sEditSource,language);
        }	
        else if("Jbo".equalsIgnoreCase(sEditSourceType)){
			String sCodeArrayFromJBO = "";
			// The Jbo spec is split as class, value attribute, label attribute, where clause, and
			// needs at least four fields. Fields from index 4 on are joined back into sSource[3],
			// so a where clause containing commas survives: "A,B,C,x=1,y=2" gives sSource[3] =
			// "x=1,y=2".
			String sSource[] = (sEditSource).split(",");
			for (int ii = 4 ; ii < sSource.length ; ii++){
				sSource[3] = sSource[3]+ ","+sSource[ii];
			}
            if(sSource[0]==null || sSource[0].equals(""))  return null;
	         List tempList  = JBOFactory.createBizObjectQuery(sSource[0], sSource[3]).getResultList(false);
			 
			 for(int ii = 0 ; ii < tempList.size() ; ii++){
			     BizObject tempBO = (BizObject)tempList.get(ii);
			     sCodeArrayFromJBO += ","+tempBO.getAttribute(sSource[1]).getString()
			                         +","+tempBO.getAttribute(sSource[2]).getString();
			 }

			if(!sCodeArrayFromJBO.equals("")) sCodeArrayFromJBO = sCodeArrayFromJBO.substring(1);
             // With no rows the string stays empty, and splitting "" yields a one-element array
             // holding "", not an empty array.
             sCodeArray  = sCodeArrayFromJBO.split(",");
        }
        else if("CodeTable".equalsIgnoreCase(sEditSourceType)){
            //从固定的字符串中获取代码数组（001,项目1,...）
            sCodeArray = sEditSource.split(",");
        }
        else if("@MIN_MAX".equalsIgnoreCase(sEditSourceType)){
            sCodeArray = PublicFuns.splitDot(sEditSource);
        }
		return sCodeArray;
	}

	/**
	 * Case-insensitive match that returns the first header found, or an empty string when none
	 * matches, unlike getItemByName, which returns null. colName must not be null, while an item's
	 * null colName just fails to match.
	 */
	public static String findHeader(List<LibraryModel> list, String colName) {
		for(LibraryModel lm : list){
			if(colName.equalsIgnoreCase(lm.getColName())){
				return lm.getColHeader();
			}
		}
		return "";
	}
}
