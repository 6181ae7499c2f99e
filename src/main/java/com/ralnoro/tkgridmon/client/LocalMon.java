package com.ralnoro.tkgridmon.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class LocalMon {
	static JPanel usersPanel, newJobPanel;
	static JFrame mainFrame; // the big window on top
	private static JFrame gridCPUHistoryFrame,userDataFrame; // secondary windows
	static JFrame newJobFrame, ConnectionLost; // more secondary windows
	public static JFrame jobsFrame; // classic job view
	private static JFrame diskFrame; // disk view
	private static JScrollPane jobScroll, diskScroll; //  scrolling panels to jobsFrame and diskFrame
	private static JPanel subMain; // subset of main panel, contains clusterPanel

	static JPanel clusterPanel; // holds the nodes
	public static JPanel jobPane; // holds the rows representing jobs
	static JPanel diskPane; // holds rows representing disks
	static Graph cpuGraph; // the whole grid SHM
	static UserDataList userDataGraph; // user data
	static JobWindow jobWindow; // new job view
	static JScrollPane scrollPane; // loaded onto clusterPanel
	static ArrayList<jobLabel> usersLabels; // holds instances of jobs
	static ArrayList<DiskLabel> diskLabels; // holds instances of disks
	static int nodeX = 100; // window default 
	static int nodeXBuffer = 15;
	static int nodeY = 50; // window default 
	static long totalMem = 0; // total ram on the grid
	double memFree = 0; // unused ram
	static JComboBox sortArg; 
	static JPanel infoRow; 
	static JScrollPane userScroll;
	static int nodeSizeSelection = 2; // 1 is small, 2 is normal, 3 is large
	NumberFormat format; 
	TextArea pixelBox;
	boolean dragging = false;
	int gradientSize = 400;
	JPanel gridview;

	JPanel CPUUsers;
	JPanel MemoryUsers;
	JPanel topCPUNodes;
	
	boolean needsrefresh;
	int prevtotalcpu=0,totalcpu=0;
	double prevpercent=0;
	int totalnumcpus; //total number of CPUs
	String config;
	int oldnodecount = 0;
	JPanel CommandPanel=new JPanel();
	JPanel extraInfoPanel;
	Label CommandLabel;
	Label UserLabel,PasswordLabel,CommandLine;
	String Target;
	int failCounter = 0;
	Label uploadLabel,uploadNumber,downloadLabel,downloadNumber;// labels with total upload/download data
	static Object dataLock=new Object();// synchronizes data from server
	static Object jobPaneLock=new Object();// synchronizes new job display
	static ArrayList <nodeDisplay> nodes; // holds all of the nodes
	static ArrayList <JPanel> nodeBoxes; // array to hold all nodes
	static String userName;
	static TKGridMonConnectionManager manager; // delegates connection to server
	
	//static data to allow for access outside outside of class without reinitializing TKGridMon
	static int[] cpuHistory; // holds data over time of total grid CPU
	static int[] memHistory; // holds data over time of total grid memory
	static String[] cmdLine; // holds the command line arguments
	static int numCPUs; // total number of CPUs connected in a grid 
	static Font f; // default UI font
	static String gridHost; // holds the value of gridHost input on command line
	static String gridInstall; // holds the value of gridInstall input on command line
	static String TKsshPath=""; // holds the value of TKsshPath input on command line
	static String gridSSHPath="";
	protected static String prevCommand="";
	protected static ArrayList savedCommands=new ArrayList();
	public static long GridMemory;
	boolean reformat= false;
	static BufferedWriter errWriter;// for writing to GridmonErrors.txt
	static int startPort=0; // holds the numerical value for the gridmon port, defaults to 0 which translates to nothing
	static boolean noUI=false; // tells whether or not the user wants to run without a UI, false by default
	static int cmdstart=0; // denotes where in the cmdLine the grid command begins

	
	
	public static void main(String args[]) {
		// log uncaught exceptions to GridmonErrors.txt, except those raised from Vector
		File errLog=null;
		// The log goes in HOME on '/'-separator systems and in USERPROFILE otherwise. FileWriter
		// without append truncates the file on every start.
		if (File.separatorChar=='/'){ //unix-like
			errLog=new File(System.getenv().get("HOME")+"/GridmonErrors.txt");
		}
		else{ //windows
			errLog=new File(System.getenv().get("USERPROFILE")+"\\GridmonErrors.txt");
		}
		try {
			errWriter=new BufferedWriter(new FileWriter(errLog));
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		// Uncaught exceptions are written to GridmonErrors.txt, skipping those whose top frame
		// mentions Vector. Each one is flushed to the file as it is written.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
		    public void uncaughtException(Thread t, Throwable e){
		    	try{
		    		StackTraceElement []trace=e.getStackTrace();
		    		if (!trace[0].toString().contains("Vector")){
		    		errWriter.write(e.toString()+'\n');
		    		for (int x=0;x<trace.length;x++){
		    			errWriter.write(trace[x]+"\n");
		    		}
		    		errWriter.write("\n");
		    		errWriter.flush();
		    		}
		    	}
		    	catch (IOException e1) {e1.printStackTrace();}
		    }		
		});

		f=new Font("SansSerif", Font.PLAIN, 13); // for UI
		usersLabels=new ArrayList <jobLabel>(); 
		diskLabels=new ArrayList <DiskLabel>();
		
		//loads command line arguments while looking for command line keywords
		cmdLine=new String[50];
		// cmdLine has 50 slots. Unused slots stay null, and the command builder stops at the first
		// null.
		for (int x=0; x<args.length;x++){
			String s=args[x];
			cmdLine[x]=new String(s);
			// Matching uses contains, so any argument holding a keyword counts. cmdstart counts
			// keyword arguments, and the grid command is read from that index onward, so keywords
			// are expected to come before the command words.
			if(s.contains("Gridhost=")){
				gridHost=s.substring(s.indexOf("=")+1);
				cmdstart++;
			}
			if(s.contains("GridInstall=")){
				gridInstall=s.substring(s.indexOf("=")+1);
				cmdstart++;
			}
			if(s.contains("TKsshPath=")){
				TKsshPath=s.substring(s.indexOf("=")+1).trim();
				cmdstart++;
			}	
			if(s.contains("GridmonPort=")){
				// A non-numeric port makes parseInt throw here, before any window is built.
				startPort=Integer.parseInt(s.substring(s.indexOf("=")+1));
				cmdstart++;
			}
			if(s.contains("-NoUI")){
				noUI=true;
				cmdstart++;
			}
		}

		// catch systems that do not specify display (*nix)
		if (File.separatorChar=='/'){
			// DISPLAY is checked only on '/'-separator systems and only when a UI is wanted.
			if (!noUI&&(System.getenv("DISPLAY")==null||System.getenv("DISPLAY").equals("")))
			{	
				System.out.println("Gridmon requires the DISPLAY to be properly set.");
				System.exit(1);
			}
		}
		// make sure X11 is reachable by java
		try{
		// Building a Swing component is the probe: NoClassDefFoundError here means the X
		// connection could not be set up. The combo box is built again in createAndShowGUI.
		sortArg = new JComboBox(new String[]{"Sort by CPU", "Sort by Username","Sort by Memory"});
		}
		catch(NoClassDefFoundError e){
			System.out.println("Unable to intialize X connection, please check DISPLAY.\nThe current value in DISPLAY is: " + System.getenv("DISPLAY"));
			System.exit(1);
		}
		// make everything look pretty based on the current operating system
		try {
		    // If several names match, the last one listed is kept. Any failure leaves the default
		    // look and feel.
		    for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
		        if ("Windows".equals(info.getName()) || "GTK+".equals(info.getName())) {
		            UIManager.setLookAndFeel(info.getClassName());
		        }
		    }
		} catch (Exception ex) {}

		 //Schedule a job for the event dispatch thread: creating and showing this application's GUI.
		SwingUtilities.invokeLater(new Runnable() {
			// Runs on the event dispatch thread.
			public void run() {
				// Username precedence: TKSSH_USER first, then USER or USERNAME depending on the
				// separator.
				if(System.getenv().get("TKSSH_USER")!=null){ // try getting username from TKSSH
					userName=System.getenv().get("TKSSH_USER");					
				}
				else if (File.separatorChar=='/'){
					userName=System.getenv().get("USER");
				}
				else{
					userName=System.getenv().get("USERNAME");
				}
				nodes=new ArrayList <nodeDisplay>();
				cpuGraph=new Graph();
				// data over time equivalents of their counterparts
				userDataGraph=new UserDataList();
				jobWindow=new JobWindow();
				ConnectionLost=new JFrame();
				ConnectionLost.setSize(150, 70);
				jobPane=new JPanel();
				jobPane.setBackground(Color.white);
				jobPane.setAlignmentX(Component.RIGHT_ALIGNMENT); // align to right
				jobPane.setLayout(new BoxLayout(jobPane, BoxLayout.Y_AXIS)); // set up like a box, stack vertically
				diskPane=new JPanel();
				diskPane.setBackground(Color.white);
				diskPane.setAlignmentX(Component.RIGHT_ALIGNMENT);
				diskPane.setLayout(new BoxLayout(diskPane, BoxLayout.Y_AXIS));
				nodeBoxes=new ArrayList<JPanel>();
				// 60 samples, one per update tick.
				cpuHistory=new int[60]; // intialize these arrays so they can be written over and have data over time
				memHistory=new int[60];				
				try {
					// Must run before UpdateThread starts, because the thread uses clusterPanel,
					// mainFrame and jobPane.
					createAndShowGUI();
				} catch (InterruptedException e1) {}
				try {
					manager=new TKGridMonConnectionManager(); // run things through the manager now
					int startarg=cmdstart; // command start arg is command line index of what's interesting to gridmon
					// True only when all 50 slots were keywords. The exception is caught at once,
					// so the only effect is the message.
					if (startarg==cmdLine.length){
						try{
							throw new Exception();
						}
						catch (Exception e){
							System.out.println("requires direction to tkgridmon process");
						}
					}
					else{
					String startCommand="";
					// Rejoins the command words with single spaces and stops at the first empty
					// slot.
					while (startarg<cmdLine.length&&cmdLine[startarg]!=null){
						startCommand+=" "+cmdLine[startarg];
						startarg++;
					}
					startCommand=startCommand.trim();
					manager.setStartCommand(startCommand); // to initiate with different idea of what "gridmon" is
					}
					manager.setConnectionTimeoutSeconds(120); // if you can't connect after 120 sec, bail
					manager.setUnresponsiveTimeoutSeconds(30); // if unresponsive for 30 sec, shut it down/cancel
					// Started before startTKGridMon, so its first ticks may see no node data.
					UpdateThread updater=new UpdateThread(); // update data over time
					updater.setManager(manager);
					updater.start(); // begin tracking
					manager.startTKGridMon(startPort); // we are go
					// Only for paths containing "sdssas". The path is split on spaces into
					// non-blank tokens and run as a command. Its last non-blank output line
					// becomes the new TKsshPath.
					if (TKsshPath.contains("sdssas")&&(System.getenv().get("GRIDRSHCOMMAND")==null||System.getenv().get("GRIDRSHCOMMAND").isEmpty())){
						final ArrayList <String> cmds =new ArrayList <String> ();
						TKsshPath=TKsshPath.trim();
						for (int x =0; x<TKsshPath.split(" ").length; x++){
							if (!TKsshPath.split(" ")[x].trim().isEmpty()){
								cmds.add(TKsshPath.split(" ")[x].trim());
							}
						}
						System.out.println("executing+ "+cmds);
						Thread execThread=new Thread(new Runnable()	{ //new thread to run ssh info
							public void run(){
								try {
									TKsshPath=execCommand(cmds.toArray(new String [cmds.size()]) ,null);
									// Keeps the text after the first colon. For example, "command
									// line: ssh -q" becomes "ssh -q".
									if (TKsshPath.contains("command line:")){
										TKsshPath=TKsshPath.substring(TKsshPath.indexOf(":")+1, TKsshPath.length()).trim();
									}
								} catch (Exception ex) {ex.printStackTrace();}
							}
						}, "execCommand");
						// As a daemon, a hanging command neither blocks the event thread nor keeps
						// the JVM alive.
						execThread.setDaemon(true);
						execThread.start();
					}
				} catch (Exception e) {e.printStackTrace();}
				// The exec thread above runs only when GRIDRSHCOMMAND is not set, so it cannot
				// replace this value.
				if (!(System.getenv().get("GRIDRSHCOMMAND")==null||System.getenv().get("GRIDRSHCOMMAND").isEmpty())){
				TKsshPath=System.getenv().get("GRIDRSHCOMMAND"); // a path given through GRIDRSHCOMMAND takes precedence
				}
				gridSSHPath=gridInstall+"/bin/ssh.sh"; // treat this path as the way to ssh.sh
			}
		});
	}

	//update thread that updates all the local grid info and the jobs
	static class UpdateThread extends Thread {
		TKGridMonConnectionManager manager;
		TKGridMonUser[] newUsers;
		HashMap <String,TKGridMonUser> userData=new HashMap <String,TKGridMonUser>();
		HashMap <String,ArrayList<TKGridMonProcess>> jobs=new HashMap <String,ArrayList<TKGridMonProcess>>();
		HashMap <String,ArrayList<TKGridMonProcess>> disks=new HashMap <String,ArrayList<TKGridMonProcess>>();
		ArrayList <TKGridMonUser> users=new ArrayList <TKGridMonUser> ();
		int fails=0; //tracks whether or not the grid is still connected
		int counter=0; // one second = tick of the counter, so the counter increments once per second
		/**
		 * Once a second, polls the manager and rebuilds the per-user, per-job and per-disk maps
		 * from the node snapshot. It then updates the node displays, the job and disk labels, and
		 * the histories. It stops once ConnectionLost becomes visible.
		 */
		public void run() {
			// Moving jobPane by one pixel fires its componentMoved listener, which repaints every
			// job label.
			jobPane.setLocation(jobPane.getLocation().x+1, jobPane.getLocation().y);
			while (!ConnectionLost.isVisible()) {//If connection runs normally

				//data update and display system
				try {
					sleep(1000);
				} catch (InterruptedException e) {}
				counter++;
				// Every 5 ticks, node widths are recomputed to follow changes in node data.
				// Resetting to 1 above 10000 keeps the 5-tick phase.
				if (counter%5==0){
					nodeX=maxNodeSize();
					nodeY=50;
					resizeNodes();
					if (counter>10000){
						counter=1; //counter can't run away this way
					}
				}
				userData=new HashMap <String,TKGridMonUser>(); // refresh user data
				disks=new HashMap <String,ArrayList<TKGridMonProcess>>(); // refresh disk data
				jobs=new HashMap <String,ArrayList<TKGridMonProcess>>(); // same with job data

				// Index 0 is the newest sample and index 59 the oldest; the oldest value drops
				// off.
				for (int x=59;x>0;x--){ //shift values over time
					cpuHistory[x]=cpuHistory[x-1];
					memHistory[x]=memHistory[x-1];
				}
				int nodeCount = manager.getNodeCount(); // updates number of nodes
				TKGridMonNode[]data=manager.getCopyOfNodes(); // refreshes data about nodes to get
				double totalCpu=0, usedMem=0; // temp values for summing data, to be passed into proper places in if applicable
				int totalProcessors = 0;
				numCPUs=0;
				// Reset every tick, so this counts unresponsive nodes in the current snapshot, not
				// consecutive failures. A fourth one shows ConnectionLost, which ends the run
				// loop, and closing that frame exits the program.
				fails=0;
				int updates=0;
				long localTotalMem=0;
				
				// A null first entry is treated as no data. The loop trusts nodeCount from the
				// separate getNodeCount call.
				if (data!=null&&data[0]!=null) { //If data isn't empty
					for (int x=0;x<nodeCount;x++){ //for # of nodes
						localTotalMem+=data[x].getMemTotal();
						if (data[x].isUnresponsive()){
							fails++;
						}
						if (fails>3&&!ConnectionLost.isVisible()){
								ConnectionLost.add(new Label("Connection to grid lost"));
								ConnectionLost.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
								ConnectionLost.setLocation(100,100);
								ConnectionLost.setVisible(true);
						}
						//for each process on that node
						TKGridMonProcess[] processInfo = data[x].getProcessInfo();
						if (processInfo != null) {
							for (TKGridMonProcess element:processInfo) {
								element.setCpus(data[x].getCpuCount());
								// Keys have the form "userID port", so all processes with the same
								// user ID and port are grouped as one job. Keys containing ":" are
								// treated as jobs and the rest as disks further down. For example,
								// user ID "user1: job7" with port 5000 gives the key "user1: job7
								// 5000".
								String jobName = element.getUserID() + " "
										+ element.getPort();
								//if there is already a job in this category, add this to that list
								if (jobs.get(jobName) != null) { // to group up jobs
									jobs.get(jobName).add(element);
								} else {//add in a new arrayList to the jobs hashmap at jobName
									ArrayList<TKGridMonProcess> newList = new ArrayList<TKGridMonProcess>();
									newList.add(element);
									jobs.put(jobName, newList);
								}
							}
						}
						// add to current CPU total and mem total for past user data
						if (data[x].getUserInfo()!=null){
							for (int y=0;y<data[x].getUserInfo().length;y++){
								if (data[x].getUserInfo()[y]!=null){
									// Totals are summed across nodes into a new TKGridMonUser. The
									// first object seen for a user is the node's own, and it is
									// replaced rather than changed.
									if (userData.get(data[x].getUserInfo()[y].getUserID())!=null) {//there is a user
										int newCPU=userData.get(data[x].getUserInfo()[y].getUserID()).getCpuUsage();
										newCPU+=data[x].getUserInfo()[y].getCpuUsage();
										int newMem=userData.get(data[x].getUserInfo()[y].getUserID()).getMemUsed();
										newMem+=data[x].getUserInfo()[y].getMemUsed();
										TKGridMonUser newUser=new TKGridMonUser(data[x].getUserInfo()[y].getUserID());
										newUser.setCpuUsage(newCPU);
										newUser.setMemUsed(newMem);
										userData.put(data[x].getUserInfo()[y].getUserID(), newUser);
									}
									else {
										userData.put(data[x].getUserInfo()[y].getUserID(), data[x].getUserInfo()[y]);
									}
								}
							}
						}
						//end user data clump
						numCPUs+=data[x].getCpuCount();//add in current CPU for total number 
						// Displays and boxes grow to match the largest node count seen and never
						// shrink. Index x ties snapshot node x to the same display on every tick.
						if (nodes.size()<=x) { // there are still nodes to grab data on 
							nodes.add(new nodeDisplay(dataLock));
						}
						if (nodeBoxes.size()<=x){ // still boxes to access
							JPanel nodeBox=new JPanel();
							nodeBox.setBackground(Color.white);
							nodeBoxes.add(nodeBox);
						}
						if (data[x]!=null){
							nodes.get(x).setName(data[x].getName()); // set node name
							nodes.get(x).setNumbers(data[x].getCpuLevels(), //update with CPU levels, free&total mem
									data[x].getMeanCpuLevels(),
									data[x].getBytesIn(),
									data[x].getBytesOut(),
									data[x].getMemTotal(),
									data[x].getMemFree(),
									data[x]);
							// Holds the last node's total only, not a sum. The memory percentages
							// below use localTotalMem, the sum over all nodes.
							totalMem=data[x].getMemTotal();
							updates++;
							int[] levels=data[x].getCpuLevels();//CPU levels
							for (int cpu=0; cpu<data[x].getCpuCount(); cpu++) {
								totalCpu+=levels[cpu];//add up cpu levels
								totalProcessors++; 
							}
							usedMem+=(data[x].getMemTotal()-data[x].getMemFree()); //find mem currently in use
							if (nodes.get(x)!=null){
								JPanel nodeBox=nodeBoxes.get(x);
								// A box is filled and added to clusterPanel only once, while it is
								// still empty.
								if (nodeBoxes.get(x).getComponentCount()==0) {
									nodeBox.add(nodes.get(x));
									clusterPanel.add(nodeBox);
								}
								nodes.get(x).cpuGraph.repaint(); // always have new SHM
							}
						}
					} // end node data pull
				} // end if for data != null
				mainFrame.setTitle("Grid Monitor - "+nodes.size()+" Machines"); // show the machine count in the title
				// GridMemory only ever grows.
				if (localTotalMem>GridMemory){GridMemory=localTotalMem;} // global grid memory
				// pass in grid data past and present to controls
				cpuHistory[0]=(int)(totalCpu/totalProcessors); 
				memHistory[0]=(int)((usedMem)*100.0/localTotalMem); 
				double formattedUsed=(int)(usedMem*10)/10.0;
				double formattedTotal=(int)(localTotalMem*10)/10.0;
				jobWindow.cpuT.setText(" "+cpuHistory[0]+"%");
				cpuGraph.setData(cpuHistory, null, null, memHistory, null, 0); // update that SHM
				// Ranking arrays hold at most 100 users.
				double []percents=new double[100]; 
				double []percentMems=new double[100];
				String []names=new String[100];
				long []actualMems=new long[100];
				int positionOfBiggest=0;
				TKGridMonUser []topUsers=new TKGridMonUser[100];
				userData.values().toArray(topUsers);
				// Selection sort over at most 100 users. Each pass reloads what is left in
				// userData, picks the largest by the chosen key, records it, and removes it.
				for (int x=0; x<topUsers.length;x++){
					topUsers=new TKGridMonUser[100];
					userData.values().toArray(topUsers);
					positionOfBiggest=0;
					double bigValue=0;
		
					for (int y=1;y<topUsers.length;y++){
						if (topUsers[y]!=null){
							double newValue=0;
							if (sortArg.getSelectedIndex()==0){
								newValue=topUsers[y].getCpuUsage();
							}
							if (sortArg.getSelectedIndex()==1){
								// StringToDouble returns larger values for names earlier in the
								// alphabet, so the same "biggest first" selection yields
								// alphabetical order.
								newValue=StringToDouble(topUsers[y].getUserID());
							}
							if (sortArg.getSelectedIndex()==2){
								newValue=topUsers[y].getMemUsed();
							}
							if (newValue>bigValue){
								positionOfBiggest=y;
								bigValue=newValue;
							}
						}
					}
					if (topUsers[positionOfBiggest]!=null){
					percents[x]=topUsers[positionOfBiggest].getCpuUsage()/(double)numCPUs;
					percentMems[x]=(double)topUsers[positionOfBiggest].getMemUsed()/localTotalMem*100;
					names[x]=topUsers[positionOfBiggest].getUserID();
					actualMems[x]=topUsers[positionOfBiggest].getMemUsed();
					// Negative memory readings are shown as zero.
					if (actualMems[x]<0){
						actualMems[x]=0;
					}
					// Removing the chosen user lets the next pass find the next largest.
					userData.remove(names[x]);
					}
				}
				
				
				// Both arrays come from the same unmodified HashMap, so jobKeys[y] and
				// jobValues[y] belong to the same entry.
				Object [] jobKeys=jobs.keySet().toArray();
				Object [] jobValues=jobs.values().toArray();

				HashMap<String,ArrayList<TKGridMonProcess>> nodeRankLists = new HashMap <String,ArrayList<TKGridMonProcess>>(); 
				
				// For each node, collect at most one process per job on that host (the break), and
				// set its job ID from the number after the last space in the key.
				for (int z=0; z<nodes.size(); z++){ //order lists of ranks for nodes
					nodeRankLists.put(nodes.get(z).getName(),new ArrayList <TKGridMonProcess> ()); //set up list of ranks for this node
					for (int y=0;y<jobs.size();y++){ //across processes
						String name=(String)jobKeys[y]; //set name so that buttons are addressable
						for (int rankNum=0; rankNum<(((ArrayList)jobValues[y]).size());rankNum++){
							if (((String)jobKeys[y]).contains(":")&&((TKGridMonProcess)((ArrayList)jobValues[y]).get(rankNum)).getHostName().equals(nodes.get(z).getName())){ //if it can be had here
								((TKGridMonProcess)((ArrayList)jobValues[y]).get(rankNum)).setJobID(Integer.parseInt(name.substring(name.lastIndexOf(" ")+1)));
								((ArrayList)(nodeRankLists.get(nodes.get(z).getName()))).add(((ArrayList)jobValues[y]).get(rankNum)); //add it
								break; //get out; we don't need to check other process in this key
							}	
						}						
					} //finish finding processes for this node
					nodes.get(z).updateRanks(nodeRankLists.get(nodes.get(z).getName())); // update Ranks
				} //move onto next node

				// Fixed 1000-row arrays for the classic view. Rows are indexed by y-disksRead so
				// that disk keys leave no gaps.
				String users[]=new String[1000]; //old data for compatibility
				String jobNames[]=new String[1000];
				int runtimes[]=new int[1000];
				int ports[]=new int[1000];
				int disksRead=0;
				for (int y=0;y<jobs.size();y++){ //for all processes
					String name=(String)jobKeys[y];
					if (name.contains(":")){
						boolean found=false;
						int z=0;
						while (z<jobPane.getComponentCount()){ // for all jobLabels
							// jobPane must hold only jobLabel components, or these casts fail.
							if (((jobLabel)jobPane.getComponent(z)).getName().equals(name)){ // if already added
								((jobLabel)jobPane.getComponent(z)).updateRanks(jobs.get(name)); //update to new info
								// For a key "user1: job7 5000", p1 is "user1", p2 starts two
								// characters after the colon ("job7"), and p3 is "5000". Both p1
								// and p2 are padded to 10 characters for column alignment.
								String p1=name.substring(0,name.indexOf(":"));
								String p2=name.substring(name.indexOf(":")+2,name.lastIndexOf(" "));
								String p3=name.substring(name.lastIndexOf(" ")+1);
								while (p1.length()<10){
									p1+=" ";
								}
								while (p2.length()<10){
									p2+=" ";
								}
								TKGridMonProcess rank1=jobs.get(name).get(0);
								// Runtime is taken from the first process of the job as maxTime
								// minus timeLeft.
								runtimes[y-disksRead]=rank1.maxTime-rank1.timeLeft;
								name=p1+p2+p3;
								if (p1==null){
									System.out.println("problem");
								}
								users[y-disksRead]=p1; //old data for compatibility
								jobNames[y-disksRead]=p2;//old data for compatibility
								ports[y-disksRead]=Integer.parseInt(p3);//old data for compatibility
								((jobLabel)jobPane.getComponent(z)).setText(name);
								((jobLabel)jobPane.getComponent(z)).active=true;
								((jobLabel)jobPane.getComponent(z)).repaint(); // repaint old SHM
								found=true;
								break;
							} //end done updating Label
							z++;
						}//end jobPane traversal
						if (!found){ // Label needs to be made
							jobLabel newEntry=new jobLabel(name);
							newEntry.setName(name);
							newEntry.setPid(jobs.get(jobKeys[y]).get(0).getPid());
							newEntry.setNice(jobs.get(jobKeys[y]).get(0).getNice());
							
							String p1=name.substring(0,name.indexOf(":"));
							newEntry.setUserName(p1);
							String p2=name.substring(name.indexOf(":")+2,name.lastIndexOf(" "));
							String p3=name.substring(name.lastIndexOf(" ")+1);
							while (p1.length()<10){
								p1+=" ";
							}
							while (p2.length()<10){
								p2+=" ";
							}
							name=p1+p2+p3;
							if (p1==null){
								System.out.println("problem");
							}
							users[y-disksRead]=p1; //old data for compatibility
							jobNames[y-disksRead]=p2; //old data for compatibility
							ports[y-disksRead]=Integer.parseInt(p3); //old data for compatibility
							newEntry.setText(name);
							newEntry.active=true;
							
							newEntry.setPreferredSize(new Dimension(175, 25));
							int x=0;
							while (x<jobPane.getComponentCount()) {// for all jobLabels
								// Finds the first label whose text sorts after this user name, so
								// the pane stays ordered by user.
								if (p1.compareTo(((jobLabel)jobPane.getComponent(x)).getText())>=0) {//can preceed current JobLabel
									x++;//push back the traversal
								}
								else {
									break;
								}
							}
							final int at=x;
							onEventThread(new Runnable(){ // which paints jobPane and walks usersLabels
								public void run(){
									jobPane.add(newEntry,at);
									jobPane.setSize(jobPane.getWidth(), jobPane.getHeight() + 20);

									usersLabels.add(newEntry);
								}
							});
						}
					}
					else{ //is the actually a disk?
						// Keys without ":" are disks, grouped by user ID into the disks map.
						for (int z=0; z<jobs.get(name).size();z++){
							TKGridMonProcess disk=jobs.get(name).get(z);
							if (disks.get(disk.getUserID())!=null){
								(disks.get(disk.getUserID())).add(disk);
							}
							else{
								ArrayList <TKGridMonProcess> newList=new ArrayList <TKGridMonProcess>();
								newList.add(disk);
								disks.put(disk.getUserID(), newList);
							}
						}
						disksRead++;//compensate for missing port. 
								//Disks always add a key with a process, but that process can't change the index count 
								//by adding data to the array; doing so would mess with jobs data
					}//end disk find
				}//end jobPane traversal
				
				// Uses an active flag as a per-tick mark. Labels refreshed this tick were set
				// active above and are reset here; those still inactive from the last pass are
				// taken out of jobPane.
				onEventThread(new Runnable(){
					public void run(){
						for (int y=0;y<jobPane.getComponentCount();y++){
							if (((jobLabel)jobPane.getComponent(y)).active==false&&jobPane.getComponent(y).isVisible()){
								usersLabels.remove(jobPane.getComponent(y));
								((jobLabel)jobPane.getComponent(y)).jobFrame.setVisible(false);
								jobPane.remove(y);
								y--;
							}
							else{
								((jobLabel)jobPane.getComponent(y)).active=false;
							}
						}
						jobPane.validate();
						jobPane.repaint();
					}
				});
				for (int z=0;z<jobPane.getComponentCount();z++){
					// A label whose updateCounter passes 15 has its detail frame hidden.
					if (((jobLabel)jobPane.getComponent(z)).updateCounter>15){ //If this Label hasn't been continuously updated
						((jobLabel)jobPane.getComponent(z)).jobFrame.setVisible(false); // then don't show it
					}
				}
				jobWindow.setData(users, jobNames, ports, runtimes,jobs.size(),disksRead); //add in data to Old Grid Monitor
				// In no-UI mode, prints the table once real job data has arrived, then exits.
				if (noUI&&jobs.size()>0&&!jobWindow.listModel7.get(0).equals("0")){
					jobWindow.printData();
					System.exit(0);
				}
				Object[]diskList=disks.keySet().toArray();
				//now add in disks
				for (int y=0;y<disks.size();y++){
					String name=(String)diskList[y];
					boolean found=false;
					int z=0;
					while (z<diskPane.getComponentCount()){ // for all DiskLabels
						if (((DiskLabel)diskPane.getComponent(z)).name.equals(name)){
							((DiskLabel)diskPane.getComponent(z)).updateData(disks.get(name));
							((DiskLabel)diskPane.getComponent(z)).setText(name);
							((DiskLabel)diskPane.getComponent(z)).active=true;
							if (!diskPane.getComponent(z).isVisible()){ // back after it was gone
								diskPane.getComponent(z).setVisible(true);
								diskLabels.add((DiskLabel)diskPane.getComponent(z));
							}
							((DiskLabel)diskPane.getComponent(z)).repaint(); // repaint old SHM
							found=true;
							break;
						} //end done updating Labels
						z++;
					}
					if (!found){ // Label needs to be made
						DiskLabel newEntry=new DiskLabel(name);

						newEntry.active=true;
						
						newEntry.setPreferredSize(new Dimension(175, 25));
						onEventThread(new Runnable(){ // which paints diskPane and walks diskLabels
							public void run(){
								diskPane.add(newEntry);
								diskPane.setSize(diskPane.getWidth(), diskPane.getHeight() + 20);
					
								diskLabels.add(newEntry);
							}
						});
					}
				}
				// Stale disk labels are hidden rather than removed, so they stay in diskPane and
				// are shown again above when their disk comes back. The y-- revisits the same
				// index, which now takes the else branch because the label is invisible.
				onEventThread(new Runnable(){
					public void run(){
						for (int y=0;y<diskPane.getComponentCount();y++){
							if (((DiskLabel)diskPane.getComponent(y)).active==false&&diskPane.getComponent(y).isVisible()){
								((DiskLabel)diskPane.getComponent(y)).diskFrame.setVisible(false);
								diskLabels.remove(diskPane.getComponent(y));
								diskPane.getComponent(y).setVisible(false);//kill the Label
								y--;
							}
							else{
								((DiskLabel)diskPane.getComponent(y)).active=false;
							}
						}
						diskPane.validate();
						diskPane.repaint();
					}
				});
				userDataGraph.repaint();
				clusterPanel.revalidate(); // make sure it's good to go
				clusterPanel.repaint();
				cpuGraph.repaint(); // for SHM
				if (clusterPanel.getWidth()>3){ // no crashes when it reaches 0
					// Columns = (width+1)/(nodeX+nodeXBuffer), at least 1, and row height = nodeY+17. For
					// example, width 459, nodeX 100 and buffer 15 give 4 columns. 10 nodes then
					// need 10/4+1 = 3 rows (201 px), and 8 nodes need 2 rows after the exact-fit
					// reduction below.
					int clusterHeight=(nodes.size()/Math.max(1,(clusterPanel.getWidth()+1)/(nodeX+nodeXBuffer))+1)*(nodeY+17); // proper height is #nodes/they can fill locations
					if (nodes.size()%Math.max(1,(clusterPanel.getWidth()+1)/(nodeX+nodeXBuffer))==0){ // so nodes must reserve a no longer needed space
						clusterHeight-=(nodeY+17);
					}
					clusterPanel.setPreferredSize(new Dimension(mainFrame.getWidth()-25, clusterHeight));
				    clusterPanel.setSize(new Dimension(mainFrame.getWidth()-25, clusterHeight));
				}	
			}			
		} // end run() method

		public void setManager(TKGridMonConnectionManager m) {manager=m;}

		// Runs r on the event thread and waits for it.
		static void onEventThread(Runnable r){
			try {
				SwingUtilities.invokeAndWait(r);
			} catch (Exception e) {e.printStackTrace();}
		}
	}
	
	/**
	 * Builds the menus and frames, then restores node size, window bounds, saved commands and the
	 * last active view from GridmonConfig.txt.
	 */
	private static void createAndShowGUI() throws InterruptedException {
		
// 		Menu options that allow users to select which view to display
		JMenuBar jobFrameMenuBar=new JMenuBar();
		JMenu menu=new JMenu("Menu");
		JMenu jobFrameMenu = new JMenu("Job Menu");
		JMenuBar menuBar=new JMenuBar();
		menu.setMnemonic(KeyEvent.VK_A);
		JMenuItem GraphMenuItem=new JMenuItem("Show Grid History",KeyEvent.VK_G);
	    // Menu items react to mouse press and release only. Keyboard activation fires an
	    // ActionEvent, which these listeners do not handle.
	    GraphMenuItem.addMouseListener(new MouseListener()	{
			public void mouseClicked(MouseEvent arg0) {}
			public void mouseEntered(MouseEvent arg0) {}
			public void mouseExited(MouseEvent arg0) {}
			public void mousePressed(MouseEvent arg0) {gridCPUHistoryFrame.setVisible(true);}
			public void mouseReleased(MouseEvent arg0) {gridCPUHistoryFrame.setVisible(true);}});
		menu.add(GraphMenuItem);
	    GraphMenuItem=new JMenuItem("Show Jobs on Grid",KeyEvent.VK_U);
	    GraphMenuItem.addMouseListener(new MouseListener()	{
			public void mouseClicked(MouseEvent arg0) {}
			public void mouseEntered(MouseEvent arg0) {}
			public void mouseExited(MouseEvent arg0) {}
			public void mousePressed(MouseEvent arg0) {newJobFrame.setVisible(true);}
			public void mouseReleased(MouseEvent arg0) {
				newJobFrame.setVisible(true);
				}
		});
		menu.add(GraphMenuItem);
	    GraphMenuItem=new JMenuItem("Show User Totals on Grid",KeyEvent.VK_U);
	    GraphMenuItem.addMouseListener(new MouseListener()	{
			public void mouseClicked(MouseEvent arg0) {}
			public void mouseEntered(MouseEvent arg0) {}
			public void mouseExited(MouseEvent arg0) {}
			public void mousePressed(MouseEvent arg0) {userDataFrame.setVisible(true);}
			public void mouseReleased(MouseEvent arg0) {userDataFrame.setVisible(true);}});
	    GraphMenuItem=new JMenuItem("Show Classic Jobs View",KeyEvent.VK_J);
	    GraphMenuItem.addMouseListener(new MouseListener()	{
			public void mouseClicked(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			public void mousePressed(MouseEvent e) {jobsFrame.setVisible(true);}
			public void mouseReleased(MouseEvent e) {jobsFrame.setVisible(true);}});
		menu.add(GraphMenuItem);
		GraphMenuItem=new JMenuItem("Show Disks",KeyEvent.VK_J);
	    GraphMenuItem.addMouseListener(new MouseListener()	{
			public void mouseClicked(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			public void mousePressed(MouseEvent e) {diskFrame.setVisible(true);}
			public void mouseReleased(MouseEvent e) {diskFrame.setVisible(true);}});
		menu.add(GraphMenuItem);
		
		// tool to choose the size of the nodes in the main display
		menu.addSeparator();
		JMenuItem option;
		JMenu size=new JMenu("Node Width");
		option=new JMenuItem("Small");
		option.addMouseListener(new MouseListener()	{
			public void mouseClicked(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			public void mousePressed(MouseEvent e) {
				nodeSizeSelection=1; // small size
				nodeX=maxNodeSize(); //reference maxNodeSize()
				nodeY=50; // always have enough space for Label
				resizeNodes(); // reformat all currently used nodes
			}
			public void mouseReleased(MouseEvent e) {}});
		size.add(option);
		option=new JMenuItem("Normal");
		option.addMouseListener(new MouseListener()	{
			public void mouseClicked(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			public void mousePressed(MouseEvent e) {
				nodeSizeSelection=2; // it's normal size
				nodeX=maxNodeSize(); // reference maxNodeSize()
				nodeY=50; // always have enough space
				resizeNodes(); // need to reformat all currently active nodes
			}
			public void mouseReleased(MouseEvent e) {}
		});
		size.add(option);
		option=new JMenuItem("Large");
		option.addMouseListener(new MouseListener()	{
			public void mouseClicked(MouseEvent e) {}
			public void mouseEntered(MouseEvent e) {}
			public void mouseExited(MouseEvent e) {}
			public void mousePressed(MouseEvent e) {
				nodeSizeSelection=3; // it's large
				nodeX=maxNodeSize(); // all about 3x space
				nodeY=50; // always have enough space
				resizeNodes(); // last change, repaint/reformat these nodes
			}
			public void mouseReleased(MouseEvent e) {}
		});
		size.add(option);
		menu.add(size);
		
		menuBar.add(menu);
		
		// setup main panel
		nodes=new ArrayList <nodeDisplay> ();
		mainFrame = new JFrame();
		mainFrame.setMinimumSize(new Dimension(310,300));
		// Closing the main window saves and exits only when the job frame is hidden. Otherwise the
		// frame just hides, so the program ends when the last of the two views closes.
		mainFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				if (!newJobFrame.isVisible()){ //all of the simple writeouts
					File F=null;
					if (File.separatorChar=='/'){ //unix-like
						F=new File(System.getenv().get("HOME")+"/GridmonConfig.txt");
						}
					else{ //windows
						F=new File(System.getenv().get("USERPROFILE")+"\\GridmonConfig.txt");
					}
					try {
					BufferedWriter writer=new BufferedWriter(new FileWriter(F));
					writer.write("size "+nodeSizeSelection);// size of nodes
					writer.newLine();											
					// getLocationOnScreen throws IllegalComponentStateException for a frame that
					// is not showing, which is why each secondary frame is written only when
					// visible.
					writer.write("mainpanel "+mainFrame.getLocationOnScreen().x+" "+mainFrame.getLocationOnScreen().y+" "+mainFrame.getSize().width+" "+mainFrame.getSize().height);// location of main panel
					writer.newLine();
					if (jobsFrame.isVisible()){// location of job view, first iter of job view
						writer.write("jobsFrame "+jobsFrame.getLocationOnScreen().x+" "+jobsFrame.getLocationOnScreen().y+" "+jobsFrame.getSize().width+" "+jobsFrame.getSize().height);
						writer.newLine();
					}
					if (diskFrame.isVisible()){// location of disks
						writer.write("diskFrame "+diskFrame.getLocationOnScreen().x+" "+diskFrame.getLocationOnScreen().y+" "+diskFrame.getSize().width+" "+diskFrame.getSize().height);
						writer.newLine();
					}
					if (gridCPUHistoryFrame.isVisible()){//location of grid history graph
						writer.write("gridCPUHistoryFrame "+gridCPUHistoryFrame.getLocationOnScreen().x+" "+gridCPUHistoryFrame.getLocationOnScreen().y+" "+gridCPUHistoryFrame.getSize().width+" "+gridCPUHistoryFrame.getSize().height);
						writer.newLine();
					}
					if (userDataFrame.isVisible()){//location of users and user graphs
						writer.write("userDataFrame "+userDataFrame.getLocationOnScreen().x+" "+userDataFrame.getLocationOnScreen().y+" "+userDataFrame.getSize().width+" "+userDataFrame.getSize().height);
						writer.newLine();
					}
					
					// Shown first so that its bounds can be read and saved.
					newJobFrame.setVisible(true);
					if (newJobFrame.isVisible()){//location of most recent job view
						writer.write("newJobFrame "+newJobFrame.getLocationOnScreen().x+" "+newJobFrame.getLocationOnScreen().y+" "+newJobFrame.getSize().width+" "+newJobFrame.getSize().height);
						writer.newLine();
					}
					writer.write("activeWindow=NodeView"); // location of current window
					writer.newLine();
					writer.write("SavedCommands="+savedCommands); // previously used commands
					writer.newLine();
					if (writer!=null){
					writer.close();
					}
					// Closing errWriter flushes any logged exceptions before exit.
					if (errWriter!=null){
					errWriter.close();
					}
					}
					catch (FileNotFoundException e1){
						System.out.println("File containing personal configuration not found, " +
								"one will be created upon termination of this gridmon." );
					}
					catch (IOException e1){
					}
					System.exit(0);
				}
				}
			});
		
		mainFrame.setJMenuBar(menuBar);
		
		//create user panel and populate
		userDataFrame=new JFrame();
		userDataFrame.setLocation(100, 100);
		newJobFrame=new JFrame();
		newJobFrame.setLocation(100,100);
		newJobFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Mirror of the main window handler, but records JobView as the active window.
				if (!mainFrame.isVisible()){//see mainFrame.WindowClosing
					File F=null;
					if (File.separatorChar=='/'){ //unix-like
						F=new File(System.getenv().get("HOME")+"/GridmonConfig.txt");
						}
					else{ //windows
						F=new File(System.getenv().get("USERPROFILE")+"\\GridmonConfig.txt");
					}
					try {
					BufferedWriter writer=new BufferedWriter(new FileWriter(F));
					writer.write("size "+nodeSizeSelection);// size of nodes
					writer.newLine();
					mainFrame.setVisible(true);
					if (mainFrame.isVisible()){// location of nodes
						writer.write("mainpanel "+mainFrame.getLocationOnScreen().x+" "+mainFrame.getLocationOnScreen().y+" "+mainFrame.getSize().width+" "+mainFrame.getSize().height);
					}
					else{
						writer.write("mainpanel 100 100 400 400"); // correct default
					}
					writer.newLine();
					if (jobsFrame.isVisible()){// location of job view, first iter of job view
						writer.write("jobsFrame "+jobsFrame.getLocationOnScreen().x+" "+jobsFrame.getLocationOnScreen().y+" "+jobsFrame.getSize().width+" "+jobsFrame.getSize().height);
						writer.newLine();
					}
					if (diskFrame.isVisible()){// location of disks
						writer.write("diskFrame "+diskFrame.getLocationOnScreen().x+" "+diskFrame.getLocationOnScreen().y+" "+diskFrame.getSize().width+" "+diskFrame.getSize().height);
						writer.newLine();
					}
					if (gridCPUHistoryFrame.isVisible()){//location of grid history graph
						writer.write("gridCPUHistoryFrame "+gridCPUHistoryFrame.getLocationOnScreen().x+" "+gridCPUHistoryFrame.getLocationOnScreen().y+" "+gridCPUHistoryFrame.getSize().width+" "+gridCPUHistoryFrame.getSize().height);
						writer.newLine();
					}
					if (userDataFrame.isVisible()){//location of users and user graphs
						writer.write("userDataFrame "+userDataFrame.getLocationOnScreen().x+" "+userDataFrame.getLocationOnScreen().y+" "+userDataFrame.getSize().width+" "+userDataFrame.getSize().height);
						writer.newLine();
					}
					if (newJobFrame.isVisible()){//location of most recent job view
						writer.write("newJobFrame "+newJobFrame.getLocationOnScreen().x+" "+newJobFrame.getLocationOnScreen().y+" "+newJobFrame.getSize().width+" "+newJobFrame.getSize().height);
						writer.newLine();
					}
					// Read back at startup to decide which view opens first.
					writer.write("activeWindow=JobView");// record current view
					writer.newLine();
					writer.write("SavedCommands="+savedCommands);// record old commands
					writer.newLine();
					if (writer!=null){
					writer.close();
					}
					if (errWriter!=null){
					errWriter.close();
					}
					}
					catch (FileNotFoundException e1){
						System.out.println("File containing personal configuration not found, " +
								"one will be created upon termination of this gridmon." );
					}
					catch (IOException e1){
						} 
					System.exit(0);
				}
			}
			});
		
		jobsFrame= new JFrame();
		jobsFrame.setLocation(100, 100);
		jobsFrame.setMinimumSize(new Dimension(250,250));
		diskFrame= new JFrame();
		diskFrame.setLocation(100, 100);
		
		gridCPUHistoryFrame=new JFrame();
		gridCPUHistoryFrame.setLocation(100, 100);


		subMain=new JPanel();
		subMain.setLayout(new BorderLayout());
		
		clusterPanel=new JPanel();
		clusterPanel.setBackground(Color.white);	
		clusterPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		clusterPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);

		
// scrollpane setup 
		JPanel outer=new JPanel();
		JPanel rightAlign=new JPanel();
		rightAlign.setAlignmentX(Component.RIGHT_ALIGNMENT);
		outer.add(rightAlign);
		scrollPane=new JScrollPane(clusterPanel);
		scrollPane.getVerticalScrollBar().setUnitIncrement(16*1); // scroll one node at a a time 

		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER); // never scroll horizontally
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);// only scroll vertically when it is needed
		scrollPane.addComponentListener(new ComponentListener(){
			public void componentHidden(ComponentEvent e) {}
			public void componentMoved(ComponentEvent e) {}
			public void componentResized(ComponentEvent arg0) {
				if (clusterPanel.getWidth()>3){
					int clusterHeight=(nodes.size()/Math.max(1,(clusterPanel.getWidth()+1)/(nodeX+nodeXBuffer))+1)*(nodeY+17); // assume that nodes will settle properly (not scroll vertically while resizing)
					if (nodes.size()%Math.max(1,(clusterPanel.getWidth()+1)/(nodeX+nodeXBuffer))==0){ // and remove space when it is no longer needed
						clusterHeight-=(nodeY+17);
					}
					// have clusterPanel do the work
					clusterPanel.setPreferredSize(new Dimension(mainFrame.getWidth()-25, clusterHeight));
				    clusterPanel.setSize(new Dimension(mainFrame.getWidth()-25, clusterHeight));;
				} // error prevention, should not be necessary
			}
			public void componentShown(ComponentEvent e) {}});
		
// ends scrollpane setup
		clusterPanel.setVisible(true); // make sure the cluster below is visible
		subMain.add(scrollPane);
		clusterPanel.validate(); // in case visibliity changed things
		clusterPanel.repaint(); // and had to be repainted
		mainFrame.add(subMain); // add everything and make it visible
		subMain.setVisible(true);
		mainFrame.setTitle("Grid Monitor");
        		
		gridCPUHistoryFrame.setSize(225,145);
        gridCPUHistoryFrame.add(cpuGraph);
        gridCPUHistoryFrame.setTitle("Grid History");
        gridCPUHistoryFrame.getContentPane().validate();
 
	    sortArg = new JComboBox(new String[]{"Sort by CPU", "Sort by Username",
				"Sort by Memory"});
	    sortArg.setMaximumSize(new Dimension(150, 50));
	    sortArg.addActionListener(new ActionListener()	{
			public void actionPerformed(ActionEvent arg0) {}});

		usersPanel=new JPanel();
		usersPanel.setLayout(new BoxLayout(usersPanel, BoxLayout.Y_AXIS));
		usersPanel.setBackground(Color.white);
		usersPanel.add(userDataGraph.getPanel());
		usersPanel.setBackground(Color.black);
        userDataFrame.add(usersPanel);
        userDataFrame.setTitle("User Totals on Grid");
        userDataFrame.setMinimumSize(new Dimension(275,200));
        
        newJobPanel=new JPanel();
        newJobPanel.setLayout(new BoxLayout(newJobPanel, BoxLayout.Y_AXIS));
        newJobPanel.setBackground(Color.white);
        newJobPanel.add(jobWindow.getPanel());
        newJobFrame.add(newJobPanel);
        newJobFrame.setTitle("Jobs on GridHost: "+gridHost);
        newJobFrame.setSize(560,250);
        
	    JMenuItem menuItem = new JMenuItem("Show Node View",KeyEvent.VK_K);
	    menuItem.addMouseListener(new MouseListener()	{
			public void mouseClicked(MouseEvent arg0) {}
			public void mouseEntered(MouseEvent arg0) {}
			public void mouseExited(MouseEvent arg0) {}
			public void mousePressed(MouseEvent arg0) {}
			public void mouseReleased(MouseEvent arg0) {
				mainFrame.setVisible(true);
				JFrame dummy = new JFrame();
				dummy.setLocation(-100,0);
				dummy.setVisible(true);
				dummy.setVisible(false);
				dummy.dispose();
				}
			});
		jobFrameMenu.add(menuItem);

		menuItem = new JMenuItem("Export list to clipboard", KeyEvent.VK_K);
		menuItem.addMouseListener(new MouseListener()	{
			public void mouseClicked(MouseEvent arg0) {}
			public void mouseEntered(MouseEvent arg0) {}
			public void mouseExited(MouseEvent arg0) {}
			public void mousePressed(MouseEvent arg0) {}
			public void mouseReleased(MouseEvent arg0) {
					jobWindow.export();
				}
			});
		jobFrameMenu.add(menuItem);
		menuItem = new JMenuItem("Kill Old Processes...", KeyEvent.VK_K);
		menuItem.addMouseListener(new MouseListener()	{
			public void mouseClicked(MouseEvent arg0) {}
			public void mouseEntered(MouseEvent arg0) {}
			public void mouseExited(MouseEvent arg0) {}
			public void mousePressed(MouseEvent arg0) {}
			public void mouseReleased(MouseEvent arg0) {
					jobWindow.killOld();
				}
			});
		jobFrameMenu.add(menuItem);
		menuItem = new JMenuItem("Display Totals", KeyEvent.VK_T);
		menuItem.addMouseListener(new MouseListener()	{
			public void mouseClicked(MouseEvent arg0) {}
			public void mouseEntered(MouseEvent arg0) {}
			public void mouseExited(MouseEvent arg0) {}
			public void mousePressed(MouseEvent arg0) {}
			public void mouseReleased(MouseEvent arg0) {
					jobWindow.displayTotals();
				}
			});
		jobFrameMenu.add(menuItem);
		jobFrameMenuBar.add(jobFrameMenu);
        newJobFrame.setJMenuBar(jobFrameMenuBar);
        
        //setup jobsFrame on it's own as well, same as with newJobFrame
        jobScroll=new JScrollPane();
        diskScroll=new JScrollPane();
        jobScroll.getVerticalScrollBar().setUnitIncrement(16*1); // scroll one node at a a time 
        diskScroll.getVerticalScrollBar().setUnitIncrement(16*1); // scroll one node at a a time 

        // Paired with the one-pixel move in UpdateThread.run.
        jobPane.addComponentListener(new ComponentListener(){
			public void componentHidden(ComponentEvent arg0) {}
			public void componentMoved(ComponentEvent arg0) {
				for (int x=0;x<usersLabels.size();x++){ usersLabels.get(x).repaint();
				}//force Labels to repaint to avoid artifacts
			}
			public void componentResized(ComponentEvent arg0) {}
			public void componentShown(ComponentEvent arg0) {}
        });
        
        diskPane.addComponentListener(new ComponentListener(){
			public void componentHidden(ComponentEvent arg0) {}
			public void componentMoved(ComponentEvent arg0) {
				for (int x=0;x<diskLabels.size();x++){diskLabels.get(x).repaint(); }//artifacts be gone

			}
			public void componentResized(ComponentEvent arg0) {}
			public void componentShown(ComponentEvent arg0) {}
        });
     
        jobScroll.getViewport().add(jobPane);
        jobsFrame.add(jobScroll);
        jobsFrame.setTitle("Jobs");
        jobsFrame.setSize(250,250);
        jobsFrame.getContentPane().validate();
        
        diskScroll.getViewport().add(diskPane);
        diskFrame.add(diskScroll);
        diskFrame.setTitle("Disks");
        diskFrame.setSize(225,250);
        diskFrame.getContentPane().validate();
        
		File F=null;
		if (File.separatorChar=='/'){ //unix-like
			F=new File(System.getenv().get("HOME")+"/GridmonConfig.txt");
		}
		else{ //windows
			F=new File(System.getenv().get("USERPROFILE")+"\\GridmonConfig.txt");
		}
        // maxX is the sum of all screen widths, and maxY is the height of the first screen only.
        // With no display mode, 1500 by 900 is assumed.
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gs = ge.getScreenDevices();
        int maxX = 0;
        int maxY;
        boolean activeFound=false; // say if an active window has been found
        if (gs[0].getDisplayMode() != null) {
            maxY=gs[0].getDisplayMode().getHeight();
            for (int i = 0; i < gs.length; i++) {
                maxX += gs[i].getDisplayMode().getWidth();
             }
        }
        else{
        	maxY=900;
        	maxX=1500;
        }
        try{ //parsing data from config
        	BufferedReader reader=new BufferedReader(new FileReader(F));
        	boolean mainFrameData=false; // know if main panel data was read
        	String line;
        	while ((line=reader.readLine())!=null){ //while there are lines to read
        		// Config lines are "name x y width height", plus "size N", "activeWindow=..." and
        		// "SavedCommands=[...]". Each line is matched by the name it starts with, so a saved
        		// command holding one of the names is not taken for it.
        		if (line.startsWith("size")){//size of nodes
        			Scanner scan = new Scanner(line);
        			scan.next();
        			int nodeSize=scan.nextInt();
        			switch (nodeSize){
        			case 1: nodeSizeSelection=1;
        				nodeX=maxNodeSize();
        				nodeY=50;
        				resizeNodes();
        				break;
        			case 2:nodeSizeSelection=2;
        				nodeX=maxNodeSize();
        				nodeY=50;
        				resizeNodes();
        				break;
        			case 3:nodeSizeSelection=3;
        				nodeX=maxNodeSize();
        				nodeY=50;
        				resizeNodes();
        				break;
        			default: break;
        			}
        		}
        		if (line.startsWith("mainpanel")){// have to resize manager based on previous size
        			Scanner scan = new Scanner(line);
        			scan.next();
        			int x=scan.nextInt();
        			int y=scan.nextInt();
        			int width=scan.nextInt();
        			int height=scan.nextInt();
        			// Saved positions left of the screens, beyond maxX or below maxY fall back to
        			// 100,100. A negative y is kept.
        			if (x<0||x>maxX||y>maxY){
        				x=100;
        				y=100;
        			}
        			mainFrame.setSize(width, height);
        			mainFrame.setLocation(x,y);
        			mainFrameData=true;
        		}
        		if (line.startsWith("jobsFrame")){//first iteration of job view
        			Scanner scan = new Scanner(line);
        			scan.next();
        			int x=scan.nextInt();
        			int y=scan.nextInt();
        			int width=scan.nextInt();
        			int height=scan.nextInt();
        			if (x<0||x>maxX||y>maxY){
        				x=0;
        				y=0;
        			}
        			// The saved jobsFrame bounds are applied to newJobFrame. A newJobFrame line,
        			// written later in the file, overrides them.
        			newJobFrame.setLocation(x,y); //the old job view's place goes to the new job view
        			newJobFrame.setSize(width, height);
        			// This always passes, because the reset above leaves x at zero or more.
        			if (x>=0){
        			newJobFrame.setVisible(true);
        			}
        		}
        		if (line.startsWith("diskFrame")){//location of the disk view
        			Scanner scan = new Scanner(line);
        			scan.next();
        			int x=scan.nextInt();
        			int y=scan.nextInt();
        			int width=scan.nextInt();
        			int height=scan.nextInt();
        			if (x<0||x>maxX||y>maxY){
        				x=0;
        				y=0;
        			}
        			diskFrame.setLocation(x,y);
        			diskFrame.setSize(width, height);
        			if (x>=0){
        			diskFrame.setVisible(true);
        			}
        		}
        		if (line.startsWith("gridCPUHistoryFrame")){//location of the grid history graph
        			Scanner scan = new Scanner(line);
        			scan.next();
        			int x=scan.nextInt();
        			int y=scan.nextInt();
        			int width=scan.nextInt();
        			int height=scan.nextInt();
        			if (x<0||x>maxX||y>maxY){
        				x=0;
        				y=0;
        			}
        			gridCPUHistoryFrame.setLocation(x,y);
        			gridCPUHistoryFrame.setSize(width, height);
        			if (x>=0){
        			gridCPUHistoryFrame.setVisible(true);
        			}
        		}
        		// Bounds are restored, but the frame stays hidden.
        		if (line.startsWith("userDataFrame")){//location of the user totals
        			Scanner scan = new Scanner(line);
        			scan.next();
        			int x=scan.nextInt();
        			int y=scan.nextInt();
        			int width=scan.nextInt();
        			int height=scan.nextInt();
        			if (x<0||x>maxX||y>maxY){
        				x=0;
        				y=0;
        			}
        			userDataFrame.setLocation(x,y);
        			userDataFrame.setSize(width, height);
        		}
        		if (line.startsWith("newJobFrame")){//location of the last active job view
        			Scanner scan = new Scanner(line);
        			scan.next();
        			int x=scan.nextInt();
        			int y=scan.nextInt();
        			int width=scan.nextInt();
        			int height=scan.nextInt();
        			if (x<0||x>maxX||y>maxY){
        				x=0;
        				y=0;
        			}
        			newJobFrame.setLocation(x,y);
        			newJobFrame.setSize(width, height);
        		}
        		if (line.contains("PrevCommand=")){
        			prevCommand=line.substring(line.indexOf("=")+1);
        		}
        		// Reads the list's toString form. For example, "[ls -l, df]" gives "ls -l" and
        		// "df". Commands that themselves contain commas come back split, and blanks are
        		// skipped.
        		if (line.contains("SavedCommands=")){
        			String s=line.substring(line.indexOf("=")+1);
        			Scanner scan = new Scanner(s).useDelimiter(",");
        			while (scan.hasNext()){
        				String s1=scan.next();
        				s1=s1.replace("[", "");
        				s1=s1.replace(",", "");
        				s1=s1.replace("]","");
        				s1=s1.trim();
        				if (!s1.equals("")){
        				savedCommands.add(s1);
        				}
        			}
        		}
        		// JobView opens the job frame and hides the main one; any other value opens the
        		// main frame. This is skipped in no-UI mode.
        		if (line.startsWith("activeWindow")&&!noUI){
        			activeFound=true;
        			String s=line.substring(line.indexOf("=")+1);
        			if (s.contains("JobView")){
        				newJobFrame.setVisible(true);
        				mainFrame.setVisible(false);
        				JFrame dummy = new JFrame();
        				dummy.setLocation(-100,0);
        				dummy.setVisible(true);
        				dummy.setVisible(false);// briefly show an off-screen frame
        				dummy.dispose();
        			}
        			else{
        				mainFrame.setVisible(true);
        				JFrame dummy = new JFrame();
        				dummy.setLocation(-100,0);
        				dummy.setVisible(true);
        				dummy.setVisible(false);// briefly show an off-screen frame
        				dummy.dispose();
        			}
        		}
        	}
        	reader.close();
        }
        catch (FileNotFoundException e1){
			System.out.println("File containing personal configuration not found, " +
					"one will be created upon termination of this gridmon." );
			// Without a config file the main frame uses 310 by 300 at 100,100.
			mainFrame.setSize(310,300);
			mainFrame.setLocation(100,100);
		}
		catch (IOException e){
		}
        // Covers a missing file and a file with no activeWindow line.
        if (!activeFound&&!noUI){ //there was no active window, or no record at all
        	mainFrame.setVisible(true); // show main frame
        	mainFrame.repaint(); // repaint for artifacts	
			JFrame dummy = new JFrame();
			dummy.setLocation(-100,0); // setup this move off viewable location
			dummy.setVisible(true);
			dummy.setVisible(false);
			dummy.dispose();
			}

	}
	
	private static int maxNodeSize(){
		int high=0;
		for (int x=0; x<nodes.size(); x++){
			if (nodes.get(x).values.length+4>high){
				high=nodes.get(x).values.length+4;
			}
		}
		// The width is (largest value count + 4) times the size choice times 2. For example, 16
		// values at normal size give 20*2*2 = 80, and at large size 120. With no nodes it returns
		// 0, which resizeNodes raises to nodeY.
		return high*nodeSizeSelection*2;
	}
	private static int maxNameSize(){
		int high=0;
		for (int x=0; x<nodes.size(); x++){
			if (nodes.get(x).getName().length()>high){
				high=nodes.get(x).getName().length();
			}
		}
		return 8*high;
	}
	protected static void resizeNodes(){
		// Keeps nodes at least square.
		if (nodeX<nodeY){nodeX=nodeY;}
		for (int x = 0; x < nodes.size(); x++){ //run throughs, simple update
			nodes.get(x).setPreferredSize(new Dimension(nodeX, nodeY));
			nodes.get(x).setSize(new Dimension(nodeX, nodeY));
		}
	}
	/**
	 * Maps a name to a number so that alphabetical order becomes descending order, matching the
	 * pick-the-biggest loop. 'a' counts 1, 'b' 2, and so on, divided by 2.7, with each later
	 * character weighted 100 times less. The reciprocal then makes earlier names larger: "ab"
	 * gives about 2.65 and "b" about 1.35. An empty name gives 1/0, which is Infinity.
	 */
	static double StringToDouble(String name){
		double value=0;
		for (int x=0; x<name.length();x++){
			value+=((name.charAt(x)-'`')/2.7*10/10)*Math.pow(10, -2*x);// each later character weighs 100 times less
		}
		return 1/value;
	}
	/**
	 * Runs the command with the inherited environment plus envp. It returns the last non-blank
	 * stdout line and throws IOException carrying any stderr text.
	 */
	protected static String execCommand(String[] commands,Map <String, String> envp) throws IOException{
		String newPath="";
        ProcessBuilder pb = new ProcessBuilder(commands);
        
        if (envp != null) {
            Iterator<Map.Entry<String, String>> iter = envp.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, String> entry = iter.next();
                pb.environment().put(entry.getKey(), entry.getValue());
            }
        }
        // Set after envp, so it replaces any GRIDHOST given there. The value is
        // "gridHost:gridInstall".
        pb.environment().put("GRIDHOST", gridHost+":"+gridInstall);
        Process p = pb.start();
        
        BufferedReader stdout = new BufferedReader(new InputStreamReader(p
                .getInputStream()));

        StringBuffer sb = new StringBuffer();
        String line;
        while ((line = stdout.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(line);
            newPath=line;
            System.out.println(line);
        }       

        sb = new StringBuffer();

        BufferedReader stderr = new BufferedReader(new InputStreamReader(p
                .getErrorStream()));
        while ((line = stderr.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(line);
        }
        try {
        	// Waited for after its output is read, so a full pipe cannot stall it. An interrupt
        	// only prints a message.
        	p.waitFor();
		} catch (InterruptedException e) {
			System.out.println("new meh");
		}
        // Any stderr output counts as failure, even when the exit code is 0.
        if (sb.length() > 0) {
        	System.out.println(sb.toString());
            throw new IOException(sb.toString());
        }
        // A non-zero exit only destroys the process; the stdout result is still returned.
        int exitValue = p.exitValue();
        if (exitValue != 0) {
            p.destroy();
        }
        return newPath;
	}
}
