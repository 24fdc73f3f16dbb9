/*
 * Builds the request and response body descriptions of an OW service from its data-object catalog
 * row and library rows. load reads the catalog row for the service's dono and the in-use library
 * rows of that object or of its parent, then picks a builder by the suffix of the service name. A
 * builder turns the jboWhere parameters into request fields through createFieldMetasFromJBOWhere,
 * and the library rows into fields under an owresult node through lib2FieldMeta. It then stores
 * both trees on the ServiceMeta, and nothing is kept between calls.
 */
package com.velvora.osf.ow.manager;

import com.velvora.are.A3Exception;
import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectManager;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.lang.StringX;
import com.velvora.osf.FieldMeta;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.ServiceMetaBodyLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 获取OW服务参数明细的类，实现服务管理规范接口
 * @see ServiceMetaBodyLoader
 *
 */
public class OWServiceBodyLoader implements ServiceMetaBodyLoader{

	/**
	 * Fills meta's request and response body metas according to the service name suffix; any
	 * exception is logged here and not rethrown to the caller.
	 */
	@Override
	public void load(ServiceMeta meta) {
		try {
			BizObjectManager mCata = JBOFactory.getBizObjectManager("jbo.ui.system.DATAOBJECT_CATALOG");
			String dono = meta.getDono();
			String name = meta.getName();
			BizObject cata = mCata.createQuery("dono=:dono").setParameter("dono", dono).getSingleResult(false);
			String parent = cata.getAttribute("parent").getString();
			
			BizObjectManager mLib = JBOFactory.getBizObjectManager("jbo.ui.system.DATAOBJECT_LIBRARY");
			//此处如果父类存在 改为查询父类
			String donoParam =StringX.isEmpty(parent)?dono:parent;
			// Only rows flagged isinuse='1' are read, and the order of this list is the order of
			// the fields in every tree built below.
			List<BizObject> libs = mLib.createQuery(" isinuse='1' and dono=:dono ").setParameter("dono", donoParam).getResultList(false);
			
			
			// Suffixes are tested with endsWith, so ".export_large" and ".saveall" never fall into
			// the ".export" or ".save" branches; a name with none of these suffixes, like one
			// ending in ".delete", gets no body metas.
			if(name.endsWith(".find")){
				this.loadFindBody(meta, cata, libs);
			}else if(name.endsWith(".get")){
				this.loadGetBody(meta, cata, libs);
			}else if(name.endsWith(".save") || name.endsWith(".update") || name.endsWith(".insert")){
				this.loadSaveBody(meta, cata, libs);
			}else if(name.endsWith(".export")){
				this.loadExportBody(meta, cata, libs);
			}else if(name.endsWith(".delete")){
				//删除服务不加载报文结构
			}else if(name.endsWith(".export_large")){
				this.loadExportLargeBody(meta, cata, libs);
			}else if(name.endsWith(".saveall")){
				this.loadSaveAllBody(meta, cata, libs);
			}
			
		} catch (Exception e) {
			ARE.getLog(this.getClass()).error("加载OWServiceMetaBody出错", e);
		}

	}
	
	/**
	 * Maps one library row to its fields: null when colname is empty, otherwise the column field,
	 * plus a companion colname_LABEL field with the same type and limit when both edit source and
	 * source type are set. For example, a row STATUS of type int with a code source gives STATUS
	 * and STATUS_LABEL, both typed string.
	 */
	private List<FieldMeta> lib2FieldMeta(BizObject lib) throws JBOException{
		List<FieldMeta> result = new ArrayList<FieldMeta>();
		String colname = lib.getAttribute("colname").getString();
		String coltype = lib.getAttribute("coltype").getString();
		String collimit = lib.getAttribute("collimit").getString();
		String colheader = lib.getAttribute("colheader").getString();
		String coleditsourcetype = lib.getAttribute("coleditsourcetype").getString();
		String coleditsource = lib.getAttribute("coleditsource").getString();
		
		if(StringX.isEmpty(colname)){
			return null;
		}
		if(!"number".equalsIgnoreCase(coltype) &&
				!"string".equalsIgnoreCase(coltype) && !"date".equalsIgnoreCase(coltype)){
			ARE.getLog(this.getClass()).trace("OW生成服务，发现"+lib.getAttribute("dono").getString()+"."+colname+"的字段type："+coltype+"。当作string处理");
			coltype = "string";
		}
		// A limit of null or "0" after trimming becomes empty, so " 0 " gives "" while "10" stays.
		if(collimit==null || collimit.trim().equals("0")){
			collimit = "";
		}
		if(colheader==null){
			colheader = "";
		}
		FieldMeta fm = new FieldMeta(colname, colheader, coltype, collimit, null);
		result.add(fm);
		
		if(!StringX.isEmpty(coleditsource) && !StringX.isEmpty(coleditsourcetype)){
			FieldMeta fm_label = new FieldMeta(colname+"_LABEL", colheader+"_LABEL", coltype, collimit, null);
			result.add(fm_label);
		}		
		return result;
	}
	
	/**
	 * Collects each :name parameter of a jboWhere clause as a string field, in order of
	 * appearance. For "a=:a or b=:b or b=:b" it gives a, b and b, because repeats are not merged;
	 * a null clause gives an empty list.
	 */
	private List<FieldMeta> createFieldMetasFromJBOWhere(String jbowhere){
		List<FieldMeta> result = new ArrayList<FieldMeta>();
		if(jbowhere==null) return result;
		String reg="\\:([\\w\\d_]+)";
		Pattern p = Pattern.compile(reg);	
		Matcher m = p.matcher(jbowhere);			
		while(m.find()){
			String field = m.group(1);	
			FieldMeta fm = new FieldMeta();
			fm.setName(field);
			fm.setType("string");
			result.add(fm);
		}
		
		return result;
	}
	
	/**
	 * The request carries only the where parameters, while the response owresult is typed object[]
	 * and holds the fields of every library row.
	 */
	private void loadFindBody(ServiceMeta meta, BizObject cata, List<BizObject> libs) throws A3Exception{
		String jbowhere = cata.getAttribute("jboWhere").getString();
		List<FieldMeta> children = createFieldMetasFromJBOWhere(jbowhere);
		FieldMeta reqMeta = new FieldMeta("reqBody", "", "object", "", children);
		FieldMeta resMeta = new FieldMeta("resBody", "", "object", "", new ArrayList<FieldMeta>());
		//OW专用参数（始终为OW）
		FieldMeta root = new FieldMeta("owresult", meta.getLabel(), "object[]", "", new ArrayList<FieldMeta>());
		resMeta.addChild(root);
		for(BizObject lib : libs){
			List<FieldMeta> fms = this.lib2FieldMeta(lib);
			root.addChildren(fms);
		}
		meta.setRequestBodyMeta(reqMeta);
		meta.setResponseBodyMeta(resMeta);
	}
	
	private void loadExportBody(ServiceMeta meta, BizObject cata, List<BizObject> libs) throws A3Exception{
		//和find一致
		this.loadFindBody(meta, cata, libs);
	}
	
	private void loadExportLargeBody(ServiceMeta meta, BizObject cata, List<BizObject> libs) throws A3Exception{
		//和find一致
		this.loadFindBody(meta, cata, libs);
		
		// The trees stored by the find call above are replaced here: the request adds a _models
		// field to the where parameters, and the response owresult is a single object holding only
		// fileName.
		String jbowhere = cata.getAttribute("jboWhere").getString();
		List<FieldMeta> children = createFieldMetasFromJBOWhere(jbowhere);
		FieldMeta reqMeta = new FieldMeta("reqBody", "", "object", "", children);
		FieldMeta models = new FieldMeta("_models","_models","String","",new ArrayList<FieldMeta>());
		reqMeta.addChild(models);
		
		FieldMeta resMeta = new FieldMeta("resBody", "", "object", "", new ArrayList<FieldMeta>());
		//OW专用参数（始终为OW？）
		FieldMeta root = new FieldMeta("owresult", meta.getLabel(), "object", "", new ArrayList<FieldMeta>());
		resMeta.addChild(root);
		root.addChild(new FieldMeta("fileName","文件路径","string","",null));
		
		meta.setRequestBodyMeta(reqMeta);
		meta.setResponseBodyMeta(resMeta);
		
		
	}

	/**
	 * Same shape as find, except that owresult is typed object rather than object[].
	 */
	private void loadGetBody(ServiceMeta meta, BizObject cata, List<BizObject> libs) throws A3Exception{
		String jbowhere = cata.getAttribute("jboWhere").getString();
		List<FieldMeta> children = createFieldMetasFromJBOWhere(jbowhere);
		FieldMeta reqMeta = new FieldMeta("reqBody", "", "object", "", children);
		FieldMeta resMeta = new FieldMeta("resBody", "", "object", "", new ArrayList<FieldMeta>());
		//OW专用参数（始终为OW）
		FieldMeta root = new FieldMeta("owresult", meta.getLabel(), "object", "", new ArrayList<FieldMeta>());
		resMeta.addChild(root);
		for(BizObject lib : libs){
			List<FieldMeta> fms = this.lib2FieldMeta(lib);
			root.addChildren(fms);
		}
		meta.setRequestBodyMeta(reqMeta);
		meta.setResponseBodyMeta(resMeta);
		
	}
	
	/**
	 * Save, update and insert share this tree, which holds the row fields plus a boolean novalid
	 * flag under owresult. The same reqMeta object is stored as both request and response, so a
	 * change made through one is seen through the other.
	 */
	private void loadSaveBody(ServiceMeta meta, BizObject cata, List<BizObject> libs) throws A3Exception{
		FieldMeta reqMeta = new FieldMeta("reqBody", "", "object", "", new ArrayList<FieldMeta>());
		//OW专用参数（始终为OW）
		FieldMeta root = new FieldMeta("owresult", meta.getLabel(), "object", "", new ArrayList<FieldMeta>());
		reqMeta.addChild(root);
		for(BizObject lib : libs){
			List<FieldMeta> fms = this.lib2FieldMeta(lib);
			root.addChildren(fms);
		}
		FieldMeta noValid= new FieldMeta("novalid", "后端不校验标记", "boolean", "", null);
		root.addChild(noValid);
		meta.setRequestBodyMeta(reqMeta);					
		meta.setResponseBodyMeta(reqMeta);
	}
	
	/**
	 * Like save, but owresult is object[] and every row field, label fields included, is retyped
	 * to String; the response is an empty resBody.
	 */
	private void loadSaveAllBody(ServiceMeta meta, BizObject cata, List<BizObject> libs) throws A3Exception{
		FieldMeta reqMeta = new FieldMeta("reqBody", "", "object", "", new ArrayList<FieldMeta>());
		//OW专用参数（始终为OW）
		FieldMeta root = new FieldMeta("owresult", meta.getLabel(), "object[]", "", new ArrayList<FieldMeta>());
		reqMeta.addChild(root);
		for(BizObject lib : libs){
			List<FieldMeta> fms = this.lib2FieldMeta(lib);
			if(fms != null){
				for(FieldMeta fm : fms){
					fm.setType("String");
				}
			}
			root.addChildren(fms);
		}
		FieldMeta noValid= new FieldMeta("novalid", "后端不校验标记", "boolean", "", null);
		root.addChild(noValid);
		meta.setRequestBodyMeta(reqMeta);	
		FieldMeta resMeta = new FieldMeta("resBody", "", "object", "", new ArrayList<FieldMeta>());
		meta.setResponseBodyMeta(resMeta);
	}
	
	private void loadDeleteBody(ServiceMeta meta, BizObject cata, List<BizObject> libs) throws A3Exception{
		FieldMeta reqMeta = new FieldMeta("reqBody", "", "object", "", new ArrayList<FieldMeta>());
		//OW专用参数（始终为OW）
		FieldMeta root = new FieldMeta("owresult", meta.getLabel(), "object", "", new ArrayList<FieldMeta>());
		reqMeta.addChild(root);
		for(BizObject lib : libs){
			List<FieldMeta> fms = this.lib2FieldMeta(lib);
			root.addChildren(fms);
		}		
		meta.setRequestBodyMeta(reqMeta);					
		meta.setResponseBodyMeta(reqMeta);
	}

}
