/*
 * Starts an asynchronous spreadsheet export and returns at once with the task id and a message for
 * the user. It registers a status record first, derives both file paths from it, and then hands an
 * ExcelExporter to the export pool.
 */
package com.velvora.osf.ow.service.exports;

import com.velvora.are.jbo.BizObjectQuery;
import com.velvora.are.lang.OperationContext;
import com.velvora.are.lang.json.Json;
import com.velvora.osf.ow.common.CatalogModel;

import java.util.List;

public class ExportSupport{
	/**
	 * 导出查询结果
	 * @param query 查询条件
	 * @param rules 导出规则
	 * @param catalogModel object window CatalogModel
	 * @param queryParams 查询参数（objectWindow页面参数查询使用）
	 * @return 导出编号 , 提示内容
	 * @throws Exception
	 */
	public static String[] export(BizObjectQuery query,List<ExportRule> rules,CatalogModel catalogModel,Json queryParams) throws Exception {
		// Null query or rules, as OWSupport leaves them for a model without items, give an empty
		// id and an error message.
		if(query==null||rules==null) return new String[]{"", "导出出错了"};
		String userId = OperationContext.currentContext().getUserId();
		ExportStatusAction action = ExportStatusAction.getExportStatusAction();
		ExportStatus status = ExportThreadPoolExecutor.createTask(userId, catalogModel==null?"":catalogModel.getDono(),action);
		String zipFilePath  = status.getPath();
		// Drops the last four characters of the zip path and appends .xlsx, so /exp/a.zip becomes
		// /exp/a.xlsx.
		String xlsxFilePath = zipFilePath.substring(0 , zipFilePath.length()-4)+".xlsx";
		String message = "导出任务已生成，请在导出任务列表中查看，导出编号为"+status.getTaskId();
		ExcelExporter exporter = new ExcelExporter(query, rules, catalogModel, queryParams);
		exporter.setOrigXlsxFilePath(xlsxFilePath);
		exporter.setZipFilePath(zipFilePath);
		ExportThreadPoolExecutor.execute(exporter, status , action);
		return new String[]{status.getTaskId(),message};
	}
}
