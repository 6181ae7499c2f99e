/*
 * Holds the monitored state of one process as a serializable value: its owner, rank, pid, port,
 * host, CPU and memory use, time budget, connection counts and snap server settings. The user ID
 * is fixed at construction and everything else is filled through setters. The memory and CPU
 * setters are protected, so only code in this package or a subclass can set them. compareTo orders
 * processes by user ID and then by rank, and getRunningTime turns the time budget into elapsed
 * running time for display.
 */
package com.ralnoro.tkgridmon.client;

import java.io.Serializable;
import java.text.DecimalFormat;

public class TKGridMonProcess implements Serializable, Comparable {
	
	private static final long serialVersionUID = 2337448321530313136L;
	private final String userID;
	private int rank;
	
	private int port;
	private double cpuUsage;
	private int pid;
	private int memUsed;
	private int memTotal;
	private String hostName;
	private int cpus;
	/**
	 * These five fields have package access, so code in this package can read or write them
	 * without the accessors below.
	 */
	int timeLeft, maxTime, parentpid, activeConnections, pendingConnections;
	
	private int snapServerPort;
	private int snapStartTime;
	private int snapLastUseTime;
	
	
	public int getParentpid() {
		return parentpid;
	}
	public void setParentpid(int parentpid) {
		this.parentpid = parentpid;
	}
	public int getTimeLeft() {
		return timeLeft;
	}
	public void setTimeLeft(int timeLeft) {
		this.timeLeft = timeLeft;
	}
	public int getMaxTime() {
		return maxTime;
	}
	public void setMaxTime(int maxTime) {
		this.maxTime = maxTime;
	}
	public int getCpus() {
		return cpus;
	}
	public void setCpus(int cpus) {
		this.cpus = cpus;
	}
	public String getHostName() {
		return hostName;
	}
	public void setHostName(String hostName) {
		this.hostName = hostName;
	}
	public TKGridMonProcess(String userID){
		this.userID = userID;
	}
	public String getUserID() {
		return userID;
	}
	public int getMemUsed() {
		return memUsed;
	}

	
	public int getActiveConnections() {
		return activeConnections;
	}
	public void setActiveConnections(int activeConnections) {
		this.activeConnections = activeConnections;
	}
	public int getPendingConnections() {
		return pendingConnections;
	}
	public void setPendingConnections(int pendingConnections) {
		this.pendingConnections = pendingConnections;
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
	public double getCpuUsage() {
		return cpuUsage;
	}
	protected void setCpuUsage(double cpuUsage) {
		this.cpuUsage = cpuUsage;
	}
	public int getRank() {
		return rank;
	}
	public void setRank(int rank) {
		this.rank = rank;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public int getPid() {
		return pid;
	}
	public void setPid(int pid) {
		this.pid = pid;
	}
	
	public String toString(){
		return "TKGridMonProcess [cpuUsage=" + cpuUsage + ", memTotal=" +memTotal
		+ ", memUsed=" + memUsed + ", pid=" + pid + ", port=" + port + ", rank="
		+ rank + ", userID=" + userID + "]";
	}
	private int nice;

	public int getNice() {
		return nice;
	}
	public void setNice(int nice) {
		this.nice = nice;
	}
	public void setSnapServerPort(int snapserverport) {
		this.snapServerPort = snapserverport;
	}
	public void setSnapStartTime(int snapstarttime) {
		this.snapStartTime = snapstarttime;
	}
	public void setSnapLastUseTime(int snaplastusetime) {
		this.snapLastUseTime = snaplastusetime;
	}
	public int getSnapServerPort() {
		return snapServerPort;
	}
	public int getSnapStartTime() {
		return snapStartTime;
	}
	public int getSnapLastUseTime() {
		return snapLastUseTime;
	}
	/**
	 * Writes the same field as setActiveConnections; setPendingC below likewise writes
	 * pendingConnections.
	 */
	public void setActiveC(int snapnumactiveconnections) {
		this.activeConnections = snapnumactiveconnections;
	}
	public void setPendingC(int snapnumpendingconnections) {
		this.pendingConnections = snapnumpendingconnections;
	}
	/**
	 * Orders by userID as String.compareTo does, then by ascending rank, returning only -1, 0 or
	 * 1. Both userIDs must be non-null, and other must be a TKGridMonProcess or the cast throws
	 * ClassCastException.
	 */
	public int compareTo(Object other){
		TKGridMonProcess that = (TKGridMonProcess)other;
		if (this.userID.compareTo(that.userID) == 0){
			if (this.rank > that.rank)
				return 1;
			else if (this.rank == that.rank)
				return 0;
			else 
				return -1;
		} else
			if (this.userID.compareTo(that.userID) > 0)
				return 1;
			else 
				return -1;
	}
	/**
	 * Elapsed seconds are maxTime minus timeLeft, split into days, hours and minutes, with seconds
	 * dropped. For maxTime 100000 and timeLeft 3000, 97000 s gives 1616 min, then 26 h 56 min,
	 * then "1 days, 2:56". Below one day the result looks like "2:56", with only the minutes
	 * zero-padded.
	 */
	public String getRunningTime() {
		DecimalFormat minFormat = new DecimalFormat("00");  
		int upsec = maxTime - timeLeft;
		int min = upsec / 60;
		int sec = upsec % 60;
		int hour = 0;
		int day = 0;
		if (min >= 60){
			hour = min / 60;
			min = min % 60;
		}
		if (hour > 23){
			day = hour / 24;
			hour = hour % 24;
		}
		String time;
		if (day > 0)
			time = day + " days, " + hour + ":" + minFormat.format(min);
		else
			time = hour + ":" + minFormat.format(min);
		return time;
	}
	private int jobID;
	public int getJobID() {
		return jobID;
	}
	public void setJobID(int jid) {
		this.jobID = jid;
		
	}
}
