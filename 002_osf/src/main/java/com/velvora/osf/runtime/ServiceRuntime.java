/*
 * Keeps the counters for one service. beginTrace marks a call as running, and finishTrace moves it
 * into the totals. Both are synchronized on the instance, so concurrent calls update the counters
 * consistently.
 */
package com.velvora.osf.runtime;

/**
 * 以服务为维度。
 * 记录总的服务执行次数，成本等信息。
 */
public class ServiceRuntime {
	private String serviceId;
	private String label;
	
	private int total;
	private int failed;
	private long totalCost;
	private int running;
	 
	public ServiceRuntime(String serviceId){
		this.serviceId = serviceId;
	}
	
	/**
	 * 返回服务执行次数。
	 * @return 若服务未执行过，则返回0.
	 */
	public int getTotalCount() {
		return total;
	}
	/**
	 * @return 总成本。所有执行过的成本的和。
	 */
	public long getTotalCost() {
		return totalCost;
	}
	/**
	 * @return 执行中的服务数量
	 */
	public int getRunningCount() {
		return running;
	}
	/**
	 * @return 处理失败是服务执行次数
	 */
	public int getFailedCount() {
		return failed;
	}
	/**
	 * @return 处理成功是服务执行次数
	 */
	public int getOkCount() {
		return total - failed;
	}
	public synchronized void beginTrace(CallTrace trace) {
		running++;
	}
	/**
	 * Every finished call adds to total, but only ok calls add their cost. For example, ok calls
	 * costing 10 and 20 plus one failure give total 3, failed 1, ok 2 and totalCost 30.
	 */
	public synchronized void finishTrace(CallTrace trace) {
		if(!trace.isOk()) {
			failed++;
		}
		total++;
		if(trace.isOk()) {
			totalCost += trace.cost();
		}
		running--;
	}
	
	public String getLabel() {
		return label;
	}
	public void setLabel(String label) {
		this.label = label;
	}
	public String getServiceId() {
		return serviceId;
	}
	public ZkServiceData toZkServiceData() {
		ZkServiceData data = new ZkServiceData();
		data.setRuntimeEnabled(true);
		
		data.setServiceId(getServiceId());
		data.setLabel(getLabel());
		data.setFailed(getFailedCount());
		data.setTotal(getTotalCount());
		data.setTotalCost(getTotalCost());
		data.setRunning(getRunningCount());
		
		return data;
	}
	
}
