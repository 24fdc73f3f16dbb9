/*
 * Holds the state of one background export task: owner, task id, start and end time strings,
 * output file path and a status code. A new instance starts in STATUA_DOING.
 * ExportStatusAction.newStatus sets the id, user and start time, and updateStatus later stamps the
 * end time together with the final status.
 */
package com.velvora.osf.ow.service.exports;

/**
 * 导出任务信息
 */
public class ExportStatus {
	/**正在执行中**/
	public static final String STATUA_DOING = "0";
	/**完成**/
	public static final String STATUA_SUCCESS = "1";
	/**失败**/
	public static final String STATUA_FAIL = "2";
	/**状态**/
	private String    status = STATUA_DOING;
	/**用户**/
	private String    userId;
	/**开始时间**/
	private String   startTime;
	/**结束时间**/
	private String   endTime;
	/** 任务号 */
	private String    taskId;
	/** 文件路径 */
	private String    path;
	
	
	public String getStatus() {
		return status;
	}
	public ExportStatus setStatus(String status) {
		this.status = status;
		return this;
	}
	public String getUserId() {
		return userId;
	}
	public ExportStatus setUserId(String userId) {
		this.userId = userId;
		return this;
	}
	public String getStartTime() {
		return startTime;
	}
	public ExportStatus setStartTime(String startTime) {
		this.startTime = startTime;
		return this;
	}
	public String getEndTime() {
		return endTime;
	}
	public ExportStatus setEndTime(String endTime) {
		this.endTime = endTime;
		return this;
	}
	public String getTaskId() {
		return taskId;
	}
	public ExportStatus setTaskId(String taskId) {
		this.taskId = taskId;
		return this;
	}
	public String getPath() {
		return path;
	}
	/**
	 * Unlike the other setters, setPath returns nothing, so it cannot end a chained call.
	 */
	public void setPath(String path) {
		this.path = path;
	}
	
}
