/*
 * Streams the rows of a BizObjectQuery into an xlsx workbook, zips it and records the outcome
 * through an ExportStatusAction. run resolves the column rules, either given or built from the
 * query's object class, and creates a status if none was set. It then writes each row through
 * exportLine and exportColumn, using the per-column styles from setCellStyles and the header from
 * createHeaderRow. A new sheet starts each time the row counter reaches the per-sheet limit.
 * setOrigXlsxFilePath and setZipFilePath must be called before run, because the stream is opened
 * on the xlsx path first and zipFileEx writes to the zip path.
 */
package com.velvora.osf.ow.service.exports;

import com.velvora.are.ARE;
import com.velvora.are.jbo.BizObject;
import com.velvora.are.jbo.BizObjectClass;
import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.jbo.JBOException;
import com.velvora.are.jbo.QueryResultHandler;
import com.velvora.are.lang.DataElement;
import com.velvora.are.lang.json.Json;
import com.velvora.are.lang.json.JsonElement;
import com.velvora.osf.ow.common.CacheFunctionReflectData;
import com.velvora.osf.ow.common.CatalogModel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExcelExporter implements Runnable {
    /**
     * Data rows per sheet: with the header in row 0, rows 1 to 1048575 use every row index an xlsx
     * sheet allows.
     */
    private final static int pageSize=1048575;
	private SimpleDateFormat simpleDateFormat=new SimpleDateFormat(ExportRule.FORMAT_DATE);
    private SXSSFWorkbook wb;
    private Sheet sheet;
    private Map<String, CellStyle> cellStyles;
    private List<ExportRule> rules=null;
    private BizObjectQuery query;
    private Json queryParams;
    /**
     * Counts every row handed over by the query across all sheets; it picks the sheet row and
     * triggers the next sheet.
     */
    private int line=0;
    private CatalogModel catalogModel=null;
    private ExportStatusAction action;
    private ExportStatus status;
    private String origXlsxFilePath;
	private String zipFilePath;
    protected void setStatus(ExportStatus status){
        this.status=status;
    }

    protected void setAction(ExportStatusAction action){
        this.action=action;
    }

	public String getOrigXlsxFilePath() {
		return origXlsxFilePath;
	}

	public void setOrigXlsxFilePath(String origXlsxFilePath) {
		this.origXlsxFilePath = origXlsxFilePath;
	}

	public String getZipFilePath() {
		return zipFilePath;
	}

	public void setZipFilePath(String zipFilePath) {
		this.zipFilePath = zipFilePath;
	}

	public ExcelExporter(BizObjectQuery query,List<ExportRule> rules,
    		CatalogModel catalogModel,Json queryParams){
        this.query=query;
        this.rules=rules;
        this.queryParams=queryParams;
        this.catalogModel=catalogModel;
    }
	
    /**
     * With this constructor rules and catalogModel stay null, so run builds the rules from the
     * query's object class, no virtual fields are filled and the status gets an empty dono.
     */
    public ExcelExporter(BizObjectQuery query){
        this.query=query;
    }

	private void init(){
        // SXSSF keeps only the last 100 rows in memory and flushes older ones to temporary files,
        // so rows cannot be revisited once written.
        wb=new SXSSFWorkbook(100);
    }

    @Override
    public void run() {
        FileOutputStream out=null;
        try {
        	// The xlsx file is opened before the rules are checked, so even an early return leaves
        	// a file that the finally block closes and deletes.
        	out= new FileOutputStream(getOrigXlsxFilePath());
            
        	if(rules==null){
        		rules=createRulesFromBizObjectClass(query.getBizObjectClass());
        	}
            
            // An object class without attributes ends the run here, before any status is created
            // or any zip is written.
            if(rules==null){
                return;
            }

            if(action==null){
                action=ExportStatusAction.getExportStatusAction();
            }
            // A status made here carries an empty user id, so its task row and zip folder are
            // created for that empty id.
            if(status==null){
                status=action.newStatus("",catalogModel==null?"":catalogModel.getDono());
            }
        	ARE.getLog().info("export_start[taskId="+status.getTaskId()+"]");
            init();
            setCellStyles();
            query.forEach(new QueryResultHandler() {
                public void handlObject(BizObject bo) throws JBOException {
    	                // Past pageSize*100 (104857500) rows are still counted but no longer
    	                // written.
    	                if(line>pageSize*100){//限定多行数据
    	                	line++;
    	                    return;
    	                }
    	                if(line%pageSize==0){
    	                    sheet=wb.createSheet();
    	                    createHeaderRow();
    	                }
    	                exportLine(bo);
    	                if(line%2000==0){
    		                ARE.getLog().info("export line "+line);
    	                }
    	                line++;
                    }
            },true);
            // An empty result still gets one sheet holding only the header row.
            if(line==0){
            	 sheet=wb.createSheet();
	             createHeaderRow();
            }
            
            // The workbook must be written before zipping. dispose() in finally clears the
            // streaming temp files.
            wb.write(out);
            
            // The success status is set only after zipping returns, so a zip failure lands in the
            // catch and marks the task failed.
            zipFileEx(origXlsxFilePath, zipFilePath);
            
            action.updateStatus(status.getUserId(),status.getTaskId(),ExportStatus.STATUA_SUCCESS);
        	ARE.getLog().info("export_success[taskId="+status.getTaskId()+"]");
        }catch (Exception e){
            try {
                if(status!=null) action.updateStatus(status.getUserId(),status.getTaskId(),ExportStatus.STATUA_FAIL);
            }catch (Exception e1){
                ARE.getLog().error("action.updateStats error:"+e1.getMessage(),e1);
            }
            ARE.getLog().error("export_error[taskId="+(status==null?"":status.getTaskId())+"]:"+e.toString(),e);
        }finally {
            if (wb != null) {
                wb.dispose();
                try {
                    wb.close();
                } catch (IOException e1) {
                	ARE.getLog().error(e1.toString(),e1);
                }
            }
            if (out != null) {
                try {
                    out.close();
                    File file=new File(origXlsxFilePath);
                    // Once the stream was opened, the intermediate xlsx is removed whether or not
                    // the export succeeded; after a successful zip it is already gone and exists()
                    // is false.
                    if(file.exists() && !file.delete()){
                        ARE.getLog(ExcelExporter.class).warn("delete["+origXlsxFilePath+"] failed");
                    }
                } catch (IOException e1) {
                	ARE.getLog().error(e1.toString(),e1);
                }
            }
        }

    }

    private void setCellStyles(){
        cellStyles=new HashMap<String, CellStyle>();

        // One style per rule, keyed by column name, so rules sharing a column name end up with the
        // last style created.
        for(ExportRule rule: rules){
            CellStyle cellStyle = wb.createCellStyle();
            DataFormat format = wb.createDataFormat();
            cellStyle.setDataFormat(format.getFormat(rule.getFormat()));
            cellStyles.put(rule.getColName(), cellStyle);
        }
    }

    protected void createHeaderRow() {
        Row row=sheet.createRow(0);
        CellStyle cellStyle=wb.createCellStyle();
        // A solid fill in the foreground colour shades the header grey.
        cellStyle.setFillForegroundColor(IndexedColors.GREY_40_PERCENT.index);
        cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        for(int i=0;i<rules.size();i++){
            Cell cell=row.createCell(i);
            cell.setCellValue(rules.get(i).getColTitle());
            cell.setCellStyle(cellStyle);
        }

    }

    private List<ExportRule> createRulesFromBizObjectClass(BizObjectClass bizObjectClass){
        DataElement[] elements = bizObjectClass.getAttributes();
        if(elements==null || elements.length==0){
            return null;
        }
        List<ExportRule> result=new ArrayList<>();
        for(int i=0;i<elements.length;i++){
            ExportRule r=new ExportRule();
            r.setColName(elements[i].getName());
            r.setColTitle(elements[i].getLabel());
            // 类型 16:日期, 1/2:整数, 4:小数, 其他按文本
            if(elements[i].getType()==16){
                r.setFormat(ExportRule.FORMAT_DATE);
            }
            else if(elements[i].getType()==1 || elements[i].getType()==2 ){
                r.setFormat(ExportRule.FORMAT_LONG);
            }
            else if(elements[i].getType()==4){
                // Decimal columns show as many places as the attribute's scale; scale 2 gives
                // ##,##0.00.
                r.setFormat("##,##0."+getZeros(elements[i].getScale()));
            }else{
                r.setFormat("@");
            }
            result.add(r);
        }
        return result;
    }

    private String getZeros(int n){
        StringBuffer sb=new StringBuffer();
        for(int i=0;i<n;i++){
            sb.append("0");
        }
        return sb.toString();
    }

    private void exportLine(BizObject bo){
        Row row= sheet.createRow(line%pageSize+1);
        Json result=Json.createObject(bo);

        // 填充虚拟字段
        Map<Object, Object> virtualValues = new HashMap<Object, Object>();
        try {
            if (catalogModel != null) {
                // Virtual field values for the catalog replace same-named values from the object
                // or are added as new keys; a failure is logged and the row is still written with
                // whatever values were set so far.
                CacheFunctionReflectData.setVirtualFieldValues(bo, catalogModel, virtualValues, "");
            }
            if (virtualValues != null) {
                virtualValues.forEach((k,v)->{
                	if(result.getElement(k.toString()) != null){
                		result.getElement(k.toString()).setValue(v);
                	}else{
                		result.putElement(k.toString(), v);
                	}
                });
            }
        } catch (Exception e) {
        	ARE.getLog().error("ow export warn:virtual value fill error[line="+line+"]:"+e.getMessage(),e);
        }

        for(int i=0;i<rules.size();i++){
            try{
                // Each column is written in its own try, so a bad value leaves only that cell
                // without a value and the rest of the row is still filled.
                exportColumn(row,result,i);
            }catch (Exception e){
            	ARE.getLog().error("export_erro:row="+line+",col="+i,e);
            }
        }
    }

    private void exportColumn(Row row,Json result,int i) throws Exception {
        ExportRule rule = rules.get(i);
        Cell cell = row.createCell(i);
        cell.setCellStyle(cellStyles.get(rule.getColName()));
        JsonElement de=result.getElement(rule.getColName());
        // A column absent from the row's JSON is treated as an empty string.
        if(de==null){
            de=JsonElement.valueOf(rule.getColName(),"");
        }
        if(ExportRule.FORMAT_DATE.equals(rule.getFormat())){
        	
        	if(de.getType() == 16){
        		cell.setCellValue(de.getDate());
        	}else{
        		// Non-date values are parsed with the FORMAT_DATE pattern; an empty or
        		// non-matching string throws, and exportLine logs it for this column only.
        		cell.setCellValue(simpleDateFormat.parse(de.getString()));
        	}
        }
        else if(ExportRule.FORMAT_LONG.equals(rule.getFormat())){
            if(de.getValue()==null){
                cell.setCellValue("");
            }else{
                cell.setCellType(CellType.NUMERIC);
                cell.setCellValue(de.getLong());
            }
        }else if("@".equals(rule.getFormat())){
            if(de.getValue()==null){
                cell.setCellValue("");
            }else{
            	String value = getCodeValue(de.getValue().toString(),rule.getCodes());
            	cell.setCellValue(value);
            }
        }else{
            if(de.getValue()==null){
                cell.setCellValue("");
            }else{
                cell.setCellType(CellType.NUMERIC);
                cell.setCellValue(de.getDouble());
            }
        }
    }
    
    /**
     * 从数组中获取code表的对应code
     * @param value 原值
     * @param codes 成对排列的code与对应值
     * @return 对应值, 无匹配时返回原值
     */
    private String getCodeValue(String value ,String[] codes){
    	if(codes == null){
    		return value;
    	}
    	// Stepping by two up to length-1 reads codes as (code, value) pairs, matched ignoring
    	// case, and ignores a trailing unpaired entry; with {"1","Yes","2","No"} the value "2"
    	// returns "No".
    	for(int i=0;i < codes.length - 1; i+=2 ){
    		if(value.equalsIgnoreCase(codes[i])){
    			return codes[i+1];
    		}
    	}
    	return value;
    }
    private Object getMapValueIgnoreCase(Map<Object, Object> map,Object key){
        if(map==null || key==null){
            return null;
        }
        for(Object k :  map.keySet()){
            if(k==null){
                return null;
            }
            if(key.equals(k) || key.toString().equalsIgnoreCase(k.toString())){
                return map.get(k);
            }
        }
        return null;
    }
    
    /**
     * 文件压缩
     * @param sourceFileName 源文件
     * @param zipFileName 目标文件
     * @throws IOException
     */
    protected static void zipFileEx(String sourceFileName,String zipFileName) throws IOException {
    	File file = new File(sourceFileName);
        // Both streams close when the block ends, before the source file is deleted below.
        try (ZipOutputStream os = new ZipOutputStream(new FileOutputStream(zipFileName));
        	 FileInputStream fs = new FileInputStream(file)){
        	ZipEntry ze = new ZipEntry(file.getName());
        	ze.setMethod(ZipEntry.DEFLATED);
        	
        	os.putNextEntry(ze);
        	byte[] buff = new byte[1024];
        	int n=0;
        	// read returns -1 at end of file, which ends the copy; each pass moves up to 1024
        	// bytes into the single entry named after the source file.
        	while((n = fs.read(buff,0,buff.length)) > 0){
        		os.write(buff,0,n);
        	}
        	os.closeEntry();
        }
        // The source is deleted only after a successful zip; if zipping throws, this is skipped
        // and run's finally block removes the file instead.
        if(!file.delete()){
            ARE.getLog(ExcelExporter.class).warn("delete["+sourceFileName+"] failed");
        }
    }
}
