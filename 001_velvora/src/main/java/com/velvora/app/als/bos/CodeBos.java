/*
 * Reads code library items of jbo.sys.CODE_LIBRARY. It can list in-use items of a code number,
 * optionally filtered by a sortNo LIKE pattern, fetch one item by code number and item number, or
 * match a LIKE pattern on a chosen field. The sortNo variant passes the queried list with an
 * extender to BizObjectHelper, which adds extItemName, a language-specific name looked up from
 * each item's ItemName.
 */
package com.velvora.app.als.bos;

import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectClass;
import com.velvora.are.jbo.BizObjectExtender;
import com.velvora.are.jbo.BizObjectService;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOTransaction;
import com.velvora.are.jbo.QueryResult;
import com.velvora.are.jbo.util.BizObjectHelper;
import com.velvora.are.lang.DataElement;
import com.velvora.awe.res.LanguageManager;

import java.util.List;

/**
 * 姓名:CodeBos.java<br>
 * 功能描述:代码库处理类<br>
 */
public class CodeBos extends BizObjectService {

	public String getBizObjectClass() {
		return "jbo.sys.CODE_LIBRARY";
	}
	
	/**
	 * 根据代码类型  查询代码项的列表
	 * @param tx
	 * @param codeNo
	 * @return 查询到的代码项集合
	 * @throws JBOException
	 */
	public List<BizObject> findByCodeNo(JBOTransaction tx,String codeNo) throws JBOException {
		// Only rows with isInUse='1' are returned, ordered by sortno.
		String queryString =" select * from o where codeNo =:CodeNo and  isInUse='1' order by sortno";
		return findObjects(tx,QueryResult.limit(),queryString,DataElement.valueOf("CodeNo",codeNo));
	}

	@SuppressWarnings("unchecked")
	public List<BizObject> findByCodeNoAndSortNo(JBOTransaction tx,String codeNo,
			String sortNo) throws JBOException {
		// Delegates with language set to null, which is handed unchanged to the language lookup
		// for each item.
		return findByCodeNoAndSortNo(tx,codeNo,sortNo,null);
	}
	
	
	@SuppressWarnings("unchecked")
	public List<BizObject> findByCodeNoAndSortNo(JBOTransaction tx,final String codeNo,
			String sortNo,final String language) throws JBOException {
		// sortNo is bound as the LIKE pattern exactly as given, so the caller supplies any
		// wildcard, e.g. "01%" for sort numbers starting with 01.
		List<BizObject> codelist = findObjects(tx,QueryResult.limit(),
								"select * from o where codeno=:codeNo and sortNo like :sortNo and isinuse='1' order by sortno",new DataElement[]{
											DataElement.valueOf("codeNo",codeNo),
											DataElement.valueOf("sortNo",sortNo)
										}
								);
		
		// codeNo and language are declared final so the anonymous extender can read them when it
		// fills each object.
		BizObjectExtender ex =new BizObjectExtender(){
						public DataElement[] getExtendedAttributes() {
											DataElement[] ds={
																DataElement.valueOf("extItemName","显示名称")
															};
						return ds;
				 							}

	 							public void setExtendedAttributesValue(BizObject extendedObject)throws JBOException {
	 								// Sets extItemName to the translation of this item's ItemName
	 								// for the code number and language.
	 								extendedObject.setAttributeValue("extItemName",LanguageManager.getCodeLanguage(language,codeNo,extendedObject.getAttribute("ItemName").getString()));    
	 							}  
				 };
				  
																
	
		return  BizObjectHelper.extendBizObjectList(codelist,new BizObjectExtender[]{ex});
	}
	
	/**
	 * 获取项目
	 * @param tx
	 * @param codeNo
	 * @param itemNo
	 * @return 查询到的代码项实体
	 */
	public BizObject getCodeItem(JBOTransaction tx,String codeNo,String itemNo) throws JBOException{
		// Both codeNo and itemNo become key elements of the single-object lookup.
		DataElement[] args={
							DataElement.valueOf("codeNo",codeNo),
							DataElement.valueOf("itemNo",itemNo)
							};
		return getObject(tx,args);
	}
	
	/**
	 * 按字段模糊查询代码项
	 * @param tx
	 * @param codeNo
	 * @param fieldLike
	 * @param likeValue
	 * @return 查询到的代码项集合
	 */
	public List<BizObject> findByItemLike(JBOTransaction tx,String codeNo,String fieldLike,String likeValue) throws JBOException{
		BizObjectClass bc = this.createManager().getManagedClass();
		DataElement de = bc.getAttribute(fieldLike);
		// Rejects a field name that is not an attribute of the managed class, because the name is
		// concatenated into the query text rather than bound. Only CodeNo and the pattern are
		// bound.
		if(de == null){
			throw new JBOException("liked field is not in "+bc.getAbsoluteName()+"'s attributes!");
		}
		return this.findObjects(tx, QueryResult.limit(), "select ItemNo, ItemName from o where CodeNo = :CodeNo and "+fieldLike+" like :LikeValue", 
				new DataElement[]{
						DataElement.valueOf("CodeNo",codeNo),
						DataElement.valueOf("LikeValue",likeValue)
				});
	}
}
