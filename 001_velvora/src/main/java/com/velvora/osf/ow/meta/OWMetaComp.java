/*
 * Fills an existing OsfJsonObject body with the display metadata of a CatalogModel: field metas,
 * events, validation rules, groups, column count and code lists. Each is written into an array or
 * element the body already holds under a given name. The only state is the codes map, which
 * createMetaInfoFromModel fills while appendMetaList runs and appendCodeList later writes out. For
 * that reason appendMetaList must run before appendCodeList on the same instance. The event, meta,
 * validation and group methods add nothing when the catalog is null.
 */
package com.velvora.osf.ow.meta;

import com.velvora.are.ARE;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.are.security.MessageDigest;
import com.velvora.osf.message.OsfJsonArray;
import com.velvora.osf.message.OsfJsonObject;
import com.velvora.osf.ow.common.CatalogModel;
import com.velvora.osf.ow.common.EventModel;
import com.velvora.osf.ow.common.GroupModel;
import com.velvora.osf.ow.common.LibraryModel;
import com.velvora.osf.ow.common.ValidateModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <p>
 *描述meta信息的类，OW专用构造类
 * 实现逻辑：通过传入一个存在的OsfJsonObject，
 *  定义meta的json字段，并对其付值。
 */
public class OWMetaComp {
	//代码项缓存map
	private Map<String,String[]> codes;
	
	/**
	 * Creates the code cache on first use. Its keys are the codeIndex digests built in
	 * createMetaInfoFromModel, so fields with the same source type and source share one entry.
	 */
	private Map<String, String[]> getCodes(){
		if(codes==null){
			codes = new HashMap<String,String[]>();
		}		
		return codes;
	}
	
	/**
	 *添加代码项列表，#codeList，存放代码项内容的结构
	 *执行前必须保证已经调用#appendMetaList方法
	 * @param body 共用body结构
	 * @param name 数组名称，#codeList
	 * @throws JBOException
	 */
	public void  appendCodeList(OsfJsonObject body,String name) throws JBOException{
		// The body must already hold an array under name; each cached entry becomes one element,
		// carrying its codeIndex and a codeValues array, in the map's unspecified iteration order.
		OsfJsonArray codeList = (OsfJsonArray)body.getValue(name);
		//遍历codes，生成代码项列表
		this.getCodes().forEach((k,v)->{
			OsfJsonObject co = (OsfJsonObject)codeList.newElement().getValue();
			co.getElement("codeIndex").setValue(k);
			OsfJsonArray arr = (OsfJsonArray)co.getValue("codeValues");
			if(v != null){
				TreeMap<String,String> tm = new TreeMap<String,String>();
				// The cached array is flat, itemNo then label, and the TreeMap sorts items by
				// itemNo as a string ("10" before "2") and keeps the last label for a repeated
				// itemNo. For {"2","B","1","A","3"}, the loop runs for i=0 and i=2 and stops at
				// i=4, since 4 < 4 fails, giving 1:A then 2:B and dropping the unpaired "3".
				for(int i=0;i<v.length-1;i = i+2){
					tm.put(v[i], v[i+1]);
				}
				if(tm.size()>0){
					tm.forEach((key,value)->{
						Json itemo = Json.createObject();
						itemo.putElement("itemNo", key);
						itemo.putElement("itemLabel", value);
						arr.putElement(itemo);
					});
				}				
			}
		});
	}
	
	/**
	 * 添加模型的事件列表，#eventList
	 * @param cata
	 * @param body
	 * @param name
	 * @throws JBOException
	 */
	public void appendEventList(CatalogModel cata,OsfJsonObject body,String name) throws JBOException{
		// Copies each event of the catalog, in catalog order, as one JSON object keyed by column,
		// function, params and type.
		OsfJsonArray list = (OsfJsonArray)body.getValue(name);
		List<EventModel> result = new ArrayList<EventModel>();
		if(cata!=null){
			result = cata.getEventList();
			for(EventModel model:result){
				Json info = Json.createObject();
				info.putElement("colName", model.getColName());
				info.putElement("eventFun", model.getEventFun());
				info.putElement("eventParams", model.getEventParams());
				info.putElement("eventType",model.getEventType());
				list.putElement(info);
			}
		}	
	}	
	
	/**
	 *  在body中添加模型的字段Meta列表，#metaList
	 * @param cata 模型类
	 * @param body 共用body结构
	 * @param name 数组名称，#metaList
	 * @throws JBOException
	 */
	public void appendMetaList(CatalogModel cata,OsfJsonObject body,String name) throws JBOException{
		OsfJsonArray metaList = (OsfJsonArray)body.getValue(name);
		List<LibraryModel> result = new ArrayList<LibraryModel>();
		if(cata!=null){
			// Each catalog item becomes one meta entry, and building it may also add that field's
			// codes to the cache.
			result = cata.getItems();
			for(LibraryModel model:result){
				Json metainfo = createMetaInfoFromModel(model);
				metaList.putElement(metainfo);
			}

			//添加自定义字段
			LibraryModel customParam = new LibraryModel();
			customParam.setDono(cata.getDono());
			customParam.setColName("customParam");
			customParam.setColType("String");
			customParam.setColActualName("''");
			customParam.setColIndex("9999");
			metaList.putElement(this.createMetaInfoFromModel(customParam));			
		}

	}
	
	
	/**
	 * 添加模型的校验列表，即#validateList
	 * 
	 * @param cata 模型类
	 * @param body 共用body结构
	 * @param name 数组名称，#validateList
	 * @throws JBOException
	 */
	public void appendValidateList(CatalogModel cata,OsfJsonObject body,String name) throws JBOException{
		OsfJsonArray validateList = (OsfJsonArray)body.getValue(name);
		List<ValidateModel> result = new ArrayList<ValidateModel>();
		if(cata!=null){
			result = cata.getValidList();
			for(ValidateModel model:result){
				Json validateInfo = Json.createObject();
				// The header is looked up by the rule's column, and it replaces "{COLHEADER}" in the
				// title. Both validTitle and the found header must be non-null, because
				// String.replace rejects a null argument.
				String colHeader = CatalogModel.findHeader(cata.getItems(), model.getColName());
				validateInfo.putElement("validParam", model.getValidParam());
				validateInfo.putElement("validName", model.getValidName());
				validateInfo.putElement("colName", model.getColName());				
				validateInfo.putElement("validTitle",
						model.getValidTitle().replace("{COLHEADER}", colHeader)
						);
				validateInfo.putElement("useStatus", model.getUseStatus());
				validateList.putElement(validateInfo);
			}
		}
	}

	/**
	 * 		在body共用结构中添加
	 * 		1.colCount,模型字段个数
	 * 		2.isValidate,模型是否有校验模型，#isValidate
	 * @param cata
	 * @param body
	 * @throws JBOException
	 */
	public void appendBody(CatalogModel cata,OsfJsonObject body) throws JBOException{
		int colCount = 0;
		try{
			// A colCount that fails to parse, such as null or "12a", is sent as 0 rather than
			// stopping the build.
			colCount = Integer.parseInt(cata.getColCount());
		}catch(Exception e){
			colCount = 0;
		}			
		body.getElement("colCount").setValue(colCount);
		body.getElement("isValidate").setValue(cata.getIsValidate());	
	}
	
	
	/**
	 * 	在basebody中添加
	 * 		3.groupList,模型定义的分组列表，通过函数获得，设置其中分组id和name
	 * 		3.1. groupId,分组id
	 * 		3.2.groupTitle,分组名字
	 * @param cata
	 * @param body
	 * @param name
	 * @throws JBOException
	 */
	public void  appendGroupList(CatalogModel cata,OsfJsonObject body,String name)  throws JBOException{
		// Writes into the array held under groupList, one object per group, using the dock id as
		// groupId and the dock name as groupTitle, in catalog order.
		OsfJsonArray groupList = (OsfJsonArray)body.getValue("groupList");
		List<GroupModel> result = new ArrayList<GroupModel>();
		if(cata!=null){
			result =cata.getGroupList();
			for(GroupModel  model:result){
				Json groupInfo = Json.createObject();
				groupInfo.putElement("groupId", model.getDockId());
				groupInfo.putElement("groupTitle", model.getDockName());
				groupInfo.putElement("sortNo", model.getSortNo());
				groupInfo.putElement("isExpand", model.getIsExpand());
				groupInfo.putElement("hideFlag", model.getHideFlag());
				groupList.putElement(groupInfo);
			}	
		}
	}	
	
	/**
	 * 在#metaList中添加一个基础模型
	 * 包含以下参数：
	 * 				1.colHeader,字段标题
	 * 				1.1colName,字段名称
	 * 				1.2colUnit,字段单位
	 * 				1.3colOuterBtEvent,列内按钮事件
	 * 				1.4colEditstyle,字段编辑类型
	 * 				1.5htmlstyle，自定义样式
	 * 				1.6colVisible,是否可见
	 * 				1.7colReadonly,是否可编辑
	 * 				1.8colDefaultValue,默认值
	 * 				1.9colRequired,是否必录
	 * 				1.10colAlign,
     *					(该字段定义了两层对齐方式：
			  		第一层“LA”、“RA”、“CA”分别为字段的标题列、值列左对齐
						“LB”、“RB”、“CB”分别为字段的标题列、值列右对齐。
						“LC”、“RC”、“CC”分别为字段的标题列、值列居中对齐
					第二层：
						“L”、“R”、“C”分别为左对齐、右对齐、居中对齐。
						如： LARB  字段标题左对齐、值右对齐
						Colalign ="LR"  标题和值左对齐
			 *	1.11colType,字段类型
			 *	1.12sortNo,排序号
			 *	1.13colCheckFormat,输出格式
			 *	1.14colLimit,输出精度
			 *	1.15colColumnType,对照类型
			 *	1.16sortable,是否可排序
			 *	1.17isFilter,是否常用在前端的判断
			 *	1.18groupId,所属分组，可空
			 *	1.19colSpan,
			 *	1.20colInnerBtEvent 列内事件
			 *	1.21colEditSourceType,代码项来源
			 *	1.22colEditSource ,代码来源名称
			 *	1.23codeIndex ,如果代码项不为空，通过colEditSourceType和colEditSource联合为一个可能的唯一主键
	 * @param model 模型
	 * @throws JBOException
	 */
	private Json createMetaInfoFromModel(LibraryModel model) throws JBOException{
		Json metainfo = Json.createObject();
		metainfo.putElement("colHeader", model.getColHeader());///是否设置为colTitle
		metainfo.putElement("colName", model.getColName());
		metainfo.putElement("colUnit", model.getColUnit());
		metainfo.putElement("colOuterBtEvent", model.getColOuterBtEvent());
		metainfo.putElement("colEditstyle", model.getColEditStyle());
		metainfo.putElement("htmlStyle", model.getColHtmlStyle());
		metainfo.putElement("colVisible", model.isColVisible());

		metainfo.putElement("colReadonly", model.isColReadonly());

		metainfo.putElement("colDefaultValue", model.getColDefaultValue());		
		
		metainfo.putElement("colRequired", model.isColRequired());
		
		metainfo.putElement("colAlign", model.getColAlign());
		//此处colNo没有保存
		metainfo.putElement("colType", model.getColType());
		metainfo.putElement("sortNo", model.getSortNo());
		metainfo.putElement("colCheckFormat", model.getColCheckFormat());
		metainfo.putElement("colLimit", model.getColLimit());
		//colCpType没有获得
		metainfo.putElement("colColumnType", model.getColColumnType());
		metainfo.putElement("sortable", model.isColSortable());
		metainfo.putElement("isFilter", model.isFilter());
		metainfo.putElement("groupId", model.getGroupId());
		metainfo.putElement("colSpan", model.getColSpan());

		metainfo.putElement("colInnerBtEvent", model.getColInnerBtEvent());
		
		metainfo.putElement("colEditSourceType", model.getColEditSourceType());
		metainfo.putElement("colEditSource", model.getColEditSource());
		
		// A codeIndex is produced only when both source type and source are non-empty. It is the
		// uppercase hex MD5 of type followed by source: type "Code" and source "Sex" digest
		// "CodeSex". The same pair therefore always maps to the same cache key, and its codes are
		// fetched again and stored over the previous entry.
		if(!StringX.isEmpty(model.getColEditSourceType()) && 
				!StringX.isEmpty(model.getColEditSource())){
			String codeIndex = "";
			String[] codeValues = new String[0];
			try{
				codeIndex = MessageDigest.getDigestAsUpperHexString("MD5", 
						model.getColEditSourceType()+model.getColEditSource());		
				codeValues = CatalogModel.getCodes(model.getColEditSource(), model.getColEditSourceType(),"");
				this.getCodes().put(codeIndex, codeValues);
			}catch(Exception e){
				ARE.getLog().warn("md5 error",e);
			}	
			metainfo.putElement("codeIndex", codeIndex);
		}
		
		return metainfo;
	}	
		
}
