/*
 * A plain mutable bean: a public no-argument constructor and one getter and setter per field, with
 * no checks, so any value, including null or a negative count, is stored as given. Nothing is
 * synchronized, so threads sharing an instance must order their own reads and writes.
 */
package com.velvora.osf.runtime;

import java.io.Serializable;

/**
 * Runtime figures of one service or one server, as published to ZooKeeper (serialized by the
 * ZooKeeper client), sent between servers as a serialized object and shown by the management
 * console as JSON (every getter becomes a key).
 */
public class ZkServiceData implements Serializable {

	/**
	 * Fixed at 1, so Java serialization accepts a stream from a class whose fields differ; fields
	 * absent from the stream read as 0, null or false.
	 */
	private static final long serialVersionUID = 1L;

	private String serviceId;
	private String label;
	private String url;
	private String zkpath;
	private int serverWeight;
	private int waiting;
	private int running;
	private int failed;
	private int total;
	/**
	 * A long, unlike the int counts, so it can hold sums above Integer.MAX_VALUE.
	 */
	private long totalCost;
	private boolean runtimeEnabled;

	/**
	 * Every count starts at 0, every string at null and runtimeEnabled at false until a setter
	 * runs.
	 */
	public ZkServiceData() {
	}

	public String getServiceId() {
		return serviceId;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getZkpath() {
		return zkpath;
	}

	public void setZkpath(String zkpath) {
		this.zkpath = zkpath;
	}

	public int getServerWeight() {
		return serverWeight;
	}

	public void setServerWeight(int serverWeight) {
		this.serverWeight = serverWeight;
	}

	public int getWaiting() {
		return waiting;
	}

	public void setWaiting(int waiting) {
		this.waiting = waiting;
	}

	public int getRunning() {
		return running;
	}

	public void setRunning(int running) {
		this.running = running;
	}

	public int getFailed() {
		return failed;
	}

	public void setFailed(int failed) {
		this.failed = failed;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public long getTotalCost() {
		return totalCost;
	}

	public void setTotalCost(long totalCost) {
		this.totalCost = totalCost;
	}

	/**
	 * Under the bean naming rule this is-getter yields the property name runtimeEnabled.
	 */
	public boolean isRuntimeEnabled() {
		return runtimeEnabled;
	}

	public void setRuntimeEnabled(boolean runtimeEnabled) {
		this.runtimeEnabled = runtimeEnabled;
	}
}
