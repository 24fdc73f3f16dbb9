/*
 * Keeps export task records in a static map keyed by task id, and that map is shared by every
 * instance in the JVM. newStatus must run first to register a task; getStatus and updateStatus
 * then find it by id. The static factory returns an ExportDBStatusAction, which the return type
 * makes a subclass, so callers get that type's behaviour wherever it overrides these methods.
 */
package com.velvora.osf.ow.service.exports;

import com.velvora.awe.util.DateXHelp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 导出任务信息操作
 */
public class ExportStatusAction {
	
	public static ExportStatusAction getExportStatusAction(){
		return new ExportDBStatusAction();
	}
	
	private static final Byte lock = new Byte((byte)1); 
	private static Map<String, ExportStatus> STATUS_MAP;
	
	/**
	 * Creates the map once under the lock, and every later call returns that same map.
	 */
	private Map<String, ExportStatus> getStatusMap(){
		synchronized (lock) {
			if(STATUS_MAP==null){
				STATUS_MAP = new ConcurrentHashMap<String,ExportStatus>();
			}
		}
		
		return STATUS_MAP;
	}
	
	public List<ExportStatus> findByUserId(String userId) throws Exception{
		List<ExportStatus> result = new ArrayList<ExportStatus>();
		if(userId==null) return result;
		Map<String,ExportStatus> map = getStatusMap();
		map.forEach((k,v)->{
			String uid = v.getUserId();
			if(uid.equals(userId)) result.add(v);
		});
		// Orders by the start-time strings in descending string order.
		Collections.sort(result,(o1,o2)->{
			return o2.getStartTime().compareTo(o1.getStartTime());
		});
		return result;
	}
	
	public ExportStatus newStatus(String userId,String dono) throws Exception{
		ExportStatus s = new ExportStatus();
		s.setTaskId(UUID.randomUUID().toString());
		s.setUserId(userId);
		s.setStartTime(DateXHelp.getDateTimeString());
		s.setStatus(ExportStatus.STATUA_DOING);
		saveStatus(s);
		return s;
	}
	
	private void saveStatus(ExportStatus s) throws Exception{
		getStatusMap().put(s.getTaskId(), s);
	}
	
	public ExportStatus getStatus(String userId , String taskId) throws Exception{
		// Looks up by task id only; userId does not affect the result, and an unknown id gives
		// null.
		return getStatusMap().get(taskId);
	}
	
	public void updateStatus(String userId , String taskId,String status) throws Exception{
		ExportStatus s = getStatus(userId,taskId);
		if(s!=null){
			// An unknown task id leaves nothing changed; otherwise the end time is stamped in the
			// same step as the new status.
			s.setEndTime(DateXHelp.getDateTimeString()).setStatus(status);
			saveStatus(s);
		}
	}
}
