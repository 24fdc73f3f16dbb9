/*
 * Runs export jobs on one lazily built, process-wide thread pool and records their status. Callers
 * first call createTask to register a running status. Then execute attaches the action and status
 * to the exporter and submits it, and a rejected submission marks that status failed.
 */
package com.velvora.osf.ow.service.exports;

import com.velvora.are.ARE;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 导出线程池
 */
public class ExportThreadPoolExecutor {
	
	private static ThreadPoolExecutor TPOOL = null;
	
	/**核心线程数（优先执行）默认2**/
	public static final int    CORE_POOL_SIZE     = 2;
	/**最大执行的任务数**/
	public static final int    MAX_POOL_SIZE      = 2;
	/**排队的最大任务数**/
	public static final int    QUEUE_CAPACITY     = 10;
	/**超出核心任务数后等待的时间（秒）**/
	public static final int    KEEP_ALIVE_TIME    = 2;
	
	public synchronized static ThreadPoolExecutor getThreadPool(){
		if(TPOOL==null){
			initThreadPool();
		}
		return TPOOL;
	}
	
	public static void destroyThreadPool(){
		// Calls getThreadPool, so when no pool exists yet one is created and then shut down at
		// once; shutdownNow interrupts running exports.
		ThreadPoolExecutor executor = getThreadPool();
		executor.shutdownNow();
		TPOOL = null;
	}
	
	/**
	 * 初始化
	 */
	private synchronized static void initThreadPool(){
		if(TPOOL==null){
			// Two fixed threads and a queue of ten: with two exports running and ten waiting,
			// AbortPolicy rejects the thirteenth submission. Because the maximum equals the core
			// size, keep-alive never retires a thread.
			TPOOL = new ThreadPoolExecutor(
					CORE_POOL_SIZE,
					MAX_POOL_SIZE,
					KEEP_ALIVE_TIME, TimeUnit.SECONDS, 
					new ArrayBlockingQueue<Runnable>(QUEUE_CAPACITY),
					new ThreadPoolExecutor.AbortPolicy());
		}
	}
	
	/**
	 * 任务开始前生成任务编号并保存任务状态
	 */
	public static ExportStatus createTask(String userId,String dono,ExportStatusAction action) throws Exception{
		try{
			if(action==null){
				action = ExportStatusAction.getExportStatusAction();
			}
			ExportStatus status = action.newStatus(userId, dono);
			return status;
		}catch(Exception e){
			ARE.getLog().error("export error:", e);
			// Any failure is logged with its cause and then replaced by a generic exception that
			// no longer carries the cause.
			throw new Exception("export error");
		}
	}
	
	public static void execute(ExcelExporter exporter,ExportStatus status,ExportStatusAction action) throws Exception{
		exporter.setAction(action);
		exporter.setStatus(status);
		try{
			getThreadPool().execute(exporter);
		}catch(RejectedExecutionException e){
			// A full queue fails the task that createTask recorded as running.
			action.updateStatus(status.getUserId(),status.getTaskId(),ExportStatus.STATUA_FAIL);
			throw e;
		}
	}
}
