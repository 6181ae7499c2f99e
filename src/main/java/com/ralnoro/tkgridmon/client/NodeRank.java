/*
 * Renders one process as a small box on a host's display: a green CPU bar over a cyan memory bar,
 * with the user and job name on top and a tooltip of details. setNumbers refreshes every shown
 * value from the caller and repaints. A right click records the host and pid, then opens a menu.
 * Its items open an xterm or kill the process through external ssh commands, select the pid in the
 * job window, copy a text table to the clipboard, or open a command window. Command paths and
 * hosts come from static settings in LocalMon.
 */
package com.ralnoro.tkgridmon.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * JComponent used for the blocks in the node display<br>
 * includes the colored boxes and the context menu.
 */
public class NodeRank extends JComponent {

	/**
	 * auto generated ID
	 */
	private static final long serialVersionUID = -2231942284994428789L;
	String userName;
	double cpu;
	int timeLeft, totalTime;
	JPopupMenu popup; 
	private String hostName;
	private int pid;
	/**
	 * Host display this box belongs to; its name is the host used in the tooltip and in remote
	 * commands.
	 */
	private nodeDisplay Parent;
	int parentPid;
	private double percentMem;
	/**
	 * Host name captured on the last right click; the Execute Commands window uses it.
	 */
	String popupHost;
	private double usedMem;
	/**
	 * Pid captured on the last right click; Show in Job View selects it.
	 */
	int target;
	/**
	 * Text from setNumbers that Copy to Clipboard pastes under the column header.
	 */
	String ClipString;
	/**
	 * When false, paint multiplies the CPU fraction by numCPU before sizing the green bar.
	 */
	boolean fullScale;
	String Job;
	private Object jobID;
	private int numCPU;
	/**
	 * NodeRank Constructor
	 * @param username Username of process
	 * @param p Process ID
	 * @param Job Job Name
	 * @param Parent Parent nodeDisplay (Host)
	 */
	public NodeRank(String username, int p, String Job, nodeDisplay Parent) {
		setBackground(Color.white);
		userName = username;
		this.Parent =Parent;
		pid =p; 
		this.Job = Job;
		setPreferredSize(new Dimension(75,35));
		MouseListener popupListener = new PopupListener();
		addMouseListener(popupListener);
		popup = new JPopupMenu();
		fullScale = true;
		//XTerm
		
		
		JMenuItem XTermMenuItem = new JMenuItem("XTerm", KeyEvent.VK_X);
		XTermMenuItem.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Stays empty if the local host name cannot be resolved. Where the separator is
				// not '/', ':0' is then appended to it.
				String compAddress = "";
				try {
					InetAddress addr;
					addr = InetAddress.getLocalHost();
					compAddress = addr.getCanonicalHostName();
				} catch (UnknownHostException e1) {
				}
				List<String> cmds = new ArrayList<String>();
				// A non-empty TKsshPath adds a first hop to gridHost. If the path contains the
				// marker shown, it is split on spaces into separate arguments with empty pieces
				// dropped; otherwise it is passed as one argument.
				if (!LocalMon.TKsshPath.equals("")){
					if (LocalMon.TKsshPath.contains("sdssas")){
						for (int x =0; x<LocalMon.TKsshPath.split(" ").length; x++){
							if (!LocalMon.TKsshPath.split(" ")[x].trim().isEmpty())
								cmds.add(LocalMon.TKsshPath.split(" ")[x].trim());
						}
					}
					else cmds.add(LocalMon.TKsshPath);

					cmds.add(LocalMon.gridHost);
				}


				// On systems with '/' as separator, the local DISPLAY variable is sent instead of
				// the host name.
				if (File.separatorChar == '/'){
					cmds.add(LocalMon.gridSSHPath);
					compAddress = System.getenv("DISPLAY");
				}
				else {	
					cmds.add(LocalMon.gridSSHPath);
					
					compAddress += ":0";
				}
				cmds.add(Parent.getName()); 
				// Example: with no TKsshPath on such a system and DISPLAY ':0', the command is
				// gridSSHPath, the host name, then 'export DISPLAY=:0\; xterm' as one argument.
				cmds.add("export DISPLAY="+compAddress + "\\; xterm");
				System.out.println(cmds);
				ProcessBuilder pb = new ProcessBuilder(cmds);
				try {
					// start does not wait, and the process output is never read; only a failure to
					// launch reaches the catch below.
					pb.start();
				} catch (IOException e1) {
					System.out.println("failed to open xterm");
					e1.printStackTrace();
				}
			}
		});
		popup.add(XTermMenuItem);

		JMenuItem menuItem; // Kill Rank
		menuItem = new JMenuItem("Kill Rank");
		menuItem.addMouseListener(new MouseListener(){

			public void mouseClicked(MouseEvent arg0) {
			}

			public void mouseEntered(MouseEvent arg0) {
			}

			public void mouseExited(MouseEvent arg0) {
			}

			public void mousePressed(MouseEvent arg0) {
				
			}

			// The action runs on mouse release over the item. The sudo prompt appears only when
			// the local user is neither root nor the process owner; otherwise the plain script is
			// chosen.
			public void mouseReleased(MouseEvent arg0) {
				int sudo = 0;
				if (!isRootOrSame(userName)){
					sudo = JOptionPane.showConfirmDialog(null, "Run kill as sudo?", "sudo kill?", JOptionPane.YES_NO_OPTION);
				} else {
					sudo=JOptionPane.NO_OPTION;
				}
				List<String> cmds = new ArrayList<String>();
				if (!LocalMon.TKsshPath.equals("")){
					if (LocalMon.TKsshPath.contains("sdssas")){
						for (int x =0; x<LocalMon.TKsshPath.split(" ").length; x++){
							if (!LocalMon.TKsshPath.split(" ")[x].trim().isEmpty())
								cmds.add(LocalMon.TKsshPath.split(" ")[x].trim());
						}
					}
					else cmds.add(LocalMon.TKsshPath);

					cmds.add(LocalMon.gridHost);
				}


				if (File.separatorChar == '/'){
					cmds.add(LocalMon.gridSSHPath);
				}
				else {	
					cmds.add(LocalMon.gridSSHPath);
				}
				// After the optional first hop and the ssh tool, the command goes to gridHost,
				// whose argument carries the kill script with the target host and pid.
				cmds.add(LocalMon.gridHost);
				String data="\"";
				// GRIDRSHCOMMAND from the local environment, when set and non-empty, is exported
				// ahead of the script.
				if (System.getenv().get("GRIDRSHCOMMAND")!=null&&!System.getenv().get("GRIDRSHCOMMAND").isEmpty()) data += "export GRIDRSHCOMMAND="+System.getenv().get("GRIDRSHCOMMAND")+"; ";
				// Yes selects sudokillpid.sh and No selects killpid.sh. Closing the dialog leaves no
				// script, so the next line returns before anything runs.
				if (sudo==JOptionPane.YES_OPTION) data += LocalMon.gridInstall+"/bin/sudokillpid.sh ";
				if (sudo==JOptionPane.NO_OPTION) data += LocalMon.gridInstall+"/bin/killpid.sh ";
				if (!data.contains("killpid")) return;

				// Example: choosing No for pid 1234 gives the argument
				// "<gridInstall>/bin/killpid.sh <host> 1234", quotes included.
				data += Parent.getName()+" " + pid;
				// This closes the double quote that data opens with, so the export, script, host
				// and pid travel as one quoted command.
				data += "\"";
				cmds.add(data);
				ProcessBuilder pb = new ProcessBuilder(cmds.toArray(new String[cmds.size()]));
				try {
					pb.start();
				} catch (IOException e1) {
					System.out.println("failed to kill");
					e1.printStackTrace();
				}
			}});
		popup.add(menuItem);




		//Show in job view
		menuItem = new JMenuItem("Show in Job View");
		menuItem.addMouseListener(new MouseListener(){

			public void mouseClicked(MouseEvent arg0) {
			}

			public void mouseEntered(MouseEvent arg0) {
			}

			public void mouseExited(MouseEvent arg0) {
			}

			public void mousePressed(MouseEvent arg0) {

			}

			// Opens the job window if it is hidden, then selects the pid recorded at the last
			// right click.
			public void mouseReleased(MouseEvent arg0) {
				if (!LocalMon.newJobFrame.isVisible())
					LocalMon.newJobFrame.setVisible(true);
				LocalMon.jobWindow.select(target);
			}



		});
		popup.add(menuItem);



		//CLIPBOARD
		menuItem = new JMenuItem("Copy to Clipboard");
		menuItem.addMouseListener(new MouseListener(){

			public void mouseClicked(MouseEvent arg0) {

			}

			public void mouseEntered(MouseEvent arg0) {

			}

			public void mouseExited(MouseEvent arg0) {

			}

			public void mousePressed(MouseEvent arg0) {

			}

			public void mouseReleased(MouseEvent arg0) {
				// Each header name is padded with spaces to a fixed column width; 'Username' (8
				// characters) gets 12 spaces to fill 20. The last column is not padded.
				String data = "Username" + spaces(20-"Username".length())
						+ "Job Name" + spaces(20-"Job Name".length()) 
						+ "ID" + spaces(20-"ID".length()) + "Run Time" +spaces(20- "Run Time".length()) 
						+ "% CPU" + spaces(15-"% CPU".length()) 
						+ "% Memory" + spaces(20-"% Memory".length())
						+ "LASR Port" + spaces(15-"LASR Port".length())
						+ "Active" + spaces(10-"Active".length()) 
						+ "Pending" + "\n\n";
				data += ClipString;
				StringSelection selection = new StringSelection(data);
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				// The selection object serves as both the contents and the clipboard owner.
				clipboard.setContents(selection, selection);
			}});
		popup.add(menuItem);



		//EXECUTE COMMANDS
		menuItem = new JMenuItem("Execute Commands");
		menuItem.addMouseListener(new MouseListener(){
			public void mouseClicked(MouseEvent m){
			}
			public void mouseEntered(MouseEvent m){
			}
			public void mouseExited(MouseEvent m){
			}
			public void mousePressed(MouseEvent m){
			}
			public void mouseReleased(MouseEvent m){
				// The window works on the host recorded at the right click, with this box's pid
				// and user.
				final CustomCommandUI UI = new CustomCommandUI(popupHost, pid, userName);
				final JFrame commandFrame;
				commandFrame = new JFrame();
				commandFrame.setTitle("Commands on "+popupHost+", pid: "+pid);
				commandFrame.add(UI);
				
				




				commandFrame.setMinimumSize(new Dimension(330, 300));
				commandFrame.setLocation(100, 100);
				commandFrame.setVisible(true);
				JFrame dummy = new JFrame();
				dummy.setLocation(-100, 0);
				dummy.setVisible(true);
				dummy.setVisible(false);
				dummy.dispose();





			}
		});
		popup.add(menuItem);


	}

	/**
	 * builds a padding string for the clipboard header
	 * @param x space length
	 * @return string full of spaces
	 */
	String spaces(int x){
		// Returns an empty string for zero or negative counts, since the loop never runs.
		String y = "";
		for (int z=0; z<x; z++)
			y+=" ";
		return y;
	}

	/**
	 * sets whether the cpu bar is drawn on the full scale
	 * (if not, the cpu value is multiplied by the number of cpus)
	 * @param s scale information
	 *
	 */
	public void setScale(boolean s){
		fullScale=s;
	}

	/**
	 * method for setting the CPU/Memory information<br>
	 * pertains to a single rank
	 */
	public void setNumbers(double cpu, int remaining, int total, String userName, int rank, int pid, int parentPid, double percentMem, int nice,double usedMem, String job, String clip, int jID, int cpus, boolean fullScale){
		this.cpu = cpu; this.fullScale=fullScale; this.ClipString = clip;
		this.numCPU = cpus;
		// Only the text before the first ':' is kept as the user name, and the job name is
		// trimmed.
		this.userName = userName.split(":")[0];
		Job = job.trim();
		this.pid = pid;
		jobID = jID;
		timeLeft = remaining;
		totalTime = total;
		this.parentPid = parentPid;
		this.percentMem = percentMem;
		this.usedMem = usedMem;

		// Splits the remaining seconds into days, hours, minutes and seconds. For 90061 seconds
		// this gives 1501 min 1 sec, then 25 hours 1 min, then 1 day 1 hour.
		int min = remaining / 60;
		int sec = remaining % 60;
		int hour = 0;
		int day = 0;

		if (min >= 60){
			hour = min/60;
			min = min % 60;
		}
		if (hour > 23){
			day = hour/24;
			hour = hour%24;
		}

		String toolTip = "<html><font face=\"sansserif\" color=\"black\">";
		toolTip += Parent.getName()+"<br>";
		// CPU is a fraction shown as a truncated percent. Used memory is truncated to two
		// decimals, so 3.149 shows as 3.14.
		toolTip += "CPU (Green): " + (int)(cpu*100)+"%<br>";
		toolTip += "Memory (Blue): " + (int)(usedMem*100)/100.0 +" Gb<br>";
		toolTip += "ID: " + jobID + "<br>";
		toolTip += "PID: " + pid + "<br>";
		toolTip += "Nice: " + nice + "<br>";

		// Leading zero units are left out, so the shortest form is minutes and seconds.
		if (day>0)
			toolTip += "Remaining Time: " + day + " days, " + hour + " hours, " +min +" min, " + sec + " sec</font></html>";
		else if (hour >0 )
			toolTip += "Remaining Time: " + hour + " hours, " +min +" min, " + sec + " sec</font></html>";
		else 
			toolTip += "Remaining Time: " +min+" min, " + sec + " sec</font></html>";
		setToolTipText(toolTip);
		repaint();
	}

	/**
	 * Popup Listener
	 *
	 */
	class PopupListener extends MouseAdapter {
		public void mousePressed(MouseEvent e) {
			// Only the right button opens the menu. It records the host name and pid that the menu
			// actions later read.
			if (e.getButton() == MouseEvent.BUTTON3){
				popupHost =((NodeRank)e.getComponent()).Parent.getName(); 
				popup.show(e.getComponent(),
						e.getX(), e.getY());
				target = ((NodeRank)e.getComponent()).pid;

			}
		}

		public void mouseReleased(MouseEvent e) {

		}

	}

	public void paint(Graphics graphics){
		Graphics2D g = (Graphics2D) graphics;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setFont(LocalMon.f);
		g.setColor(Color.black);
		g.drawRect(0, 0, getWidth()-3, getHeight()-3);
		int width;
		// Bars span getWidth()-5 pixels. For width 75, cpu 0.25 and 4 CPUs, full scale gives 17
		// pixels and the scaled mode gives 70.
		if (!fullScale)
			width = (int)(cpu*numCPU*(getWidth()-5));
		else width = (int)(cpu*(getWidth()-5));
		g.setColor(Color.green);
		// The CPU bar fills the top half and the memory bar the bottom half; percentMem is read as
		// a fraction of the width.
		g.fillRect(1, 1, width, (getHeight()-4)/2);
		g.setColor(Color.cyan);
		width= (int)(percentMem*(getWidth()-5));
		g.fillRect(1, (getHeight()-4)/2, width, (getHeight()-4)/2);

		g.setColor(Color.orange);

		width=(int)(((double)timeLeft/(double)totalTime)*(getWidth()-5));

		g.setColor(Color.black);
		g.drawString(" "+userName,0,(int)(getHeight()*.5));
		String shortJob;
		// Job names over 10 characters are cut to their first 8 plus '..', so 'simulation_run'
		// becomes 'simulati..'.
		if (Job.length()>10)
			shortJob = Job.substring(0,8) + "..";
		else shortJob= Job;
		g.drawString(" "+shortJob, 0,(int)(getHeight()*.8));

	}
	
	/**
	 * checks whether the local user is root or the given user
	 * @param targetUserName user to compare against
	 * @return true if the local user is root or the same user
	 */
	protected boolean isRootOrSame(String targetUserName) {
		// The target is trimmed before comparing. The local name comes from TKSSH_USER when set,
		// else from USER on '/' systems and from USERNAME elsewhere.
		targetUserName = targetUserName.trim();
		String userName = "";
		if (System.getenv().get("TKSSH_USER")!=null){
			userName = System.getenv().get("TKSSH_USER");
		}
		else if (File.separatorChar == '/')
			userName = System.getenv().get("USER");
		else 
			userName = System.getenv().get("USERNAME");
			
		if (userName.equals("root") || userName.equals(targetUserName)){
			return true;
		}
		return false;
	}
}
