/*
 * Converts a catalog model from ObjectWindowCache into this package's CatalogModel. Its columns
 * are copied into LibraryModel items, its groups into GroupModel entries and its column events
 * into EventModel entries. The class is a singleton reached through getInstance, which
 * AWEDataWindowLoader hands to the cache framework. load reads nothing and reports false, and
 * clear empties and drops catalogTable.
 */
package com.velvora.osf.ow.common;

import com.velvora.are.lang.StringX;
import com.velvora.awe.dw.datamodel.ColEventModel;
import com.velvora.awe.ow.cache.ObjectWindowCache;
import com.velvora.awe.util.Transaction;
import com.velvora.dict.als.cache.AbstractCache;

import java.util.Hashtable;
import java.util.List;

public class AWEDataWindowCache extends AbstractCache {
	//自身实例
	private static AWEDataWindowCache instance = null;
	
	private Hashtable<String,CatalogModel> catalogTable;
	
	/**
	 * Each call builds new model objects from the ObjectWindowCache entry for dono; that entry
	 * must not be null, since its fields are read straight away.
	 */
	public CatalogModel getCatalogModel(String dono) {
		com.velvora.awe.dw.datamodel.CatalogModel owcatalogmodel = ObjectWindowCache.getCatalogModel(dono);
		CatalogModel result = new CatalogModel();
		result.setBusinessProcess(owcatalogmodel.getBusinessProcess());
		result.setDoClass(owcatalogmodel.getDoClass());
		result.setDoName(owcatalogmodel.getDoName());
		result.setDono(owcatalogmodel.getDoNo());
		result.setJboClass(owcatalogmodel.getJboClass());
		result.setJboFrom(owcatalogmodel.getJboFrom());
		result.setJboGroup(owcatalogmodel.getJboGroup());
		result.setJboOrder(owcatalogmodel.getJboOrder());
		result.setJboWhere(owcatalogmodel.getJboWhere());
		
		List<com.velvora.awe.dw.datamodel.LibraryModel> items = owcatalogmodel.getLibraries();
		// Any of the three source lists may be null; that part is then skipped, and the result
		// keeps the list as the new CatalogModel made it.
		if(items!=null) {
			for(int i=0;i<items.size();i++) {
				com.velvora.awe.dw.datamodel.LibraryModel lm = items.get(i);
				LibraryModel newitem = new LibraryModel();
				// Flags stored as text count as true only when they are exactly "1"; any other
				// value, null included, gives false.
				newitem.setAudit("1".equals(lm.getIsAudit()));
				newitem.setColActualName(lm.getColActualName());
				newitem.setColAlign(lm.getColAlign());
				newitem.setColColumnType(lm.getColColumnType());
				newitem.setColCheckFormat(lm.getColCheckFormat());
				newitem.setColEditSource(lm.getColEditSource());
				newitem.setColEditSourceType(lm.getColEditSourceType());
				newitem.setColEditStyle(lm.getColEditsTyle());
				newitem.setColHeader(lm.getColHeader());
				newitem.setColHtmlStyle(lm.getColHtmlStyle());
				// The column limit is set only when present; non-numeric text throws
				// NumberFormatException.
				if(!StringX.isEmpty(lm.getColLimit())) newitem.setColLimit(Integer.parseInt(lm.getColLimit()));
				newitem.setGroupId(lm.getGroupId());
				newitem.setColName(lm.getColName());
				newitem.setColReadonly("1".equals(lm.getColReadonly()));
				newitem.setColRequired("1".equals(lm.getColRequired()));
				newitem.setColSortable("1".equals(lm.getColSortable()));
				newitem.setColSpan(lm.getColSpan());
				newitem.setColTips(lm.getTips());
				newitem.setColType(lm.getColType());
				newitem.setColUnit(lm.getColUnit());
				newitem.setColVisible("1".equals(lm.getColVisible()));
				newitem.setDono(lm.getDoNo());
				newitem.setFilter("1".equals(lm.getIsFilter()));
				newitem.setSortNo(lm.getSortNo());
				newitem.setColDefaultValue(lm.getColDefaultValue());
				newitem.setTableName(lm.getColTableName());
				result.getItems().add(newitem);
			}
		}
		List<com.velvora.awe.dw.datamodel.GroupModel> groups = owcatalogmodel.getGroups();
		if(groups!=null) {
			for(int i=0;i<groups.size();i++) {
				com.velvora.awe.dw.datamodel.GroupModel gm = groups.get(i);
				GroupModel newgm = new GroupModel();
				newgm.setIsExpand(gm.getIsExpand());
				newgm.setGroupHead(gm.getGroupHead());
				newgm.setStyleId(gm.getStyleId());
				newgm.setSortNo(gm.getSortNo());
				newgm.setGroupFoot(gm.getGroupFoot());
				newgm.setGroupBody2(gm.getGroupBody2());
				newgm.setGroupBody(gm.getGroupBody());
				newgm.setGroupBody1(gm.getGroupBody1());
				newgm.setGroupHead(gm.getGroupHead());
				newgm.setDoNo(gm.getDoNo());
				newgm.setDockName(gm.getDockName());
				newgm.setDockId(gm.getDockId());
				newgm.setColCount(gm.getColCount());
				result.getGroupList().add(newgm);
			}
		}
		List<ColEventModel> events = owcatalogmodel.getEvents();
		if(events!=null) {
			for(int i=0;i<events.size();i++) {
				ColEventModel em = events.get(i);
				EventModel newem = new EventModel();
				newem.setColName(em.getColName());
				// The event script is stored as the event function, and the event name as the
				// event type.
				newem.setEventFun(em.getScript());
				newem.setColName(em.getColName());
				newem.setEventParams(em.getEventParams());
				newem.setEventType(em.getEvent());				
				result.getEventList().add(newem);
			}
		}
		return result;
	}

	/**
	 * 构造方法（私有）
	 */
	private AWEDataWindowCache(){
		
	}	
	
	/**
	 * 缓存单例
	 * @return
	 */
	public synchronized static AWEDataWindowCache getInstance(){
		// getInstance is synchronized, so concurrent first calls still create only one instance.
		if(instance == null){
			//自身实例化
			instance = new AWEDataWindowCache();
		}
	
		return instance;
	}	
	
	public synchronized void clear(){
		if(catalogTable!=null){
			// The table is emptied and then set to null, so after clear catalogTable is null and a
			// second clear does nothing.
			catalogTable.clear();
			catalogTable = null;
		}
	}

	@Override
	public boolean load(Transaction Sqlca) throws Exception {
		return false;
	}

}
