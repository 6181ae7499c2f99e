package com.ralnoro.tkgridmon.client;

import java.awt.Label;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

/**
 * Instances of this class open a socket connection and start the TKGridMon process. It is the
 * unit that interacts with TKGridMon to obtain the status of the grid.
 *
 */
public class TKGridMonConnectionManager {
  private int connectionTimeoutSeconds = 120;
  private int unresponsiveTimeoutSeconds = 30;

  private String shellCommand;
  private String startCommand;
  private ServerSocket serverSocket;
  private Socket socket;
  private int maxRanks = 10000;
  
  private final BlockingQueue<Socket> socketQueue = new LinkedBlockingQueue<>();
  private final byte[]                nameBuffer  = new byte[64];
  
  //This array is replaced with a larger one when a node reports a rank beyond its length
  private TKGridMonNode[] nodes;
  private int highRank;
  private final Object nodeLock = new Object();
  public boolean isStarted = false ;
  Process tkgridmonProcess;
  
  public TKGridMonConnectionManager() {
    nodes = new TKGridMonNode[200];
    if (File.separatorChar == '/') {
      shellCommand = "/bin/sh";
    } else {
      shellCommand = "cmd /c";
    }
  }
  
  public synchronized void shutdownNow() {
    if (tkgridmonProcess != null) {
      tkgridmonProcess.destroy();
    }
    close(socket);
    socket = null;

    close(serverSocket);
    serverSocket = null;
  }
  
  private void close(Socket socket) {
    if (socket != null) {
      try {
        socket.close();
      } catch (Exception ex) {
      }
    }
  }
  
  private void close(ServerSocket serverSocket) {
    if (serverSocket != null) {
      try {
        serverSocket.close();
      } catch (Exception ex) {
      }
    }
  }
  
  public synchronized void startTKGridMon(int port) throws IOException {
    
    close(serverSocket);
    serverSocket = new ServerSocket(port);

    log("ServerSocket open on " + serverSocket.getLocalPort());
    
    Thread t = new Thread(new Runnable() {
      
      @Override
      public void run() {
        try {
          socket = serverSocket.accept();
          DataInputStream in = new DataInputStream(socket.getInputStream());

          while (serverSocket != null && in.available() == 0) {
            Thread.sleep(100);
          }
            
          socketQueue.add(socket);
          while (true) {
            readRecord(in);
          }
        } catch (Exception e) {
          shutdownNow();
        }
      }
    }, "socketHandler");
    t.setDaemon(true);
    t.start();

    startProcess(serverSocket.getLocalPort());
    try {
      Socket s = socketQueue.poll(getConnectionTimeoutSeconds(), TimeUnit.SECONDS);
      if (s == null) {
    	  JFrame ConnectionFail = new JFrame();
    	  ConnectionFail.add(new Label("Failed to connect ")) ;
    	  ConnectionFail.setDefaultCloseOperation ( JFrame.EXIT_ON_CLOSE ) ;
    	  ConnectionFail.setSize(150, 70) ;
    	  ConnectionFail.show() ;
    	  shutdownNow();
        throw new IOException("TKGridMon failed to start within " + getConnectionTimeoutSeconds() + " seconds");
      } else if (!LocalMon.noUI) {
        log("TKGridMon ready on port " + s.getLocalPort());
      }
    } catch (Exception ex) {
      shutdownNow();
      throw new IOException(ex.getMessage());
    }
    
    Thread sweeper = new Thread(new Runnable() {
      
      @Override
      public void run() {
        while (serverSocket != null) {
          checkNodes();
          try {
            Thread.sleep(1000);
          } catch (Exception ex) {
          }
        }
      }
    }, "node-sweeper");
    sweeper.setDaemon(true);
    sweeper.start();
    isStarted = true ;
  }
  
  protected void checkNodes() {
    synchronized (nodeLock) {
      long uTime = System.currentTimeMillis() - (getUnresponsiveTimeoutSeconds() * 1000);
      for (TKGridMonNode node : nodes) {
        if (node != null && !node.isUnresponsive()) {
          if (node.getLastUpdateTime() < uTime) {
            node.setUnresponsive(true);
          }
        }
      }
    }
  }
  
  /**
   * Obtain the current array of nodes representing the status of the grid. The last known node
   * is at index getNodeCount() -1. It is possible for sparse array entries corresponding to 
   * nodes that have not yet reported. When a new node reports with a rank beyond the length of the current array
   * the array is increased to make room.
   * 
   * @return array of TKGridMonNode objects representing the current status of the grid
   */
  public TKGridMonNode[] getNodes() {
    TKGridMonNode[] result = null;
    synchronized(nodeLock) {
      result = nodes;
    }
    return result;
  }
  
  
  /**
   * Return a copy of each node in the current list of nodes.  This is suitable for repaint operations
   * so that the array will remain consistent if the array is reallocated while the display is in an
   * inconsistent state.
   * @return array of copied TKGridMonNode objects, empty entries stay null
   */
  public TKGridMonNode[] getCopyOfNodes() {
    TKGridMonNode[] copies = null;
    synchronized (nodeLock) {
      if (nodes != null) {
        copies = new TKGridMonNode[nodes.length];
        for (int i = 0; i < nodes.length; i++) {
          if (nodes[i] != null) {
            copies[i] = nodes[i].copy();
          }
        }
      }
    }
    return copies;
  }
  
  /**
   * Obtain the number of known nodes.  Note that the array created by getNodes() will allocate
   * at least enough space to store a node with this rank, but some number of nodes represented
   * in the sparse array will be empty.
   * 
   * @return number of known nodes
   */
  public int getNodeCount() {
    return highRank + 1;
  }
  
  protected void startProcess(int localPort) {
	  List<String> cmds = new ArrayList<String>();
	  
	  startCommand = startCommand.trim();
	  if(startCommand.contains("sdssas"))
		  {
		       for(int x = 0 ; x < startCommand.split(" ").length ; x++)
		       {
		         if(!startCommand.split(" ")[x].trim().isEmpty())
		    	   {
		    	     cmds.add(startCommand.split(" ")[x].trim());    	 
		    	   }
		       }
		  }	 
		  else
		  {
		    cmds.add(startCommand);
		  }
	  
    cmds.add("-showranks");
    cmds.add("-shownice");
    cmds.add("-nousers");
    cmds.add("-guiport");
    cmds.add(Integer.toString(localPort));
    
    log("Executing " + cmds);
    
    Thread e = new Thread(new Runnable() {
      
      @Override
      public void run() {
        try {
        	
          execCommand(cmds.toArray(new String [cmds.size()]), null);
        } catch (Exception ex) {
          log(ex.toString());
        }
      }
      }, "execCommand");
    e.setDaemon(true);
    e.start();
  }

  
  // Reads one node record from the TKGridMon stream and updates the matching node.
  protected void readRecord(DataInputStream in) throws IOException {
    String name = readString(in, nameBuffer);
    int rank = intSwap(in.readInt());
    int numRanks = intSwap(in.readInt());
    int numCpus = intSwap(in.readInt());
    if (numRanks < 0 || numCpus < 0 || numCpus > getMaxRanks()) {
      throw new IOException("Illegal record for " + name + ": ranks " + numRanks + ", cpus " + numCpus);
    }

    TKGridMonNode node = getNode(name, rank, numCpus);
    node.setLastUpdateTime(System.currentTimeMillis());
    node.setUnresponsive(false);
    
    //compare the number of cpus and the size of the array
    for (int i=0; i<32; i++) { /* get cpu usage info */
    	
    	int value = in.readInt() ;
    	if (i < numCpus) {
          node.setCpuLevel(i, lowByte(intSwap(value)));
          node.setMeanCpuLevel(i, thirdByte(intSwap(value)));
    	}
    }
    int netread  = intSwap(in.readInt());
    int netwrite = intSwap(in.readInt());

    node.setMemTotal(intSwap(in.readInt()));
    
    node.setMemFree(intSwap(in.readInt()));
    
    int numUsers = intSwap(in.readInt());
    if (numUsers < 0) {
      throw new IOException("Illegal user count for " + name + " of " + numUsers);
    }
    
    int max = intSwap(in.readInt());
    
    if (max==0)
      max=100000000;
    node.setBytesIn(getNetworkLevel(netread,  max));
    node.setBytesOut(getNetworkLevel(netwrite,  max));
    
    node.setMaxNet(max);
    
    for (int i=0; i<6; i++)
      in.readInt();
    
    // These arrays of TKGridMonProcess and TKGridMonUser will be replaced with newly generated arrays
    // during each update
    List<TKGridMonProcess> rankInfo = new ArrayList<TKGridMonProcess>();
    
    // Loop to obtain process information from socket unpack the various fields
    for (int i=0; i<numRanks; i++) { /* get rank usage info */
    	
    	String hostName = readString(in, nameBuffer);
    	String userID = readString(in, nameBuffer);
    	TKGridMonProcess p = new TKGridMonProcess(userID);
    	p.setHostName(hostName);
    	
	    p.setRank(intSwap(in.readInt()));

	    p.setPort(intSwap(in.readInt()));
	    
	    p.setCpuUsage(intSwap(in.readInt()));
	    
	    p.setPid(intSwap(in.readInt()));
	    p.setMemUsed(intSwap(in.readInt()));
	    
	    p.setMemTotal(intSwap(in.readInt()));
	    p.setParentpid(intSwap(in.readInt()));
	    p.setMaxTime(intSwap(in.readInt()));
	    p.setTimeLeft(intSwap(in.readInt()));
	    int snapserverport = intSwap(in.readInt());
	    p.setSnapServerPort(snapserverport);
	    p.setSnapStartTime(intSwap(in.readInt()));
	    p.setSnapLastUseTime(intSwap(in.readInt()));
	    p.setNice(intSwap(in.readInt()));
	    
	    int snapnumactiveconnections = shortSwap(in.readShort());
	    if (snapserverport != 0) {
	    	p.setActiveC(snapnumactiveconnections);
	    }
	    int snapnumpendingconnections = shortSwap(in.readShort());
	    
	    if (snapserverport != 0) {
	    	p.setPendingC(snapnumpendingconnections);
	    }
  	    for (int j=0; j<0; j++) { /* unused but allocated space in processinfo struct */
	      in.readInt();
	    }
  	    
	  	rankInfo.add(p);
    }
    node.setProcessInfo(rankInfo.toArray(new TKGridMonProcess[rankInfo.size()]));

    List<TKGridMonUser> userInfo = new ArrayList<TKGridMonUser>();
    
    // We now have the correct length of arrays to process the user information
    for (int i=0; i<numUsers; i++) {
    	String hostName = readString(in, nameBuffer);
    	String userID = readString(in, nameBuffer);
    	TKGridMonUser u = new TKGridMonUser(userID);
    	
	    u.setCpuUsage(intSwap(in.readInt()));
	    u.setMemUsed(intSwap(in.readInt()));
	    u.setMemTotal(intSwap(in.readInt()));
	    u.setProcesses(intSwap(in.readInt()));
	    
	    u.setHostName(hostName) ;
	    
	    for (int j=0; j<7; j++) {
	      in.readInt();
	    }
	    userInfo.add(u);
    }
    node.setUserInfo(userInfo.toArray(new TKGridMonUser[userInfo.size()]));
  }
  
  // Obtain the reference for a particular node in the grid. If it cannot be found then a new node is
  // created at the rank for the hostname.
  protected TKGridMonNode getNode(String name, int rank, int numcpus) throws IOException {
    TKGridMonNode node = null;
    if (rank < 0 || rank > getMaxRanks()) {
      throw new IOException("Illegal rank for " + name + " of " + rank);
    }
    if (rank < nodes.length) {
      node = nodes[rank];
      if (node != null) {
        if (!node.getName().equals(name)) {
          System.out.println("## WARNING: Rank " + rank + " has " + node.getName() + " change to " + name);
        }
      }
    }
    if (node == null) {
      node = new TKGridMonNode(name, rank, numcpus);
      if (rank >= nodes.length) {
        int newCapacity = nodes.length * 3 / 2 + 1;
        if (newCapacity <= rank) {
          newCapacity = rank + 1;
        }
        synchronized (nodeLock) {
          TKGridMonNode[] newArray = new TKGridMonNode[newCapacity];
          System.arraycopy(nodes, 0, newArray, 0, nodes.length);
          nodes = newArray;
        }
      }
      nodes[rank] = node;
      if (rank > highRank) {
        highRank = rank;
      }
    }
    return node;
  }

  // convert from a value and maximum value to a level from 0 to 100
  protected byte getNetworkLevel(int n, int max) {
    return (byte) Math.min(100, n / (max / 100));
  }

  // Read a fixed-length, null-padded C string from the input stream. Used to read machine names
  // and username strings from the output of TKGridMon
  protected String readString(DataInputStream in, byte[] buf) {
    int len=0;
    try {
      in.readFully(buf, len, buf.length-len);
    }
    // If the socket receiver loses connection then it throws this exception (Initiated in startTKGridMon)
    catch(IOException e) { 
        LocalMon.ConnectionLost.add(new Label("Connection to grid lost")) ;
        LocalMon.ConnectionLost.setDefaultCloseOperation ( JFrame.EXIT_ON_CLOSE ) ;
        LocalMon.ConnectionLost.setLocation(100, 100) ;
        LocalMon.ConnectionLost.setVisible(true) ;      
    }
     
    for (len=0; len<buf.length && buf[len] != 0; len++) ;

    return new String(buf, 0, len);
  }
  
  // custom swap and shift methods used to process numeric values obtained from TKGridMon
  public static int intSwap(int n) {
    return (((n & 0xff      ) << 24) +
            ((n & 0xff00    ) <<  8) +
            ((n & 0xff0000) >>>  8) +
            ((n & ~0xffffff) >>> 24));
  }
  
  public static int shortSwap(short n) {
    return ((n & 0xff00) >>> 8) | ((n & 0xff) << 8);
  }

  public static int lowByte(int n) {
      //get the lowest byte
        return  n &      0xFF;
  }
  public static int thirdByte(int n) {
    //get the byte at bits 16 to 23
      return (n >> 16) & 0xFF;
  }
  protected int execCommand(String[] commands, Map<String,String> envp) throws IOException {
    ProcessBuilder pb = new ProcessBuilder(commands);
    if (envp != null) {
      Iterator<Map.Entry<String, String>> iter = envp.entrySet().iterator();
      while (iter.hasNext()) {
        Map.Entry<String, String> entry = iter.next();
        pb.environment().put(entry.getKey(), entry.getValue());
      }
    }
    
    pb.environment().put("GRIDHOST", LocalMon.gridHost + ":" + LocalMon.gridInstall);
    pb.redirectErrorStream(true); // read with standard output, so a full error pipe cannot stall it
    
    tkgridmonProcess = pb.start();
    BufferedReader stdout = new BufferedReader(new InputStreamReader(tkgridmonProcess.getInputStream()));

    StringBuffer sb = new StringBuffer();
    while (true) {
      String line = stdout.readLine();
      if (line == null) {
        break;
      }
      line = line.trim();
      if (line.length() == 0) {
        continue;
      }
      if (sb.length() > 0) {
        sb.append("\n");
      }
      sb.append(line);
      if (line.contains("Unable to enumerate grid")) {
        shutdownNow(); // this closes the monitor's streams: log what it said
        break;
      }
    }
    log(sb.toString());

    sb = new StringBuffer();
    stdout = new BufferedReader(new InputStreamReader(tkgridmonProcess.getErrorStream()));
    while (true) {
      String line = stdout.readLine();
      if (line == null) {
        break;
      }
      line = line.trim();
      if (line.length() == 0) {
        continue;
      }
      if (sb.length() > 0) {
        sb.append("\n");
      }
      sb.append(line);
    }
    if (sb.length() > 0) {
      log(sb.toString());
      throw new IOException(sb.toString());
    }

    int exitValue = tkgridmonProcess.exitValue();
    if (exitValue != 0) {
      tkgridmonProcess.destroy();
    }
    return exitValue;
  }
  
  public String getShellCommand() {
    return shellCommand;
  }

  public void setShellCommand(String shellCommand) {
    this.shellCommand = shellCommand;
  }

  public String getStartCommand() {
    return startCommand;
  }

  public void setStartCommand(String startCommand) {
    this.startCommand = startCommand;
  }

  public int getConnectionTimeoutSeconds() {
    return connectionTimeoutSeconds;
  }

  public void setConnectionTimeoutSeconds(int connectionTimeoutSeconds) {
    this.connectionTimeoutSeconds = connectionTimeoutSeconds;
  }

  public int getUnresponsiveTimeoutSeconds() {
    return unresponsiveTimeoutSeconds;
  }

  public void setUnresponsiveTimeoutSeconds(int unresponsiveTimeoutSeconds) {
    this.unresponsiveTimeoutSeconds = unresponsiveTimeoutSeconds;
  }

  public int getMaxRanks() {
    return maxRanks;
  }

  public void setMaxRanks(int maxRanks) {
    this.maxRanks = maxRanks;
  }
  
  protected void log(String s) {
    System.out.println("TKGridMon: " + s);
  }

}
