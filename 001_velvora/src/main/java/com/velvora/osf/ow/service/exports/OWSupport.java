/*
 * Turns a catalog model's visible columns into export rules and builds the query that selects the
 * rows to export, for use by ExportSupport.export. Call loadQueryInfo before getQuery or getRules.
 * Until then, or when the model has no items, both return null.
 */
package com.velvora.osf.ow.service.exports;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.lang.StringX;
import com.velvora.are.lang.json.Json;
import com.velvora.osf.message.AppHead;
import com.velvora.osf.ow.common.CatalogModel;
import com.velvora.osf.ow.common.LibraryModel;
import com.velvora.osf.ow.dao.OWListDao;

import java.util.ArrayList;
import java.util.List;

public class OWSupport {
	
	private BizObjectQuery 		query;
	private List<ExportRule> 	rules;
	
	public BizObjectQuery getQuery() {
		return query;
	}
	public List<ExportRule> getRules() {
		return rules;
	}

	public void loadQueryInfo(CatalogModel model,AppHead appHead,Json queryParams) throws Exception{
		if(model==null||model.getItems()==null||model.getItems().size()==0) return;
		//1.create rules
		rules = new ArrayList<ExportRule>();
		// Rules follow item order and skip hidden columns, and each rule carries that column's
		// code list.
		model.getItems().forEach((item)->{
			if(item.isColVisible()){
				ExportRule rule = new ExportRule();
				rule.setColName(item.getColName());
				rule.setColTitle(item.getColHeader());
				rule.setFormat(convertCheckFormat(item.getColCheckFormat()));
				rule.setCodes(loadCodes(item));
				rules.add(rule);
			}
		});
		OWListDao dao  = new OWListDao(appHead, model);
		Json param  = dao.createParams(queryParams);
		query = dao.createBizObjectQuery(param);
	}
	
	public static String[] loadCodes(LibraryModel item) {
		// An empty edit source or source type means no code list. A lookup error is logged and
		// also yields an empty array, never null.
		if(StringX.isEmpty(item.getColEditSourceType())||StringX.isEmpty(item.getColEditSource())){
			return new String[]{};
		}
		try {
			return CatalogModel.getCodes(item.getColEditSource(), item.getColEditSourceType(), "");
		} catch (Exception e) {
			ARE.getLog().error("loadCodes[ColEditSource="+item.getColEditSource()+",ColEditSourceType="+item.getColEditSourceType()+"] error:"+e.getMessage(),e);
		}
		return new String[]{};
	}
	/**
	 * 通常ow上的转换格式
	 * @param sCheckFormat  格式
	 * @return poi的format
	 */
	private String convertCheckFormat(String sCheckFormat) {
		// A missing format is treated as "1", which maps to the text format "@".
		if(sCheckFormat==null) sCheckFormat = "1";
		if (sCheckFormat.equals("2")) {// 两位小数
			return "#,##0.00";
		} else if (sCheckFormat.equals("1") || sCheckFormat.equals("3")
				|| sCheckFormat.equals("4")) {// 文本
			return "@";
		} else if (sCheckFormat.equals("5")) {// 千分位整数
			return "#,##0";
		}else{ // 处理任意小数
			int iDot = 0;
			try{
				int iCheckFValue = Integer.parseInt(sCheckFormat);
				// Values above ten encode decimal places: "13" gives three zeros and "#,##0.000".
				// Numeric values of ten or less, such as "6", give "#,##0".
				if(iCheckFValue>10){ // 大于10时，超出10的部分为小数位数
					iDot = iCheckFValue-10;
				}
				String sDotCheck = "";
				for(int ii=0;ii<iDot;ii++){
					sDotCheck += "0";
				}//通过循环构造正确个数的0
				if(sDotCheck.length() > 0){
					return "#,##0."+sDotCheck;
				}else{
					return "#,##0";
				}
			}catch(Exception e){
				ARE.getLog().error(e.toString(),e);
				return "@";
			}
		}
	}
}
