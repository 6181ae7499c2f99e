/*
 * A jobLabel is a one-line AWT component that paints a grid job's name and owns a separate window
 * holding one RankDisplay tile per rank of that job. updateRanks is the data path: it sorts the
 * incoming processes, reuses or appends tiles by position, and gives each tile its numbers plus a
 * fixed-width text line. A left click on the label opens the window, and a right click offers
 * kill, renice and show actions, which start remote commands through the ssh settings held in
 * LocalMon. Who may act is decided by comparing the local user name from the environment with
 * targetUserName, which setUserName must set before those actions run.
 */
package com.ralnoro.tkgridmon.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

/**
 * Ordered by name through compareTo, so a sorted collection of labels is alphabetical by job name,
 * case-sensitive.
 */
public class jobLabel extends Component implements Comparable<jobLabel> {

  private static final long serialVersionUID = 1L;

  JPopupMenu popup;
  JMenuItem menuItem;
  JFrame jobFrame;
  JPanel jobPane;
  JScrollPane scroll;
  boolean active;
  String name, targetUserName;
  /**
   * Holds the same list object passed to updateRanks, sorted in place, and the kill and renice
   * actions walk it in that order.
   */
  ArrayList<TKGridMonProcess> ranks;
  /**
   * sure keeps the last answer from getSudo's dialog: 0 for Yes, 1 for No, -1 when the dialog is
   * closed.
   */
  int updateCounter, sure = 0;
  jobLabel self = this;
  /**
   * nice is the base the renice actions offset from; only Decrease Priority changes it, adding one
   * after its commands are started.
   */
  int nice, pid;
  /**
   * Read only in updateRanks, so a change made from the Scaling menu reaches the tiles on the next
   * update.
   */
  boolean fullScale = true;

  public jobLabel(String name) {
    updateCounter = 0;
    this.name = name;
    this.jobFrame = new JFrame();
    this.jobFrame.setSize(400, 200);
    this.jobFrame.setLocation(100, 100);
    this.jobPane = new JPanel();
    JMenuBar menuBar = new JMenuBar();
    JMenu menu = new JMenu("Menu");
    menu.setMnemonic(KeyEvent.VK_A);
    this.jobFrame.setJMenuBar(menuBar);

    JMenu scaling = new JMenu("Scaling");
    final JMenuItem option1 = new JMenuItem("One CPU");
    final JMenuItem option2 = new JMenuItem("Full Node");
    option1.setOpaque(true);
    option2.setOpaque(true);
    option2.setBackground(Color.GRAY);
    option1.setBackground(Color.WHITE);
                // Pressing "One CPU" highlights it, greys out nothing else but swaps the two
                // backgrounds, and clears fullScale; the release and click events are ignored.
                option1.addMouseListener(new MouseListener(){

					@Override
					public void mouseClicked(MouseEvent arg0) {
					}

					@Override
					public void mouseEntered(MouseEvent arg0) {
					}

					@Override
					public void mouseExited(MouseEvent arg0) {
					}

					@Override
					public void mousePressed(MouseEvent arg0) {
						option1.setBackground(Color.GRAY);
						option2.setBackground(Color.WHITE);
						fullScale = false;
						
					}

					@Override
					public void mouseReleased(MouseEvent arg0) {
					}
                	
                });
    scaling.add(option1);
                // Mirror of the listener above: pressing "Full Node" highlights it and sets
                // fullScale back to true.
                option2.addMouseListener(new MouseListener(){

					@Override
					public void mouseClicked(MouseEvent arg0) {
					}

					@Override
					public void mouseEntered(MouseEvent arg0) {
					}

					@Override
					public void mouseExited(MouseEvent arg0) {
					}

					@Override
					public void mousePressed(MouseEvent arg0) {
						option2.setBackground(Color.GRAY);
						option1.setBackground(Color.WHITE);
						fullScale = true;
						
					}

					@Override
					public void mouseReleased(MouseEvent arg0) {
					}
                	
                });
    scaling.add(option2);
    menu.add(scaling);
    menuBar.add(menu);

    this.jobPane.setBackground(Color.white);

    // This width of 500 is what the initial height calculation below divides by.
    this.jobPane.setSize(500, 800);

    this.scroll = new JScrollPane(this.jobPane);
    this.scroll.getVerticalScrollBar().setUnitIncrement(16);
                // Tiles wrap to new rows instead of scrolling sideways, so the panel height has to
                // be recomputed on resize.
                this.scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    this.jobPane.setAlignmentX(LEFT_ALIGNMENT);
    this.jobPane.setLayout(new FlowLayout(FlowLayout.LEFT));

    // Keeps the label one text row high, matching the baseline of 12 used in paint.
    setMaximumSize(new Dimension(500, 20));

    // Recompute the panel height for the rank tiles (80 px wide, 40 px high) whenever the view is resized
    this.scroll.addComponentListener(new ComponentListener(){

				public void componentHidden(ComponentEvent arg0) { }
                public void componentMoved(ComponentEvent arg0) { }
                public void componentResized(ComponentEvent arg0) {
                	int height;
 					// Columns are the panel width in 80 px tiles, at least one; rows are
 					// count/columns plus one, at 40 px each plus 5. With width 399 there are 5
 					// columns, so 12 tiles give (2+1)*40+5 = 125, and 10 tiles give 125 minus 46 =
 					// 79, because a full last row adds no extra row.
 					height = (jobLabel.this.jobPane.getComponentCount()/Math.max(1,(jobLabel.this.jobPane.getWidth()+1)/80) + 1)*40 + 5;
 					if(jobLabel.this.jobPane.getComponentCount()%Math.max(1,(jobLabel.this.jobPane.getWidth()+1)/80) == 0)
 						height -= 46;
 					// The width tracks the frame minus 25 px, leaving room for the vertical scroll
 					// bar, so FlowLayout wraps tiles inside the view.
 					jobLabel.this.jobPane.setPreferredSize(new Dimension(jobLabel.this.jobFrame.getWidth()-25, height));
 					jobLabel.this.jobPane.setSize(new Dimension(jobLabel.this.jobFrame.getWidth()-25, height));	  
 				}
                public void componentShown(ComponentEvent arg0) { }

    });
    this.jobFrame.add(this.scroll);
    this.jobFrame.setTitle(name);
    this.jobPane.setName(name);
    int height;
				// Same formula without Math.max; here the divisor is (500+1)/80 = 6, taken from
				// the setSize call above, so it cannot be zero.
				height = (this.jobPane.getComponentCount()/((this.jobPane.getWidth()+1)/80) + 1)*40 + 5;
				if(this.jobPane.getComponentCount()%((this.jobPane.getWidth()+1)/80) == 0)
					height -= 46;
    this.jobPane.setPreferredSize(new Dimension(this.jobFrame.getWidth()-25, height));
    this.jobPane.setSize(new Dimension(this.jobFrame.getWidth()-25, height));	

    // One listener handles both the left click that opens the window and the right click that
    // shows the popup.
    MouseListener popupListener = new PopupListener();
    addMouseListener(popupListener);

    this.popup = new JPopupMenu();
    this.menuItem = new JMenuItem("Kill Job");
                // Acts on release only, so pressing and dragging off the item does nothing.
                this.menuItem.addMouseListener(new MouseListener(){

					@Override
					public void mouseClicked(MouseEvent arg0) {
					}

					@Override
					public void mouseEntered(MouseEvent arg0) {
					}

					@Override
					public void mouseExited(MouseEvent arg0) {
					}

					@Override
					public void mousePressed(MouseEvent arg0) {
					}

					@Override
					public void mouseReleased(MouseEvent arg0) {
						killJob();
					}
                	
                });
    this.popup.add(this.menuItem);
    this.menuItem = new JMenuItem("Increase Priority (Requires Sudo or Root)");
                this.menuItem.addMouseListener(new MouseListener(){

					@Override
					public void mouseClicked(MouseEvent arg0) {
					}

					@Override
					public void mouseEntered(MouseEvent arg0) {
					}

					@Override
					public void mouseExited(MouseEvent arg0) {
					}

					@Override
					public void mousePressed(MouseEvent arg0) {
					}

					@Override
					public void mouseReleased(MouseEvent arg0) {
						// The root check sits inside the loop, so a user who is not root returns
						// on the first rank and no command is started at all.
						for(int x = 0; x < ranks.size(); x++)
	                	{
	                	  List<String> cmds = new ArrayList();
	                	  // A non-empty TKsshPath becomes a leading hop to gridHost; when it
	                	  // contains the marker substring it is split on spaces into separate
	                	  // arguments, otherwise it is passed as one.
	                	  if (!LocalMon.TKsshPath.equals(""))
	                	  {
	                		if(LocalMon.TKsshPath.contains("sdssas"))
	                		{
	                	    	for (int x1 = 0; x1 < LocalMon.TKsshPath.split(" ").length; x1++)
	                	    		if(!LocalMon.TKsshPath.split(" ")[x1].trim().isEmpty())
	                	    			cmds.add(LocalMon.TKsshPath.split(" ")[x1].trim());
	                	    }
	                		else
	                	    	  cmds.add(LocalMon.TKsshPath);
	                	    cmds.add(LocalMon.gridHost);
	                	  }
	                	  // gridSSHPath is added on either branch, followed by gridHost as its
	                	  // target and the quoted remote command as the last argument.
	                	  if (File.separatorChar == '/') {
	                	    cmds.add(LocalMon.gridSSHPath);
	                	  } else {
	                	    cmds.add(LocalMon.gridSSHPath);
	                	  } 
	                	  cmds.add(LocalMon.gridHost);
	                	  String sudo;
	                	  if(isRoot()){
	                		  sudo = "sudo";
	                	  }
	                	  else
	                		  return;
	                	  // Renices every thread listed by ls /proc/<pid>/task to nice-1. The
	                	  // backquotes are escaped so the remote shell expands them, and the
	                	  // surrounding quotes keep the whole command one argument. nice is not
	                	  // changed here, so repeated clicks send the same value.
	                	  String data = "\""+sudo + " renice " + (nice-1)+ " -p \\`ls /proc/" + (ranks.get(x)).getPid() +"/task\\`" + "\"";
	                	  cmds.add(data);
	                	  ProcessBuilder pb = new ProcessBuilder(cmds.toArray(new String[cmds.size()]));
	                	  try
	                	  {
	                	    // The process is started and not waited on; its exit status and output
	                	    // are never read, so only a failure to launch is reported.
	                	    pb.start();
	                	  }
	                	  catch (IOException ex)
	                	  {
	                	    System.out.println("failed to increase priority");
	                	    ex.printStackTrace();
	                	  }
	                	}
					}
                	
                });
    this.popup.add(this.menuItem);
    this.menuItem = new JMenuItem("Decrease Priority");
                this.menuItem.addMouseListener(new MouseListener(){

					@Override
					public void mouseClicked(MouseEvent arg0) {
					}

					@Override
					public void mouseEntered(MouseEvent arg0) {
					}

					@Override
					public void mouseExited(MouseEvent arg0) {
					}

					@Override
					public void mousePressed(MouseEvent arg0) {
					}

					@Override
					public void mouseReleased(MouseEvent arg0) {
						int x = 0;
	                	  String sudo;
	                	  // Asked once for all ranks: "cancel" stops everything, "sudo" prefixes
	                	  // each command, and an empty result sends renice without a prefix.
	                	  sudo = getSudo(targetUserName);
	                	  if(sudo.equals("cancel"))
	                		  return;
	                	    while(x < ranks.size())
	                	    {
	                	      List<String> cmds = new ArrayList();
	                	      if (!LocalMon.TKsshPath.equals(""))
	                	      {
	                	    	if(LocalMon.TKsshPath.contains("sdssas"))
	                	    	{
	                	    	  for (int x1 = 0; x1 < LocalMon.TKsshPath.split(" ").length; x1++)
	                	    		  if(!LocalMon.TKsshPath.split(" ")[x1].trim().isEmpty())
	                	    			  cmds.add(LocalMon.TKsshPath.split(" ")[x1].trim());
	                	    	}
	                	    	else
	                	    	  cmds.add(LocalMon.TKsshPath);
	                	        cmds.add(LocalMon.gridHost);
	                	      }
	                	      if (File.separatorChar == '/') {
	                	        cmds.add(LocalMon.gridSSHPath);
	                	      } else {
	                	    	cmds.add(LocalMon.gridSSHPath);
	                	      }
	                	      cmds.add(LocalMon.gridHost);
	                	      // Uses nice+1 for every rank of this click; with nice 0, all ranks
	                	      // receive renice 1.
	                	      String data = "\""+sudo + " renice " + (nice+1)+ " -p \\`ls /proc/" + (ranks.get(x)).getPid() +"/task\\`" + "\"";
	                	      cmds.add(data);
	                	      System.out.println(x+" "+ranks.size());
	                	      ProcessBuilder pb = new ProcessBuilder(cmds.toArray(new String[cmds.size()]));
	                	      try
	                	      {
	                	        pb.start();
	                	      }
	                	      catch (IOException ex)
	                	      {
	                	        System.out.println("failed to decrease priority");
		                	        ex.printStackTrace();
	                	      }
	                	      x++;
	                	    }
	                	  // Raised once after all commands, so the next click sends one higher;
	                	  // with nice 0, two clicks send 1 and then 2.
	                	  nice++;
					}
                	
                });
    this.popup.add(this.menuItem);
                menuItem = new JMenuItem("Show Ranks");

                menuItem.addMouseListener(new MouseListener(){

					@Override
					public void mouseClicked(MouseEvent arg0) {
					}

					@Override
					public void mouseEntered(MouseEvent arg0) {
					}

					@Override
					public void mouseExited(MouseEvent arg0) {
					}

					@Override
					public void mouseReleased(MouseEvent arg0) {
									  	 // Both press and release run this; the size and position
									  	 // are reset only when the window is hidden, so an open
									  	 // window keeps its current layout.
									  	 if (!jobFrame.isVisible())
				                	      {
				                	        // Fewer than 15 tiles get a 400 by 200 window, 15 or
				                	        // more get 500 by 500.
				                	        if (jobPane.getComponentCount() < 15) {
				                	          jobFrame.setSize(400, 200);
				                	        } else {
				                	          jobFrame.setSize(500, 500);
				                	        } 
				                	        jobFrame.setLocation(100, 100);
				                	      } 
				                	      jobFrame.setVisible(true);
					}

					@Override
					public void mousePressed(MouseEvent arg0) {
						if (!jobFrame.isVisible())
              	      {
              	        if (jobPane.getComponentCount() < 15) {
              	          jobFrame.setSize(400, 200);
              	        } else {
              	          jobFrame.setSize(500, 500);
              	        } 
              	        jobFrame.setLocation(100, 100);
              	      } 
              	      jobFrame.setVisible(true);
					}
                	
                });

    this.popup.add(this.menuItem);
  }

  /** kills every rank of this job through the grid's killpid.sh (sudokillpid.sh when the user agrees) */
  void killJob() {
						int x = 0;
						 // The opening quote is closed after each batch's host and pid pairs, so
						 // the remote side receives the script and its arguments as one string.
						 String script=("\"");
								// Passes the local GRIDRSHCOMMAND, when set and non-empty, on to
								// the remote script through an export ahead of it.
								if(System.getenv().get("GRIDRSHCOMMAND")!=null&&!System.getenv().get("GRIDRSHCOMMAND").isEmpty()){
									script += ("export GRIDRSHCOMMAND="+System.getenv().get("GRIDRSHCOMMAND")+"; ");
								}
								
								
							 // The owner or root uses killpid.sh directly; anyone else must answer
							 // Yes in getSudo's dialog to use sudokillpid.sh, and No or closing
							 // the dialog returns without killing.
							 if(isRootOrSame()){
							 script += LocalMon.gridInstall+"/bin/killpid.sh ";
							 }
							 else if(getSudo(targetUserName).equals("sudo")){
								 script += LocalMon.gridInstall+"/bin/sudokillpid.sh ";
							 }
							 else
								 return;
							// Kill the ranks in batches of at most 30 per remote command
	                	    while(x < ranks.size())
	                	    {
	                	      List<String> cmds = new ArrayList();
	                	      if (!LocalMon.TKsshPath.equals(""))
	                	      {
	                	    	if(LocalMon.TKsshPath.contains("sdssas"))
	                	    	{
	                	    	  for (int x1 = 0; x1 < LocalMon.TKsshPath.split(" ").length; x1++)
	                	    		  if(!LocalMon.TKsshPath.split(" ")[x1].trim().isEmpty())
	                	    			  cmds.add(LocalMon.TKsshPath.split(" ")[x1].trim());
	                	    	}
	                	    	else
	                	    	  cmds.add(LocalMon.TKsshPath);
	                	        cmds.add(LocalMon.gridHost);
	                	      }
	                	      if (File.separatorChar == '/') {
	                	        cmds.add(LocalMon.gridSSHPath);
	                	      } else {
	                	    	cmds.add(LocalMon.gridSSHPath);
	                	      }
	                	      cmds.add(LocalMon.gridHost);
	                	      String data = script; // each batch is a command of its own
	                	      int y = 0;
	                	      // Only ranks whose host name passes isHostName count toward the 30;
	                	      // others are skipped but still advance x. With 65 valid ranks this
	                	      // starts three commands carrying 30, 30 and 5 pairs.
	                	      while(y < 30 && x< ranks.size()){	                	    	
	                	      String host = ranks.get(x).getHostName();
	                	      if (isHostName(host)) {
	                	        data += host+" "+ranks.get(x).getPid() + " ";
	                	        y++;
	                	      }
	                	      x++;
	                    	}
	                	      data+=("\"");
	                	      cmds.add(data);
	                	      ProcessBuilder pb = new ProcessBuilder(cmds.toArray(new String[cmds.size()]));
	                	      try
	                	      {	                	    	  
	                	        pb.start();
	                	      }
	                	      catch (IOException ex)
	                	      {
	                	        System.out.println("failed to kill");
		                	       ex.printStackTrace();
	                	      }
	                	    }
  }

  /**
   * The user name comes from TKSSH_USER when set, else USER where the file separator is '/', else
   * USERNAME.
   */
  protected boolean isRootOrSame() {
				         
				String userName = "";

			    if(System.getenv().get("TKSSH_USER") != null)
			             userName = System.getenv().get("TKSSH_USER");
			        else if (File.separatorChar == '/') {
			            userName = System.getenv().get("USER");
			        } else {
			            userName = System.getenv().get("USERNAME");
			        }

			    if(userName.equals("root") || userName.equals(targetUserName))
			            return(true);
			        else return(false);
			}

  public void setText(String newName) {
    this.name = newName;
  }

  String getText() {
    return this.name;
  }

  /**
   * Draws only the name, with one leading space, in 13-point Courier at baseline 12; no background
   * is filled.
   */
  public void paint(Graphics graphics) {
    Graphics2D g = (Graphics2D)graphics;
    g.setColor(Color.black);
    g.setFont(new Font("Courier", Font.PLAIN, 13));
    g.drawString(" " + getText(), 0, 12);
  }

  class PopupListener extends MouseAdapter {
    public void mousePressed(MouseEvent e) {
      // A left press or a left release each show the window, and a right press opens the popup at
      // the click point.
      if (e.getButton() == MouseEvent.BUTTON1) {
        jobLabel.this.jobFrame.setVisible(true);
      }
      if (e.getButton() == MouseEvent.BUTTON3) {
        jobLabel.this.popup.show(e.getComponent(), e.getX(), e.getY());
      }
    }

    public void mouseReleased(MouseEvent e) {
      if (e.getButton() == MouseEvent.BUTTON1) {
        jobLabel.this.jobFrame.setVisible(true);
      }
    }
  }

  public void updateRanks(ArrayList<TKGridMonProcess> ranks) {
    this.updateCounter = 0;
    // Sorts the caller's list in place before storing it, so tile positions follow that sort
    // order.
    Collections.sort(ranks);
    this.ranks = ranks;

    int x = 0; if (ranks != null) for (; x < ranks.size(); x++) {
          // Tiles are appended only when the panel has fewer than x+1 of them, so existing tiles
          // are reused by index and never removed when the rank count shrinks.
          if (this.jobPane.getComponentCount() <= x) {
            this.jobPane.add(new RankDisplay(ranks.get(x).getRank() + "", this));
          }

          // Every rank sets the title, so the last rank in sorted order decides it: a port shows
          // the port and connection counts, and port 0 resets it to the plain name.
          if(ranks.get(x).getSnapServerPort()!=0){
            String title = this.name +"   Lasr Port: " + ranks.get(x).getSnapServerPort() + "   Connections "+ranks.get(x).activeConnections+":"+ranks.get(x).pendingConnections;
            if(!jobFrame.getTitle().equals(title))
            this.jobFrame.setTitle(title);
            // Copies the port and connection counts onto the first rank, so ranks.get(0) carries
            // them after the loop.
            this.ranks.get(0).setSnapServerPort(ranks.get(x).getSnapServerPort());
            this.ranks.get(0).setActiveC(ranks.get(x).activeConnections);
            this.ranks.get(0).setPendingC(ranks.get(x).pendingConnections);
          }
          else
          this.jobFrame.setTitle(this.name);

          // Builds one fixed-width text line per rank from the two parts of the user ID split on
          // ':', the pid, running time, CPU per core, memory percentage, port and connection
          // counts. spaces returns nothing for a negative width, so a long value pushes later
          // columns right. The (long) cast applies to getMemUsed(), so the multiply by 100 is done
          // in long arithmetic.
          String clip = ranks.get(x).getUserID().split(":")[0] + spaces(20-ranks.get(x).getUserID().split(":")[0].length())
          		+ranks.get(x).getUserID().split(":")[1] + spaces(20-ranks.get(x).getUserID().split(":")[1].length())
          		+ranks.get(x).getPid() + spaces(20-(ranks.get(x).getPid()+"").length())
          		+ranks.get(x).getRunningTime() + spaces(20-ranks.get(x).getRunningTime().length())
          		+ranks.get(x).getCpuUsage()/ranks.get(x).getCpus() + spaces(15-(ranks.get(x).getCpuUsage()/ranks.get(x).getCpus()+"").length())
          		+(long)ranks.get(x).getMemUsed()*100/ranks.get(x).getMemTotal() +  spaces(20-((long)ranks.get(x).getMemUsed()*100/ranks.get(x).getMemTotal()+"").length())
          		+ranks.get(x).getSnapServerPort() +  spaces(15-(ranks.get(x).getSnapServerPort()+"").length())
          		+ranks.get(x).activeConnections +  spaces(10-(ranks.get(x).activeConnections+"").length())
          		+ranks.get(x).pendingConnections+"\n";
          ((RankDisplay)this.jobPane.getComponent(x)).setNumbers(ranks.get(x).getCpuUsage()/(ranks.get(x).getCpus()*100.0),
            ranks.get(x).timeLeft, ranks.get(x).maxTime, ranks.get(x).getHostName(), ranks.get(x).getRank(),
            ranks.get(x).getPid(), ranks.get(x).getParentpid(), (double) ranks.get(x).getMemUsed() / ranks
            .get(x).getMemTotal(), ranks.get(x).getNice(), ranks
            .get(x).getMemUsed() / 1048576.0D, clip, ranks.get(x).getCpus(), fullScale);
        }  
  }

  public int compareTo(jobLabel other) {
    return this.name.compareTo(other.name);
  }
		/**
		 * Uses the same user name lookup as isRootOrSame, but passes only for root, not for the
		 * job's owner.
		 */
		protected boolean isRoot() {
			String userName = "";
			
		    if(System.getenv().get("TKSSH_USER") != null)
		    	userName = System.getenv().get("TKSSH_USER");
		    else if (File.separatorChar == '/')
		            userName = System.getenv().get("USER");
		    else
		            userName = System.getenv().get("USERNAME");
		    
		    if(userName.equals("root"))
		        return(true);
		    else return(false);
		    
			}
		
		/**
		 * Asks for confirmation only when the local user is neither the target nor root; in every
		 * other case it returns an empty string without a dialog.
		 */
		String getSudo(String targetName){
			 sure=0;
      	  String userName = "";
      	        if(System.getenv().get("TKSSH_USER") != null)
      	        	userName = System.getenv().get("TKSSH_USER");
      	        else if (File.separatorChar == '/') 
      	            userName = System.getenv().get("USER");
      	        else {
      	            userName = System.getenv().get("USERNAME");
      	        }
      	    if(!userName.equals(targetName) && !userName.equals("root")){
      	    	JFrame frame = new JFrame();
      	    	Object[] options = {"Yes", "No"};
      	    	// The two buttons replace the default YES_NO_CANCEL set, so the result is 0 for
      	    	// Yes, 1 for No, or -1 when the dialog is closed; No is the default.
      	    	sure = JOptionPane.showOptionDialog(frame, "You are trying to modify a process that is not your own.\nDo you want to modify "
      	    			+ targetName+"'s process?","Sudo Action?", JOptionPane.YES_NO_CANCEL_OPTION,
      	    	    	       JOptionPane.QUESTION_MESSAGE,
      	    	    	       null,     //do not use a custom Icon
      	    	    	       options,  //the titles of buttons
      	    	    	       options[1]); //default button title
      	    	frame.dispose();
      	    	
      	    	// A closed dialog (-1) matches neither branch and falls through to the empty
      	    	// string below.
      	    	if(sure==0)
      	    		return("sudo");
      	    	else if(sure==1)
      	    		return("cancel");
      	    }
      		return("");
      	  }

		public int getNice() {
			return nice;
		}

		public void setNice(int nice) {
			this.nice = nice;
		}
		public int getPid() {
			return pid;
		}

		public void setPid(int pid) {
			this.pid = pid;
		}
		
		public void setUserName(String userName){
			this.targetUserName = userName;
		}
		public JFrame getFrame(){
			return jobFrame;
		}
		
		/**
		 * Only host names made of letters, digits, '.', '_', ':' and '-', not starting with '.',
		 * '_' or '-', are written into the kill command; null or other names are skipped.
		 */
		private static boolean isHostName(String host) {
			return host != null && host.matches("[A-Za-z0-9:][A-Za-z0-9._:-]*");
		}

		/**
		 * Returns n spaces, or an empty string when n is zero or negative.
		 */
		String spaces(int n){
			String x ="";
			for(int y = 0; y < n; y++)
				x+=" ";
			return x;
		}
}
