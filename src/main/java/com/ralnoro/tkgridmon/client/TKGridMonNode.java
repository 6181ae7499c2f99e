/*
 * Holds the latest reported status of one grid node, whose name, rank and CPU count are fixed at
 * construction. The connection manager creates a node the first time its rank reports. On each
 * later record it overwrites the CPU, memory, network, process and user fields through the
 * protected setters, stamps lastUpdateTime and clears the unresponsive flag. Its sweeper sets that
 * flag again once the stamp grows too old. copy() gives display code a snapshot to paint from.
 */
package com.ralnoro.tkgridmon.client;

import java.io.Serializable;
import java.util.Arrays;

/**
 * The current state of the node in the grid. The hostname is the hostname of the machine in the
 * grid. The CPU levels are an array of integer values. The network values are given
 * as normalized values from 0 to 100.
 *
 */
public class TKGridMonNode implements Serializable {
  private static final long serialVersionUID = 1375727306542117856L;

  private final String name;
  private final int rank;
  private final int cpuCount;
  /**
   * One entry per CPU, sized to cpuCount at construction; the manager writes index i only for i
   * below the reported CPU count, and any larger index would throw ArrayIndexOutOfBoundsException.
   */
  private int[] cpuLevels;
  
  private int bytesIn;
  private int bytesOut;
  
  private int memTotal;
  private int memFree;
  private int[] meanCpuLevels ;
  private TKGridMonProcess[] processInfo ;
  
  private TKGridMonUser[] userInfo ;
  
  /**
   * Set by the connection manager to System.currentTimeMillis() on each record; its sweeper marks
   * the node unresponsive once this is older than the unresponsive timeout, 30 seconds by default.
   */
  private long lastUpdateTime;
  private boolean unresponsive;
  /**
   * The record's maximum network value, with 0 replaced by 100,000,000; against that maximum, a
   * raw read of 50,000,000 becomes level 50.
   */
  private int maxNet;
  
  /**
   * Copies the CPU arrays element by element, but the copy shares the same processInfo array and
   * leaves userInfo null, so readers of a copy see no user data.
   */
  protected TKGridMonNode copy() {
    TKGridMonNode node = new TKGridMonNode(name, rank, cpuCount);
    if (cpuLevels != null) {
      node.cpuLevels = new int[cpuLevels.length];
      System.arraycopy(cpuLevels, 0, node.cpuLevels, 0, cpuLevels.length);
    }
    if (meanCpuLevels != null) {
      node.meanCpuLevels = new int[meanCpuLevels.length];
      System.arraycopy(meanCpuLevels, 0, node.meanCpuLevels, 0, meanCpuLevels.length);
    }
    node.bytesIn = bytesIn;
    node.bytesOut = bytesOut;
    node.memTotal = memTotal;
    node.memFree = memFree;
    node.userInfo = null;
    node.lastUpdateTime = lastUpdateTime;
    node.unresponsive = unresponsive;
    node.processInfo = processInfo;
    node.maxNet = maxNet;
    return node;
  }
  
  public TKGridMonNode(String name, int rank, int cpuCount) {
    this.name = name;
    this.rank = rank;
    this.cpuCount = cpuCount;
    cpuLevels = new int[cpuCount];
    meanCpuLevels = new int [cpuCount];
    unresponsive = false;
  }
  
  public String getName() {
    return name;
  }
  public int getRank() {
    return rank;
  }
  public int getCpuCount() {
    return cpuCount;
  }
  /**
   * Returns the live array, so later setCpuLevel calls show through to the caller.
   */
  public int[] getCpuLevels() {
    return cpuLevels;
  }
  
  protected void setCpuLevel(int idx, int cpuLevel) {
    cpuLevels[idx] = cpuLevel;
  }
  protected void setMeanCpuLevel(int idx, int cpuLevel) {
	    meanCpuLevels[idx] = cpuLevel;
	  }

  public int getBytesIn() {
    return bytesIn;
  }
  protected void setBytesIn(int bytesIn) {
    this.bytesIn = bytesIn;
  }
  public int getBytesOut() {
    return bytesOut;
  }
  protected void setBytesOut(int bytesOut) {
    this.bytesOut =bytesOut;
  }
  public int getMemTotal() {
    return memTotal;
  }
  protected void setMemTotal(int memTotal) {
    this.memTotal = memTotal;
  }
  public int getMemFree() {
    return memFree;
  }
  protected void setMemFree(int memFree) {
    this.memFree = memFree;
  }
  
  public synchronized TKGridMonProcess[] getProcessInfo() {
	  // should probably make a copy of it first
    return processInfo;
  }
  protected void setProcessInfo(TKGridMonProcess[] processInfo) {
    this.processInfo = processInfo;
  }
  
  public synchronized TKGridMonUser[] getUserInfo() {
    return userInfo;
  }
  protected synchronized void setUserInfo(TKGridMonUser[] userInfo) {
    this.userInfo = userInfo;
  }
  protected long getLastUpdateTime() {
    return lastUpdateTime;
  }
  protected void setLastUpdateTime(long lastUpdateTime) {
    this.lastUpdateTime = lastUpdateTime;
  }
  public boolean isUnresponsive() {
    return unresponsive;
  }
  protected void setUnresponsive(boolean unresponsive) {
    this.unresponsive = unresponsive;
  }
  @Override
  public String toString() {
    // Leaves out the mean CPU levels, process info, maxNet and the update state.
    return "TKGridMonNode [name=" + name + ", rank=" + rank + ", bytesIn=" + bytesIn + ", bytesOut=" + bytesOut
        + ", cpuCount=" + cpuCount + ", cpuLevels=" + Arrays.toString(cpuLevels)
        + ", memFree=" + memFree + ", memTotal=" + memTotal + ", userInfo="
        + Arrays.toString(userInfo) + "]";
  } 
  public int[] getMeanCpuLevels() {
	  return meanCpuLevels ;
  }
  
  public void setMaxNet(int max) {
	  maxNet = max ;
  }
  
 public int getnetMax() {
	 return maxNet ;
 }
}
