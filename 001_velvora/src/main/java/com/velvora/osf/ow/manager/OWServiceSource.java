/*
 * Builds OSF service metadata from data-object catalog rows. Each in-use catalog row not excluded
 * by its isosfservice flag becomes several services (find, export, export_large, saveall, get,
 * save, insert, update), chosen by whether its dono contains "list" or "info". getServiceMetas
 * loads every row, while refreshOW regenerates only the rows for given donos and swaps them into
 * ServiceManager. cata2ServiceMeta fills in the shared label, description and configured
 * attributes. A build method then sets the service name and calls handleCommonAtrribtes, which
 * derives code, alias and sort path from that name, so the name must be set first.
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
import com.velvora.osf.ServiceManager;
import com.velvora.osf.ServiceMeta;
import com.velvora.osf.ServiceSource;
import com.velvora.osf.manager.XMLServiceSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OWServiceSource implements ServiceSource {

    /**
     * When false, the library table is never queried and each service gets an OWServiceBodyLoader
     * instead of field trees; when true, request and response field trees are built eagerly from
     * library rows.
     */
    private boolean loadOWBody = false;

    /**
     * A non-empty parent replaces dono, so a child catalog row shares its parent's column rows.
     * Each call scans the whole list, and an empty list (loadOWBody false) yields an empty result.
     */
    private List<BizObject> findMyLibs(List<BizObject> libs, String dono, String parent) throws JBOException {
        if (!StringX.isEmpty(parent))
            dono = parent;
        List<BizObject> result = new ArrayList<>();
        for (BizObject lib : libs) {
            if (dono.equals(lib.getAttribute("dono").getString()))
                result.add(lib);
        }

        return result;
    }

    @Override
    public ServiceMeta[] getServiceMetas(ServiceManager manager) throws Exception {
        // Passing null loads every in-use catalog row; refreshOW passes a filter instead.
        return doGetServiceMetas(manager, null);
    }

    private ServiceMeta[] doGetServiceMetas(ServiceManager manager, String donoWhere) throws Exception {
        // donoWhere is pasted between "isinuse='1'" and "order by", so a non-empty value must
        // begin with " and".
        if (donoWhere == null) donoWhere = "";
        long start = System.currentTimeMillis();
        List<ServiceMeta> result = new ArrayList<>();

        BizObjectManager mCata = JBOFactory.getBizObjectManager("jbo.ui.system.DATAOBJECT_CATALOG");
        List<BizObject> cataList = mCata.createQuery("isinuse='1' " + donoWhere + " order by dotype").getResultList(false);

        List<BizObject> typelist = JBOFactory.createBizObjectQuery("jbo.sys.CODE_LIBRARY",
                "codeno=:codeNo and isinuse='1' order by sortno").setParameter("codeNo", "DOType").getResultList(false);
        Map<String, String> typeMap = new HashMap<>();
        for (BizObject bo : typelist) {
            String doTypeName = bo.getAttribute("itemname").getString();
            // Dots in the type name become the ideographic comma '、', so the stored name never
            // contains '.'.
            doTypeName = doTypeName.replace('.', '、');
            typeMap.put(bo.getAttribute("itemno").getString(), doTypeName);
        }

        List<BizObject> libList = new ArrayList<BizObject>();
        // The library query runs only in eager mode; otherwise libList stays empty and every row
        // gets no column fields.
        if (loadOWBody) {
            BizObjectManager mLib = JBOFactory.getBizObjectManager("jbo.ui.system.DATAOBJECT_LIBRARY");
            libList = mLib.createQuery(" isinuse='1' ").getResultList(false);
        }

        int count = 0;
        // Ensures the missing-attribute notice is logged once per load rather than once per
        // catalog row.
        boolean isosfserviceError = false;
        for (BizObject cata : cataList) {
        	//只有设置了以下属性，才生成OSF调用的方法
        	//isosfservice					否	varchar(1)		1生成OSF的调用接口
            try{
            	// A row is skipped only when the column exists and is not "1"; if reading it
            	// throws, the catch logs once and the row still generates services.
            	if(cata.indexOfAttribute("isosfservice")>=0){
	            	String isOsfService = cata.getAttribute("isosfservice").getString();
	            	if(!"1".equals(isOsfService)) continue;
            	}
            }catch (Exception e) {
            	if(!isosfserviceError){
                    ARE.getLog(getClass()).info("jbo.ui.system.DATAOBJECT_CATALOG没有配置isosfservice属性，默认全暴露成服务");
                    isosfserviceError = true;
                }
            }


            String dono = cata.getAttribute("dono").getString();
            String parent = cata.getAttribute("parent").getString();
            String doType = cata.getAttribute("dotype").getString();
            String doTypeName = typeMap.get(doType);
            if (doTypeName == null) {
                // Catalog types with no DOType code entry fall back to the "未分类" (unclassified)
                // name.
                doTypeName = "未分类";
            }

            List<BizObject> libs = findMyLibs(libList, dono, parent);
            // "list" is tested before "info", so a dono such as "infoList" gets only the four
            // list-style services: find, export, export_large and saveall.
            if (dono.toLowerCase().contains("list")) {
                // 目录
                ServiceMeta metaFind = cata2ServiceMeta(cata, manager);
                buildFindServiceMeta(metaFind, loadOWBody, cata, libs, doTypeName);

                ServiceMeta metaExport = cata2ServiceMeta(cata, manager);
                buildExportServiceMeta(metaExport, loadOWBody, cata, libs, doTypeName);

                ServiceMeta metaLargeExport = cata2ServiceMeta(cata, manager);
                buildExportLargeServiceMeta(metaLargeExport, loadOWBody, cata, libs, doTypeName);

                // Each service needs its own ServiceMeta, because the build methods mutate the
                // meta and register it separately.
                ServiceMeta metaSaveAll = cata2ServiceMeta(cata, manager); // saveall
                buildSaveAllServiceMeta(metaSaveAll, loadOWBody, cata, libs, doTypeName);

                result.add(metaFind);
                result.add(metaExport);
                result.add(metaLargeExport);
                result.add(metaSaveAll);
            } else if (dono.toLowerCase().contains("info")) {
                ServiceMeta metaGet = cata2ServiceMeta(cata, manager);
                ServiceMeta metaSave = cata2ServiceMeta(cata, manager);
                ServiceMeta metaInsert = cata2ServiceMeta(cata, manager);
                ServiceMeta metaUpdate = cata2ServiceMeta(cata, manager);

                buildGetServiceMeta(metaGet, loadOWBody, cata, libs, doTypeName);
                buildSaveServiceMeta(metaSave, loadOWBody, cata, libs, doTypeName);
                buildInsertServiceMeta(metaInsert, loadOWBody, cata, libs, doTypeName);
                buildUpdateServiceMeta(metaUpdate, loadOWBody, cata, libs, doTypeName);

                result.add(metaSave);
                result.add(metaGet);
                result.add(metaInsert);
                result.add(metaUpdate);
            } else {
                ServiceMeta metaFind = cata2ServiceMeta(cata, manager);
                ServiceMeta metaGet = cata2ServiceMeta(cata, manager);
                ServiceMeta metaSave = cata2ServiceMeta(cata, manager);
                ServiceMeta metaExport = cata2ServiceMeta(cata, manager);
                ServiceMeta metaExportLarge = cata2ServiceMeta(cata, manager);
                ServiceMeta metaSaveAll = cata2ServiceMeta(cata, manager);
                ServiceMeta metaInsert = cata2ServiceMeta(cata, manager);
                ServiceMeta metaUpdate = cata2ServiceMeta(cata, manager);

                buildGetServiceMeta(metaGet, loadOWBody, cata, libs, doTypeName);
                buildFindServiceMeta(metaFind, loadOWBody, cata, libs, doTypeName);
                buildSaveServiceMeta(metaSave, loadOWBody, cata, libs, doTypeName);
                buildExportServiceMeta(metaExport, loadOWBody, cata, libs, doTypeName);
                buildExportLargeServiceMeta(metaExportLarge, loadOWBody, cata, libs, doTypeName);
                buildSaveAllServiceMeta(metaSaveAll, loadOWBody, cata, libs, doTypeName);
                buildInsertServiceMeta(metaInsert, loadOWBody, cata, libs, doTypeName);
                buildUpdateServiceMeta(metaUpdate, loadOWBody, cata, libs, doTypeName);

                result.add(metaSave);
                result.add(metaGet);
                result.add(metaInsert);
                result.add(metaUpdate);
                result.add(metaFind);
                result.add(metaExport);
                result.add(metaExportLarge);
                result.add(metaSaveAll);
            }

            // Counts only rows that produced services; rows skipped by the isosfservice check are
            // not counted.
            ++count;
        }

        long end = System.currentTimeMillis();
        // The elapsed time is logged in seconds, e.g. 1530 ms is shown as 1.53.
        ARE.getLog(getClass()).info("从OW动态生成ServiceMeta," + "AWE_DO_DOCATALOG共" + cataList.size() + "条" + "，其中需要生成OW服务的 " + count + " 条，耗时："
                + ((end - start) / 1000.0));
        return result.toArray(new ServiceMeta[0]);
    }

    /**
     * Creates a meta carrying only catalog-level data; the caller must still set the name and body
     * through a build method.
     */
    private ServiceMeta cata2ServiceMeta(BizObject cata, ServiceManager manager) throws JBOException {
        String dono = cata.getAttribute("dono").getString();
        ServiceMeta meta = new ServiceMeta();
        String describe = cata.getAttribute("dodescribe").getString();
        String doname = cata.getAttribute("doname").getString();

        meta.setLabel(doname);
        meta.setDescribe(describe);
        meta.setDono(dono);
        meta.setResponseVarName("owresult");
        meta.setRequestVarName("owresult");

        // 设置自定义属性
        String osfAttrs = manager.getConfig().getProperty("owSource.osfAttributes", null);
        if (osfAttrs != null) {
            for (String part : osfAttrs.split("\\,")) {
                // Errors are swallowed per entry, so a missing column or a pair like "a->" (no
                // right side, so segs[1] throws) drops only that entry.
                try {
                    String column = part, attr = part;
                    if (part.contains("->")) {
                        String[] segs = column.split("->");
                        column = segs[0].trim();
                        attr = segs[1].trim();
                    }
                    String value = cata.getAttribute(column).getString();
                    meta.setAttribute(attr, value);
                } catch (Exception ex) {
                }
            }
        }

        return meta;
    }

    /**
     * Returns null when colname is empty; otherwise returns one field, or two when the column has
     * an edit source.
     */
    private List<FieldMeta> lib2FieldMeta(BizObject lib) throws JBOException {
        List<FieldMeta> result = new ArrayList<>();
        String colname = lib.getAttribute("colname").getString();
        String coltype = lib.getAttribute("coltype").getString();
        String collimit = lib.getAttribute("collimit").getString();
        String colheader = lib.getAttribute("colheader").getString();
        String coleditsourcetype = lib.getAttribute("coleditsourcetype").getString();
        String coleditsource = lib.getAttribute("coleditsource").getString();

        if (StringX.isEmpty(colname))
            return null;

        // The comparison ignores case, and any other type, including empty, becomes "string".
        if (!"number".equalsIgnoreCase(coltype) && !"string".equalsIgnoreCase(coltype) && !"date".equalsIgnoreCase(coltype)) {
            ARE.getLog(getClass()).trace("OW生成服务，发现" + lib.getString("dono") + "." + colname + "的type为[" + coltype + "]。当作string处理");
            coltype = "string";
        }

        // A limit of null or "0" means no limit and is stored as an empty string.
        if (collimit == null || collimit.trim().equals("0"))
            collimit = "";
        if (colheader == null)
            colheader = "";

        FieldMeta fm = new FieldMeta(colname, colheader, coltype, collimit, null);
        result.add(fm);

        // 如果是有关联的select，会有xxx_label,xxx的装配
        if (!StringX.isEmpty(coleditsource) && !StringX.isEmpty(coleditsourcetype)) {
            FieldMeta fm_label = new FieldMeta(colname + "_LABEL", colheader + "_LABEL", coltype, collimit, null);
            result.add(fm_label);
        }
        return result;
    }

    /**
     * Turns each ":name" bind placeholder in a JBO where clause into a string request field. For
     * example, "codeno=:codeNo and x=:x" gives fields codeNo and x. A repeated placeholder gives a
     * repeated field.
     */
    private List<FieldMeta> createFieldMetasFromJBOWhere(String jbowhere) {

        List<FieldMeta> result = new ArrayList<>();
        if (jbowhere == null) return result;
        String reg = "\\:([\\w\\d_]+)";
        Pattern p = Pattern.compile(reg);
        Matcher m = p.matcher(jbowhere);
        while (m.find()) {
            String field = m.group(1);
            FieldMeta fm = new FieldMeta();
            fm.setName(field);
            fm.setType("string");
            result.add(fm);
        }

        return result;
    }

    private void buildFindServiceMeta(ServiceMeta meta, boolean loadOWBody, BizObject cata, List<BizObject> libs, String doTypeName)
            throws A3Exception {
        String dono = cata.getAttribute("dono").getString();
        // The name is set before handleCommonAtrribtes because code, alias and sort path are all
        // derived from it.
        meta.setName(dono + "." + "find");

        handleCommonAtrribtes(meta);

        meta.setResponseType("object[]");
        if (!loadOWBody) {
            meta.setBodyLoader(new OWServiceBodyLoader());
            return;
        }

        String jbowhere = cata.getAttribute("jboWhere").getString();

        List<FieldMeta> children = createFieldMetasFromJBOWhere(jbowhere);
        // The request fields come only from the catalog's jboWhere placeholders, one string field
        // per bind variable.
        FieldMeta reqMeta = new FieldMeta("reqBody", "", "object", "", children);
        FieldMeta resMeta = new FieldMeta("resBody", "", "object", "", new ArrayList<FieldMeta>());
        // The response nests resBody > owresult (object[] for a list of rows) > one field per
        // library column.
        FieldMeta root = new FieldMeta("owresult", meta.getLabel(), "object[]", "", new ArrayList<FieldMeta>());
        resMeta.addChild(root);
        for (BizObject lib : libs) {
            List<FieldMeta> fms = lib2FieldMeta(lib);
            root.addChildren(fms);
        }

        meta.setRequestBodyMeta(reqMeta);
        meta.setResponseBodyMeta(resMeta);
        meta.setBodyMetaLoaded(true);
    }

    private void buildExportServiceMeta(ServiceMeta meta, boolean loadOWBody, BizObject cata, List<BizObject> libs, String doTypeName)
            throws A3Exception {
        // Starts from the find layout, then renames the meta. handleCommonAtrribtes is called
        // again so that code, alias and sort path follow the new ".export" name.
        buildFindServiceMeta(meta, loadOWBody, cata, libs, doTypeName);

        String dono = cata.getAttribute("dono").getString();
        meta.setName(dono + "." + "export");

        // 修改路径及域名等信息
        handleCommonAtrribtes(meta);

        meta.setResponseType("object[]");
        if (!loadOWBody) {
            meta.setBodyLoader(new OWServiceBodyLoader());
            return;
        }

        String jbowhere = cata.getAttribute("jboWhere").getString();

        List<FieldMeta> children = createFieldMetasFromJBOWhere(jbowhere);
        FieldMeta reqMeta = new FieldMeta("reqBody", "", "object", "", children);
        FieldMeta resMeta = new FieldMeta("resBody", "", "object", "", new ArrayList<FieldMeta>());
        FieldMeta root = new FieldMeta("owresult", meta.getLabel(), "object[]", "", new ArrayList<FieldMeta>());
        resMeta.addChild(root);
        for (BizObject lib : libs) {
            List<FieldMeta> fms = lib2FieldMeta(lib);
            root.addChildren(fms);
        }

        meta.setRequestBodyMeta(reqMeta);
        meta.setResponseBodyMeta(resMeta);
        meta.setBodyMetaLoaded(true);
    }

    private void buildExportLargeServiceMeta(ServiceMeta meta, boolean loadOWBody, BizObject cata, List<BizObject> libs, String doTypeName)
            throws A3Exception {
        buildFindServiceMeta(meta, loadOWBody, cata, libs, doTypeName);

        String dono = cata.getAttribute("dono").getString();
        // As with export, the rename must be followed by handleCommonAtrribtes to refresh the
        // derived code, alias and sort path.
        meta.setName(dono + "." + "export_large");

        // 修改路径及域名等信息
        handleCommonAtrribtes(meta);

        // The response is a single object, not rows: owresult holds just a filename field.
        meta.setResponseType("object");

        if (!loadOWBody) {
            meta.setBodyLoader(new OWServiceBodyLoader());
            return;
        }

        String jbowhere = cata.getAttribute("jboWhere").getString();

        List<FieldMeta> children = createFieldMetasFromJBOWhere(jbowhere);
        FieldMeta reqMeta = new FieldMeta("reqBody", "", "object", "", children);
        // Adds a "_models" string field to the request beside the jboWhere bind fields.
        FieldMeta models = new FieldMeta("_models", "_models", "String", "", new ArrayList<FieldMeta>());
        reqMeta.addChild(models);

        FieldMeta resMeta = new FieldMeta("resBody", "", "object", "", new ArrayList<FieldMeta>());
        FieldMeta root = new FieldMeta("owresult", meta.getLabel(), "object", "", new ArrayList<FieldMeta>());
        resMeta.addChild(root);

        FieldMeta filename = new FieldMeta("filename", meta.getLabel(), "String", "", null);
        root.addChild(filename);

        meta.setRequestBodyMeta(reqMeta);
        meta.setResponseBodyMeta(resMeta);
        meta.setBodyMetaLoaded(true);
    }

    private void buildGetServiceMeta(ServiceMeta meta, boolean loadOWBody, BizObject cata, List<BizObject> libs, String doTypeName)
            throws A3Exception {

        String dono = cata.getAttribute("dono").getString();
        meta.setName(dono + "." + "get");

        handleCommonAtrribtes(meta);

        // The response type is object, not object[]: owresult describes one record with the same
        // column fields as find.
        meta.setResponseType("object");
        if (!loadOWBody) {
            meta.setBodyLoader(new OWServiceBodyLoader());
            return;
        }

        String jbowhere = cata.getAttribute("jboWhere").getString();

        List<FieldMeta> children = createFieldMetasFromJBOWhere(jbowhere);
        FieldMeta reqMeta = new FieldMeta("reqBody", "", "object", "", children);
        FieldMeta resMeta = new FieldMeta("resBody", "", "object", "", new ArrayList<FieldMeta>());
        FieldMeta root = new FieldMeta("owresult", meta.getLabel(), "object", "", new ArrayList<FieldMeta>());
        resMeta.addChild(root);
        for (BizObject lib : libs) {
            List<FieldMeta> fms = lib2FieldMeta(lib);
            root.addChildren(fms);
        }

        meta.setRequestBodyMeta(reqMeta);
        meta.setResponseBodyMeta(resMeta);
        meta.setBodyMetaLoaded(true);
    }

    private void buildSaveServiceMeta(ServiceMeta meta, boolean loadOWBody, BizObject cata, List<BizObject> libs, String doTypeName)
            throws A3Exception {

        String dono = cata.getAttribute("dono").getString();
        meta.setName(dono + "." + "save");

        handleCommonAtrribtes(meta);

        meta.setResponseType("object");
        if (!loadOWBody) {
            meta.setBodyLoader(new OWServiceBodyLoader());
            return;
        }

        // The record to save travels in the request as reqBody > owresult, with one field per
        // library column.
        FieldMeta reqMeta = new FieldMeta("reqBody", "", "object", "", new ArrayList<FieldMeta>());
        FieldMeta root = new FieldMeta("owresult", meta.getLabel(), "object", "", new ArrayList<FieldMeta>());
        reqMeta.addChild(root);
        for (BizObject lib : libs) {
            List<FieldMeta> fms = lib2FieldMeta(lib);
            root.addChildren(fms);
        }
        // Appends a boolean "novalid" flag (labelled as the no-backend-validation marker) after
        // the column fields.
        FieldMeta noValid = new FieldMeta("novalid", "后端不校验标记", "boolean", "", null);
        root.addChild(noValid);

        meta.setRequestBodyMeta(reqMeta);
        // The same field tree object serves as both request and response body meta.
        meta.setResponseBodyMeta(reqMeta);
        meta.setBodyMetaLoaded(true);
    }

    private void buildInsertServiceMeta(ServiceMeta meta, boolean loadOWBody, BizObject cata, List<BizObject> libs, String doTypeName)
            throws A3Exception {

        // Reuses the save layout, then renames the meta to ".insert".
        buildSaveServiceMeta(meta, loadOWBody, cata, libs, doTypeName);

        String dono = cata.getAttribute("dono").getString();
        meta.setName(dono + "." + "insert");
        // The description is cleared first. Otherwise the save sentence that buildSaveServiceMeta
        // already appended would stay, and the insert sentence would be added after it.
        meta.setDescribe("");
        handleCommonAtrribtes(meta);
    }

    private void buildUpdateServiceMeta(ServiceMeta meta, boolean loadOWBody, BizObject cata, List<BizObject> libs, String doTypeName)
            throws A3Exception {

        // Reuses the save layout, then renames the meta to ".update"; the description is cleared
        // for the same reason as in insert.
        buildSaveServiceMeta(meta, loadOWBody, cata, libs, doTypeName);

        String dono = cata.getAttribute("dono").getString();
        meta.setName(dono + "." + "update");
        meta.setDescribe("");
        handleCommonAtrribtes(meta);
    }

    private void buildSaveAllServiceMeta(ServiceMeta meta, boolean loadOWBody, BizObject cata, List<BizObject> libs, String doTypeName)
            throws A3Exception {

        String dono = cata.getAttribute("dono").getString();
        meta.setName(dono + "." + "saveall");
        handleCommonAtrribtes(meta);
        meta.setResponseType("object");

        if (!loadOWBody) {
            meta.setBodyLoader(new OWServiceBodyLoader());
            return;
        }

        FieldMeta reqMeta = new FieldMeta("reqBody", "", "object", "", new ArrayList<FieldMeta>());
        // Unlike save, owresult is object[], so the request carries many rows at once.
        FieldMeta root = new FieldMeta("owresult", meta.getLabel(), "object[]", "", new ArrayList<FieldMeta>());
        reqMeta.addChild(root);

        for (BizObject lib : libs) {
            List<FieldMeta> fms = lib2FieldMeta(lib);
            if (fms != null) {
                for (FieldMeta fm : fms) {
                    // Every column field is retyped to "String" regardless of its library coltype;
                    // the novalid flag added below stays boolean.
                    fm.setType("String"); // saveall都是string
                }
            }
            root.addChildren(fms);
        }
        FieldMeta noValid = new FieldMeta("novalid", "后端不校验标记", "boolean", "", null);
        root.addChild(noValid);

        meta.setRequestBodyMeta(reqMeta);
        // The response body is an empty resBody object with no child fields.
        FieldMeta resMeta = new FieldMeta("resBody", "", "object", "", new ArrayList<FieldMeta>());
        meta.setResponseBodyMeta(resMeta);
        meta.setBodyMetaLoaded(true);
    }

    private void buildDeleteServiceMeta(ServiceMeta meta, boolean loadOWBody, BizObject cata, List<BizObject> libs, String doTypeName)
            throws A3Exception {
        String dono = cata.getAttribute("dono").getString();
        meta.setName(dono + "." + "delete");

        handleCommonAtrribtes(meta);

        meta.setResponseType("object");
        if (!loadOWBody) {
            meta.setBodyLoader(new OWServiceBodyLoader());
            return;
        }

        FieldMeta reqMeta = new FieldMeta("reqBody", "", "object", "", new ArrayList<FieldMeta>());
        FieldMeta root = new FieldMeta("owresult", meta.getLabel(), "object", "", new ArrayList<FieldMeta>());
        reqMeta.addChild(root);
        for (BizObject lib : libs) {
            List<FieldMeta> fms = lib2FieldMeta(lib);
            root.addChildren(fms);
        }

        meta.setRequestBodyMeta(reqMeta);
        meta.setResponseBodyMeta(reqMeta);
        meta.setBodyMetaLoaded(true);
    }

    public boolean isLoadOWBody() {
        return loadOWBody;
    }

    public void setLoadOWBody(boolean loadOWBody) {
        this.loadOWBody = loadOWBody;
    }

    public void refreshOW(List<String> donoList) throws Exception {
        // The early return is needed: with no donos, the substring below would get a length of -1
        // and throw.
        if (donoList.size() == 0)
            return;

        String donos = "";
        for (String dono : donoList) {
            // 转义单引号，避免拼接查询条件时被注入
            donos += "'" + (dono == null ? null : dono.replace("'", "''")) + "',";
        }
        donos = donos.substring(0, donos.length() - 1);
        // Children are included: any row whose parent is in the list is regenerated too.
        String donoWhere = " and (dono in(" + donos + ") or parent in(" + donos + "))";

        // New metas are generated before any removal, so if generation throws, the currently
        // registered services stay in place.
        ServiceMeta[] metas = doGetServiceMetas(ServiceManager.getManager(), donoWhere);

        // 删除原来存在在OW的服务
        for (ServiceMeta meta : ServiceManager.getServiceMetas()) {
            for (String dono : donoList) {
                // Removes every registered service whose alias starts with "ow.<dono>.", the
                // prefix handleCommonAtrribtes puts on aliases. Matching on the trailing dot
                // keeps dono "AB" from hitting "ow.ABC.find".
                if (String.valueOf(meta.getAlias()).startsWith("ow." + dono + ".")) {
                    ServiceManager.removeService(meta.getIdentifier());
                }
            }
        }

        // 全部更新
        for (ServiceMeta meta : metas) {
            // The regenerated metas are registered only after the old services for these donos are
            // removed.
            ServiceManager.addService(meta);
        }
    }

    @Override
    public void save(ServiceMeta meta) throws Exception {
        throw new Exception("OW的反向保存暂未实现");
    }

    /**
     * Derives code, alias ("ow." + name), sort path and the operation description from the name.
     * It must run after setName, and again after any rename.
     */
    public static void handleCommonAtrribtes(ServiceMeta meta) {
        // 名称和域名都不同
        meta.setCode(meta.getName());
        meta.setMethod("");
        meta.setAlias("ow." + meta.getName());

        String path = meta.getName();
        if (!StringX.isEmpty(path)) {
            int lastIndex = path.lastIndexOf(".");
            // This finds the second-to-last dot. For "Customer.find", it finds none. For
            // "pkg.Obj.find", it finds the dot after "pkg".
            int second2Last = path.lastIndexOf(".", lastIndex - 1);

            // 最多两级
            if (second2Last == -1) {
                // With only one level, the path is filed under "未分类OW". For example,
                // "Customer.find" becomes "未分类OW.Customer.find".
                path = "未分类OW." + path;
            } else {
                // For "pkg.Obj.find", pkg is "pkg" and leftStr is ".Obj.find". If the global
                // package label map holds a label for "pkg", the path becomes that label +
                // ".Obj.find"; otherwise the name is kept.
                String pkg = path.substring(0, second2Last);
                String leftStr = path.substring(second2Last);
                String label = XMLServiceSource.getGlobalPkgLabelMap().get(pkg);
                if (!StringX.isEmpty(label)) {
                    path = label + leftStr;
                }
            }

        }

        meta.setSortPath(path);

        // Only save, insert and update get an operation sentence; insert and update clear the
        // description first, so each ends up with just its own sentence.
        if (meta.getName().endsWith(".save")) {
            String des = "如果主键不存在，则插入一条数据；如果主键存在则更新";

            appendServiceDescribe(meta, des);
        } else if (meta.getName().endsWith(".insert")) {
            String des = "插入一条数据，如果主键存在则报错";

            appendServiceDescribe(meta, des);
        }
        if (meta.getName().endsWith(".update")) {
            String des = "更新一条数据，如果主键不存在则不执行更新";

            appendServiceDescribe(meta, des);
        }
    }

    /**
     * An existing description keeps its text, and the sentence is appended in full-width
     * parentheses; an empty description is replaced by the sentence alone.
     */
    private static void appendServiceDescribe(ServiceMeta meta, String des) {
        if (!StringX.isEmpty(meta.getDescribe())) {
            meta.setDescribe(meta.getDescribe() + "（" + des + "）");
        } else {
            meta.setDescribe(des);
        }
    }

}
