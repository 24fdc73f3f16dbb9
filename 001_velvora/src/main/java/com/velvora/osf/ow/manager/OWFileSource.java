/*
 * Turns each OW catalog loaded from file configuration into ServiceMeta entries for the service
 * manager. getServiceMetas loads the catalogs and the in-use DOType codes, then calls
 * cata2ServiceMeta once per operation to get a fresh meta carrying the shared label, description,
 * dono and "owresult" variable names. It hands each meta to one build*ServiceMeta method, which
 * sets the name "dono.operation", applies OWServiceSource.handleCommonAtrribtes and attaches
 * request and response body trees. Body fields come from createFieldMetasFromJBOWhere (the
 * :parameters of the catalog's where clause) and lib2FieldMeta (one or two fields per library
 * column). Whether dono contains "list" or "info" decides which operations a catalog gets.
 */
package com.velvora.osf.ow.manager;

import com.velvora.are.A3Exception;
import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.JBOFactory;
import com.velvora.are.lang.StringX;
import com.velvora.awe.dw.datamodel.CatalogModel;
import com.velvora.awe.dw.datamodel.LibraryModel;
import com.velvora.awe.ow.cache.fileloader.AWECatalogFileLoader;
import com.velvora.osf.FieldMeta;
import com.velvora.osf.ServiceManager;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.ServiceSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 将OW的Catalog转换成osf manager的ServiceSource格式
 * @see OWServiceSource
 */
public class OWFileSource implements ServiceSource{


	public ServiceMeta[] getServiceMetas(ServiceManager provider) throws Exception {
				
		//获取所有cata
		List<CatalogModel> cataList = AWECatalogFileLoader.getAllCatalogModel();
		// The timer starts after the catalogs are loaded, so the logged duration covers only the
		// conversion, not the file loading.
		long start = System.currentTimeMillis();
		List<ServiceMeta> result = new ArrayList<ServiceMeta>();
		// Reads the in-use rows of code "DOType" in sortno order to map each item number to its
		// display name.
		List<BizObject> typelist = JBOFactory.createBizObjectQuery("jbo.sys.CODE_LIBRARY","codeno=:codeNo and isinuse='1' order by sortno").setParameter("codeNo", "DOType").getResultList(false);
		Map<String,String> typeMap = new HashMap();
		for(BizObject bo:typelist){
			// Dots in the display name become '、', so an item name "A.B" is stored as "A、B".
			String doTypeName = bo.getAttribute("itemname").getString().replace('.', '、');
			// If two rows share an itemno, the later row in sortno order overwrites the earlier
			// one.
			typeMap.put(bo.getAttribute("itemno").getString(), doTypeName);
		}
		
		int count=0;
		for(CatalogModel cata:cataList){
			String dono = cata.getDoNo();
			String doType = cata.getDoType();
			String doTypeName = typeMap.get(doType);
			// A catalog whose type is null or absent from the code table falls back to the name
			// "未分类".
			if(doTypeName==null){
				doTypeName="未分类";
			}
			List<LibraryModel> libs = cata.getLibraries();	
			boolean loadOWBody = true;
			// The match ignores case and "list" is tested before "info", so a dono such as
			// "CustomerInfoList" (lowercased "customerinfolist") takes only this branch and gets
			// the four list operations: find, export, export_large and saveall.
			if(dono.toLowerCase().contains("list")){
				//查询列表 
				ServiceMeta metaFind = cata2ServiceMeta(cata, provider);
				buildFindServiceMeta(metaFind, loadOWBody, cata,libs,doTypeName);			
				//导出
				ServiceMeta metaExport = cata2ServiceMeta(cata, provider);
				buildExportServiceMeta(metaExport, loadOWBody, cata,libs,doTypeName);
				//大批量导出
				ServiceMeta metaLargeExport = cata2ServiceMeta(cata, provider);
				buildExportLargeServiceMeta(metaLargeExport, loadOWBody, cata,libs,doTypeName);
				//整体批量保存
				ServiceMeta metaSaveAll = cata2ServiceMeta(cata, provider);
				buildSaveAllServiceMeta(metaSaveAll, loadOWBody, cata,libs,doTypeName);
				
				// The returned array keeps this add order, so a list catalog contributes find,
				// export, export_large and saveall in that sequence.
				result.add(metaFind);
				result.add(metaExport);
				result.add(metaLargeExport);
				result.add(metaSaveAll);
				
			}else if(dono.toLowerCase().contains("info")){
				ServiceMeta metaGet = cata2ServiceMeta(cata, provider);
				ServiceMeta metaSave = cata2ServiceMeta(cata, provider);
				ServiceMeta metaUpdate = cata2ServiceMeta(cata, provider);
				ServiceMeta metaInsert = cata2ServiceMeta(cata, provider);//保存新增
				buildGetServiceMeta(metaGet, loadOWBody, cata, libs,doTypeName);
				buildSaveServiceMeta(metaSave, loadOWBody, cata, libs,doTypeName);
				buildUpdateServiceMeta(metaUpdate, loadOWBody, cata, libs,doTypeName);
				buildInsertServiceMeta(metaInsert, loadOWBody, cata, libs, doTypeName);

				// An info catalog gets only single-record operations: save, get, update and
				// insert, with no find or export.
				result.add(metaSave);
				result.add(metaGet);
				result.add(metaUpdate);
				result.add(metaInsert);
			}else{
				//查询列表 
				ServiceMeta metaFind = cata2ServiceMeta(cata, provider);
				ServiceMeta metaGet = cata2ServiceMeta(cata, provider);
				ServiceMeta metaSave = cata2ServiceMeta(cata, provider);
				ServiceMeta metaExport = cata2ServiceMeta(cata, provider);
				ServiceMeta metaExportLarge = cata2ServiceMeta(cata, provider);
				ServiceMeta metaSaveAll = cata2ServiceMeta(cata, provider);
				ServiceMeta metaUpdate = cata2ServiceMeta(cata, provider);
				ServiceMeta metaInsert = cata2ServiceMeta(cata, provider);
				buildGetServiceMeta(metaGet, loadOWBody, cata, libs,doTypeName);
				buildFindServiceMeta(metaFind, loadOWBody, cata,libs,doTypeName);
				buildSaveServiceMeta(metaSave, loadOWBody, cata, libs,doTypeName);
				buildExportServiceMeta(metaExport, loadOWBody, cata,libs,doTypeName);
				buildExportLargeServiceMeta(metaExportLarge, loadOWBody, cata,libs,doTypeName);
				buildSaveAllServiceMeta(metaSaveAll, loadOWBody, cata,libs,doTypeName);
				buildUpdateServiceMeta(metaUpdate, loadOWBody, cata, libs,doTypeName);
				buildInsertServiceMeta(metaInsert, loadOWBody, cata, libs, doTypeName);
				
				result.add(metaSave);
				result.add(metaGet);
				result.add(metaUpdate);
				result.add(metaInsert);
				result.add(metaFind);
				result.add(metaExport);
				result.add(metaExportLarge);
				result.add(metaSaveAll);
			}
			
			// count goes up once per catalog, whichever branch ran.
			count++;
		}
		
		long end = System.currentTimeMillis();
		// The elapsed milliseconds are divided by 1000 as a double, so 1500 ms is logged as 1.5
		// seconds.
		ARE.getLog(this.getClass()).info("从OW 文件配置动态生成ServiceMeta,CATALOG共"+cataList.size()+"条，其中需要生成OW服务的 "+count+" 条，耗时："+((double)(end-start)/1000));
		// Passing an empty array lets toArray allocate an array of exactly result.size().
		return result.toArray(new ServiceMeta[]{});
	}
	
	/**
	 * Each call returns a new ServiceMeta, so the several operations built for one catalog never
	 * share a meta object. The name is left unset because each builder sets it. Both variable
	 * names are "owresult", the same name the builders give the root body field.
	 */
	private ServiceMeta cata2ServiceMeta(CatalogModel cata,ServiceManager provider) throws JBOException{

		String dono = cata.getDoNo();
		ServiceMeta meta = new ServiceMeta();
		//设置服务的label
		String describe = cata.getDoDescribe();
		String doname = cata.getDoName();
		meta.setLabel(doname);
		meta.setDescribe(describe);
		meta.setDono(dono);
		meta.setResponseVarName("owresult");
		meta.setRequestVarName("owresult");
		return meta;
	}

	/**
	 * 将库字段转换成FieldMeta，字段名为空时返回null
	 * 有解释值时补充一条 字段名_LABEL 字段
	 */
	private List<FieldMeta> lib2FieldMeta(LibraryModel lib) throws JBOException {
		// The column name check comes first, so a column with an empty name returns null before
		// any type or limit is normalised.
		List<FieldMeta> result = new ArrayList<FieldMeta>();
		String colname = lib.getColName();
		String coltype = lib.getColType();	//number string date money等
		String collimit = lib.getColLimit();
		String colheader = lib.getOriginalColHeader();
		String coleditsourcetype = lib.getColEditSourceType();
		String coleditsource = lib.getColEditSource();
		
		if(StringX.isEmpty(colname)){
			return null;
		}
		// Only number, string and date (any case) are kept. Anything else, for example "money", is
		// logged at trace level and becomes "string".
		if(!"number".equalsIgnoreCase(coltype) && !"string".equalsIgnoreCase(coltype) && !"date".equalsIgnoreCase(coltype)){
			//其他类型当作string处理
			ARE.getLog(this.getClass()).trace("OW生成服务，发现"+lib.getDoNo()+"."+colname+"的type为["+coltype+"]。当作string处理");
			coltype = "string";
		}
		// A null limit or one that trims to "0" (for example " 0 ") becomes empty, so zero is
		// treated as no limit.
		if(collimit==null || collimit.trim().equals("0")){
			collimit="";
		}
		if(colheader==null){
			colheader="";
		}
		FieldMeta fm = new FieldMeta(colname, colheader, coltype, collimit, null);
		result.add(fm );
		// Both the edit source and its type must be non-empty. A column STATUS with header 状态 then
		// yields a second field STATUS_LABEL with header 状态_LABEL and the same type and limit.
		if(!StringX.isEmpty(coleditsource) 
		&& !StringX.isEmpty(coleditsourcetype)){
			//有解释值。补偿输出一条 结果字段_label 字段
			FieldMeta fm_label = new FieldMeta(colname+"_LABEL", colheader+"_LABEL", coltype, collimit, null);
			result.add(fm_label );
		}
		
		return result;
	}

	/**
	 * 从jbowhere中提取 :参数名 作为string类型的请求字段
	 */
	private List<FieldMeta> createFieldMetasFromJBOWhere(String jbowhere) {
		// A null clause becomes empty, so the matcher finds nothing and an empty list is returned.
		if(jbowhere==null) jbowhere="";
		List<FieldMeta> result = new ArrayList<FieldMeta>();
		// Captures the word characters after each colon. "customerid=:cid and status=:st" yields
		// fields cid and st. A parameter that appears twice yields two fields with the same name.
		String reg = "\\:([\\w\\d_]+)";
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
	 * @param loadOWBody 是否从OW xml加载请求和返回字段。true=是。
	 * @param cata  OW的目录模型
	 * @throws A3Exception
	 */
	private void buildFindServiceMeta(ServiceMeta meta,boolean loadOWBody,CatalogModel cata,List<LibraryModel> libs, String doTypeName) throws A3Exception {
		String dono = cata.getDoNo();
		// For dono "CustomerList" the service name becomes "CustomerList.find".
		meta.setName(dono+"."+"find");
		OWServiceSource.handleCommonAtrribtes(meta);
		meta.setResponseType("object[]");
		if(!loadOWBody){
			meta.setBodyLoader(new OWServiceBodyLoader());	//延迟加载
			return;
		}
		
		//加载body
		String jbowhere = cata.getJboWhere();

		if(jbowhere==null) jbowhere="";
		List<FieldMeta> children = createFieldMetasFromJBOWhere(jbowhere);
		// The request body is an object named reqBody whose children are the where-clause
		// parameters, all typed string.
		FieldMeta reqMeta = new FieldMeta("reqBody", "", "object", "", children);
		FieldMeta resMeta = new FieldMeta("resBody", "", "object", "", new ArrayList<FieldMeta>());
		// The response tree is resBody → owresult (an array labelled with the service label) → one
		// or two fields per library column, in library order.
		FieldMeta root = new FieldMeta("owresult", meta.getLabel(), "object[]", "", new ArrayList<FieldMeta>());
		resMeta.addChild(root );
		for(LibraryModel lib:libs){
			List<FieldMeta> fms = lib2FieldMeta(lib);
			root.addChildren(fms);
		}
		meta.setRequestBodyMeta(reqMeta);
		meta.setResponseBodyMeta(resMeta);
		meta.setBodyMetaLoaded(true);
	}
	
	private void buildExportServiceMeta(ServiceMeta meta,boolean loadOWBody,CatalogModel cata,List<LibraryModel> libs,String doTypeName) throws A3Exception {

		// The find builder runs first and fills every attribute. The rename to "export" then
		// requires handleCommonAtrribtes to run again, and the bodies are rebuilt with the same
		// shape as find.
		buildFindServiceMeta(meta, loadOWBody, cata, libs,doTypeName);
		String dono = cata.getDoNo();
		meta.setName(dono+"."+"export");
		OWServiceSource.handleCommonAtrribtes(meta);
		meta.setResponseType("object[]");
		if(!loadOWBody){
			meta.setBodyLoader(new OWServiceBodyLoader());	//延迟加载
			return;
		}
		
		
		//加载body
		String jbowhere = cata.getJboWhere();
		List<FieldMeta> children = createFieldMetasFromJBOWhere(jbowhere);
		FieldMeta reqMeta = new FieldMeta("reqBody", "", "object", "", children);
		FieldMeta resMeta = new FieldMeta("resBody", "", "object", "", new ArrayList<FieldMeta>());
		FieldMeta root = new FieldMeta("owresult", meta.getLabel(), "object[]", "", new ArrayList<FieldMeta>());
		resMeta.addChild(root );
		for(LibraryModel lib:libs){
			List<FieldMeta> fms = lib2FieldMeta(lib);
			root.addChildren(fms);
		}
		meta.setRequestBodyMeta(reqMeta);
		meta.setResponseBodyMeta(resMeta);
		meta.setBodyMetaLoaded(true);
	}
	
	private void buildExportLargeServiceMeta(ServiceMeta meta,boolean loadOWBody,CatalogModel cata,List<LibraryModel> libs,String doTypeName) throws A3Exception {

		// The response type "object[]" from buildFindServiceMeta is replaced by "object": this
		// body's root "owresult" is a single object holding only filename.
		buildFindServiceMeta(meta, loadOWBody, cata, libs,doTypeName);
		String dono = cata.getDoNo();
		meta.setName(dono+"."+"export_large");
		OWServiceSource.handleCommonAtrribtes(meta);
		meta.setResponseType("object");
		if(!loadOWBody){
			meta.setBodyLoader(new OWServiceBodyLoader());	//延迟加载
			return;
		}
		
		
		//加载body
		String jbowhere = cata.getJboWhere();
		List<FieldMeta> children = createFieldMetasFromJBOWhere(jbowhere);
		//批量导出body为_models
		FieldMeta reqMeta = new FieldMeta("reqBody", "", "object", "", children);
		// Besides the where parameters, the request carries a _models field typed "String".
		FieldMeta models = new FieldMeta("_models","_models","String","",new ArrayList<FieldMeta>());
		reqMeta.addChild(models);
		
		FieldMeta resMeta = new FieldMeta("resBody", "", "object", "", new ArrayList<FieldMeta>());
		FieldMeta root = new FieldMeta("owresult", meta.getLabel(), "object", "", new ArrayList<FieldMeta>());
		resMeta.addChild(root );
		
		// The single response field filename reuses the service label as its header.
		FieldMeta filename = new FieldMeta("filename",meta.getLabel(),"String","",null);
		root.addChild(filename );

		meta.setRequestBodyMeta(reqMeta);
		meta.setResponseBodyMeta(resMeta);
		meta.setBodyMetaLoaded(true);
	}
	
	private void buildGetServiceMeta(ServiceMeta meta, boolean loadOWBody,CatalogModel cata,List<LibraryModel> libs, String doTypeName) throws A3Exception {
		String dono = cata.getDoNo();
		meta.setName(dono+"."+"get");
		OWServiceSource.handleCommonAtrribtes(meta);
		meta.setResponseType("object");
		if(!loadOWBody){
			meta.setBodyLoader(new OWServiceBodyLoader());	//延迟加载
			return;
		}
		
		//加载body
		String jbowhere = cata.getJboWhere();
		List<FieldMeta> children = createFieldMetasFromJBOWhere(jbowhere);
		FieldMeta reqMeta = new FieldMeta("reqBody", "", "object", "", children);
		FieldMeta resMeta = new FieldMeta("resBody", "", "object", "", new ArrayList<FieldMeta>());
		// Unlike find, owresult here is a single object, because get returns one record.
		FieldMeta root = new FieldMeta("owresult", meta.getLabel(), "object", "", new ArrayList<FieldMeta>());
		resMeta.addChild(root );
		for(LibraryModel lib:libs){
			List<FieldMeta> fms = lib2FieldMeta(lib);
			root.addChildren(fms);
		}
		meta.setRequestBodyMeta(reqMeta);
		meta.setResponseBodyMeta(resMeta);
		meta.setBodyMetaLoaded(true);
	}

	
	private void buildSaveServiceMeta(ServiceMeta meta, boolean loadOWBody,CatalogModel cata,List<LibraryModel> libs, String doTypeName) throws A3Exception {
		String dono = cata.getDoNo();
		meta.setName(dono+"."+"save");
		OWServiceSource.handleCommonAtrribtes(meta);
		meta.setResponseType("object");
		if(!loadOWBody){
			meta.setBodyLoader(new OWServiceBodyLoader());	//延迟加载
			return;
		}
		
		//加载select中的字段注意，这里可不能加载where字段
		FieldMeta reqMeta = new FieldMeta("reqBody", "", "object", "", new ArrayList<FieldMeta>());
		FieldMeta root = new FieldMeta("owresult", meta.getLabel(), "object", "", new ArrayList<FieldMeta>());
		reqMeta.addChild(root);
		for(LibraryModel lib:libs){
			List<FieldMeta> fms = lib2FieldMeta(lib);
			root.addChildren(fms);
		}
		
		// The boolean field novalid is appended after the column fields. Its label marks that the
		// backend should skip validation.
		FieldMeta noValid = new FieldMeta("novalid","后端不校验标记","boolean","",null);
		root.addChild( noValid);
		
		meta.setRequestBodyMeta(reqMeta);
		//response就是请求体。
		meta.setResponseBodyMeta(reqMeta);
		meta.setBodyMetaLoaded(true);
	}
	
	private void buildInsertServiceMeta(ServiceMeta meta, boolean loadOWBody,CatalogModel cata,List<LibraryModel> libs, String doTypeName) throws A3Exception {
		// Insert reuses the whole save structure, including the shared request/response tree. It
		// then renames the service to "dono.insert", clears the description, and reruns
		// handleCommonAtrribtes for the new name.
		buildSaveServiceMeta(meta,loadOWBody,cata,libs,doTypeName);
		String dono = cata.getDoNo();
		meta.setName(dono+"."+"insert");
		meta.setDescribe("");
		OWServiceSource.handleCommonAtrribtes(meta);
	}

	private void buildUpdateServiceMeta(ServiceMeta meta, boolean loadOWBody,CatalogModel cata,List<LibraryModel> libs, String doTypeName) throws A3Exception {
		// Update is built the same way as insert, starting from save and renamed to "dono.update"
		// with an empty description.
		buildSaveServiceMeta(meta,loadOWBody,cata,libs,doTypeName);

		String dono = cata.getDoNo();
		meta.setName(dono+"."+"update");
		meta.setDescribe("");
		OWServiceSource.handleCommonAtrribtes(meta);
	}
	
	private void buildSaveAllServiceMeta(ServiceMeta meta, boolean loadOWBody,CatalogModel cata,List<LibraryModel> libs, String doTypeName) throws A3Exception {
		String dono = cata.getDoNo();
		meta.setName(dono+"."+"saveall");
		OWServiceSource.handleCommonAtrribtes(meta);
		meta.setResponseType("object");
		if(!loadOWBody){
			meta.setBodyLoader(new OWServiceBodyLoader());	//延迟加载
			return;
		}
		//加载select中的字段注意，这里可不能加载where字段
		FieldMeta reqMeta = new FieldMeta("reqBody", "", "object", "", new ArrayList<FieldMeta>());
		// owresult is an array here so that one request can carry many rows.
		FieldMeta root = new FieldMeta("owresult", meta.getLabel(), "object[]", "", new ArrayList<FieldMeta>());
		reqMeta.addChild(root);
		
		for(LibraryModel lib:libs){
			List<FieldMeta> fms = lib2FieldMeta(lib);
			if(fms!=null){
				for(FieldMeta fm:fms){
					// Every generated field, including any _LABEL companion, is retyped to
					// "String" whatever its column type. The null check skips columns whose name
					// was empty.
					fm.setType("String");//改成string
				}
			}
			root.addChildren(fms);
		}
		FieldMeta noValid = new FieldMeta("novalid","后端不校验标记","boolean","",null);
		root.addChild( noValid);
		meta.setRequestBodyMeta(reqMeta);
		// The response body is an empty resBody object with no fields.
		FieldMeta resMeta = new FieldMeta("resBody", "", "object", "", new ArrayList<FieldMeta>());
		meta.setResponseBodyMeta(resMeta);
		meta.setBodyMetaLoaded(true);
	}

	private void buildDeleteServiceMeta(ServiceMeta meta, boolean loadOWBody,CatalogModel cata,List<LibraryModel> libs, String doTypeName) throws A3Exception {
		String dono = cata.getDoNo();
		meta.setName(dono+"."+"delete");
		OWServiceSource.handleCommonAtrribtes(meta);
		meta.setResponseType("object");
		if(!loadOWBody){
			meta.setBodyLoader(new OWServiceBodyLoader());	//延迟加载
			return;
		}
		
		//加载select中的字段 。注意,删除的时候不需要加载where字段!
		FieldMeta reqMeta = new FieldMeta("reqBody", "", "object", "", new ArrayList<FieldMeta>());
		FieldMeta root = new FieldMeta("owresult", meta.getLabel(), "object", "", new ArrayList<FieldMeta>());
		reqMeta.addChild(root);
		for(LibraryModel lib:libs){
			List<FieldMeta> fms = lib2FieldMeta(lib);
			root.addChildren(fms);
		}
		meta.setRequestBodyMeta(reqMeta);
		//response就是请求体。
		meta.setResponseBodyMeta(reqMeta);
		meta.setBodyMetaLoaded(true);
	}

	
	public void save(ServiceMeta meta) throws Exception {
		throw new Exception("OW的反向保存暂未实现");
	}
}
