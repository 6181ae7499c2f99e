/*
 * Serializable summary of one user's load on a host: a fixed user ID, an optional host name,
 * memory used and total, a process count and CPU use. Only the host name has a public setter; the
 * other values are set by package code or subclasses through protected setters, and toString
 * leaves the host name out.
 */
package com.ralnoro.tkgridmon.client;

import java.io.Serializable;

public class TKGridMonUser implements Serializable {

	private static final long serialVersionUID = -7148761198859731110L;
	private final String userID;
	private String hostName;
	private int memUsed;
	private int memTotal;
	private int processes;
	/**
	 * CPU use is a whole number here, unlike the double kept for each process.
	 */
	private int cpuUsage;
	
	public TKGridMonUser(String userID){
		this.userID = userID;
	}
	public TKGridMonUser(String userID, String hostName){
		this.userID = userID;
		this.hostName = hostName;
	}
	public String getHostName(){
		return hostName;
	}
	public String getUserID() {
		return userID;
	}
	public int getMemUsed() {
		return memUsed;
	}
	protected void setMemUsed(int memUsed) {
		this.memUsed = memUsed;
	}
	public int getMemTotal() {
		return memTotal;
	}
	protected void setMemTotal(int memTotal) {
		this.memTotal = memTotal;
	}
	public int getProcesses() {
		return processes;
	}
	protected void setProcesses(int processes) {
		this.processes = processes;
	}
	public int getCpuUsage() {
		return cpuUsage;
	}
	protected void setCpuUsage(int cpuUsage) {
		this.cpuUsage = cpuUsage;
	}
	public String toString(){
		return "TKGridMonUser [userID=" + userID + ", cpuUsage=" + cpuUsage 
		+ ", memTotal=" +memTotal
		+ ", memUsed=" + memUsed + ", processes=" + processes + "]";
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	

}
