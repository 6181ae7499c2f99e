/*
 * Draws one grid node as a compact bar chart and owns the node's popup menu and its extra windows.
 * The chart has one green bar per CPU with a darker mean bar over it, then bars for network read,
 * network write and memory. setNumbers takes each new sample, shifts the 60-slot histories one
 * step older, rebuilds the tooltip and passes the histories to the history graph, and paint then
 * draws from the same fields. updateRanks sorts the process list, keeps it for the clipboard item
 * and reuses or trims one NodeRank tile per process in the ranks window. The scaling choice is
 * only read on the next updateRanks call.
 */
package com.ralnoro.tkgridmon.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.ToolTipManager;

public class nodeDisplay extends JComponent
{
	private static final long serialVersionUID = 212519296943112131L;
    
    /**
     * Latest per-CPU percentages from setNumbers. When it is null, paint fills it with eleven 100%
     * bars, so the component still draws before its first sample.
     */
    int values[];
    /**
     * Drawn over values in darker green at the same index, so it must hold at least as many
     * entries as values.
     */
    int meanCPUValues[];
    /**
     * Network read and write as percentages of the node's maximum. paint scales them like CPU
     * bars, and setNumbers converts them to MB/s for the tooltip.
     */
    int in =0;
    int out = 0;
    
    int freeMem = 0;
    /**
     * Starts at 1 so the memory percentage in paint divides by a non-zero total before the first
     * sample arrives.
     */
    int totalMem = 1;
    
    /**
     * Sixty-sample histories with index 0 newest. setNumbers moves every entry one slot older
     * before it writes index 0.
     */
    int cpuHistory[];
    int inHistory[];
    int outHistory[];
    int memHistory[];
    
    /**
     * Per-core history of 50 rows by 60 samples. Only the first getCpuCount() rows are shifted and
     * written.
     */
    int multiCpuHistory[][];
    
    Graph cpuGraph;
    JFrame graphWindow;
    JFrame usersWindow;
    JFrame nodeRankWindow; 
    
    JPopupMenu popup;
    JMenuItem menuItem;
    JMenuItem XTermMenuItem;
    
    HashMap<String,TKGridMonUser> userData = new HashMap<String,TKGridMonUser>();
    UserDataList usersGraph;
    JPanel usersPanel;
    JPanel nodeRankPanel;
    JScrollPane scrollRank;
    private TKGridMonNode data;
    int updateNumber=0;
    private final Object dataLock;
    JComboBox sortArg;
    JScrollPane scroll;
    /**
     * Last list given to updateRanks, already sorted. The Copy to Clipboard item reads it, and a
     * null list copies only the header.
     */
    ArrayList<TKGridMonProcess> ranks; 
    /**
     * True while Full Node scaling is chosen. It is handed to each NodeRank tile, so a change
     * shows only after the next updateRanks.
     */
    boolean fullScale;

    
    public nodeDisplay(Object dataLock)
    {
        // A placeholder node keeps data non-null until setNumbers supplies the real one, because
        // setNumbers synchronizes on it and the XTerm action reads its name.
        data = new TKGridMonNode("",0,1);
        this.dataLock = dataLock;
        graphWindow = new JFrame();
        graphWindow.setSize(225,145);        
        
        usersWindow = new JFrame();
        fullScale = true;
        usersWindow.setMinimumSize(new Dimension(300,400));
        usersGraph = new UserDataList();
        usersPanel = new JPanel();
        usersPanel.setLayout(new BoxLayout(usersPanel,BoxLayout.Y_AXIS));
        usersPanel.setBackground(Color.white);
        
        // Index 0, 1 and 2 pick the key setNumbers uses to order users: CPU use, the name through
        // StringToDouble, or memory used.
        sortArg =  new JComboBox(new String[] {"Sort by CPU","Sort by Username","Sort by Memory"});
        sortArg.setMaximumSize(new Dimension(150, 50));
        
        usersPanel.add(usersGraph.getPanel());
        usersWindow.add(usersPanel);
        
        cpuGraph = new Graph();
        
        graphWindow.setLayout(new BorderLayout(0,10));
        graphWindow.add(cpuGraph,BorderLayout.CENTER);
        
        popup = new JPopupMenu();
        menuItem = new JMenuItem("Show History Graph");
        menuItem.addMouseListener(new MouseListener()
        {

            public void mouseClicked(MouseEvent arg0)
            {               
            }

            public void mouseEntered(MouseEvent arg0)
            {
            }

            public void mouseExited(MouseEvent arg0)
            {
            }

            // Both press and release show the window. It is moved to 100,100 only while hidden, so
            // an already open window keeps its place.
            public void mouseReleased(MouseEvent arg0)
            {
                if(graphWindow.isVisible() == false)
                {
                    graphWindow.setLocation(100,100);
                }
                graphWindow.setVisible(true);
                
            }

            public void mousePressed(MouseEvent arg0)
            {
                if(graphWindow.isVisible() == false)
                {
                    graphWindow.setLocation(100,100);                                        
                }
                graphWindow.setVisible(true);
            }                                                       
        });
        popup.add(menuItem);
        
        
        menuItem = new JMenuItem("Show User Summary ");
        menuItem.addMouseListener(new MouseListener()
        {

            public void mouseClicked(MouseEvent arg0)
            {               
            }

            public void mouseEntered(MouseEvent arg0)
            {
            }

            public void mouseExited(MouseEvent arg0)
            {
            }

            public void mouseReleased(MouseEvent arg0)
            {
                if(usersWindow.isVisible() == false)
                {
                    usersWindow.setLocation(100,100);
                }
                usersWindow.setVisible(true);
                
            }

            public void mousePressed(MouseEvent arg0)
            {
                if(usersWindow.isVisible() == false)
                {
                    usersWindow.setLocation(100,100);                                        
                }
                usersWindow.setVisible(true);
            }                                                       
        });  
        
        // Builds an ssh command line that starts an xterm on this node whose display points back
        // at the local screen.
        XTermMenuItem = new JMenuItem("XTerm",KeyEvent.VK_X);
        XTermMenuItem.addActionListener(new ActionListener()
        {

			public void actionPerformed(ActionEvent arg0)
			{
			    // The local canonical host name is only used on systems whose separator is not
			    // '/'. If the lookup fails, the name stays empty.
			    String hostname = "";
				try 
				{
					InetAddress addr = InetAddress.getLocalHost();
					hostname = addr.getCanonicalHostName();
					
				}catch (UnknownHostException ex) {}
				
				List<String> cmds =  new ArrayList<String>();
				// With a non-empty TKsshPath the command is first routed through that program to
				// gridHost. A path containing "sdssas" is split at spaces into separate arguments
				// with empty pieces dropped, and any other path is kept as one argument.
				if(!LocalMon.TKsshPath.equals(""))
				{
					if(LocalMon.TKsshPath.contains("sdssas"))
					{
						for(int x = 0;x<LocalMon.TKsshPath.split(" ").length;x++)
						{
							if(!LocalMon.TKsshPath.split(" ")[x].trim().isEmpty())
							{
								cmds.add(LocalMon.TKsshPath.split(" ")[x].trim());
							}
						}
						
					}else
					{
						cmds.add(LocalMon.TKsshPath);
					}
				
					cmds.add(LocalMon.gridHost);
				}
		   
			   	// On systems with a '/' separator, the display comes from the DISPLAY environment
			   	// variable. Elsewhere it is the local host name plus ":0", so "host" becomes
			   	// "host:0". Both branches add gridSSHPath next.
			   	if(File.separatorChar == '/')
			   	{
			   		cmds.add(LocalMon.gridSSHPath);
					hostname = System.getenv("DISPLAY");
				}else
				{
					cmds.add(LocalMon.gridSSHPath);					
					hostname = hostname+":0";
				}
				cmds.add(data.getName());
				// The xterm program and its display option go in as one argument, so the ssh side
				// receives them as a single command string.
				cmds.add("xterm -display "+hostname);
				
				System.out.println(cmds);
				
				// Each list entry becomes one argument of the new process. The process is not
				// waited on, so only a failure to launch is reported here.
				ProcessBuilder pb = new ProcessBuilder(cmds.toArray(new String[cmds.size()]));
				
				try 
				{
					pb.start();
				} catch (IOException ex) 
				{
					System.out.println("failed to open xterm");
					ex.printStackTrace();
				}	
			}
        });
        popup.add(XTermMenuItem);
        
        
        menuItem = new JMenuItem("Show Ranks on Node ");
        menuItem.addMouseListener(new MouseListener()
        {

            public void mouseClicked(MouseEvent arg0)
            {
            }

            public void mouseEntered(MouseEvent arg0)
            {
            }

            public void mouseExited(MouseEvent arg0)
            {
            }

            public void mouseReleased(MouseEvent arg0)
            {
                if(nodeRankWindow.isVisible() == false)
                {
                    nodeRankWindow.setLocation(100,100);
                }
                nodeRankWindow.setVisible(true);
                
                // briefly show and hide an off-screen frame
                JFrame dummy = new JFrame();
                
                dummy.setLocation(-100,0);
                dummy.setVisible(true);
                dummy.setVisible(false);
                dummy.dispose();
                
                
            }

            public void mousePressed(MouseEvent arg0)
            {
            }                                                       
        });
        popup.add(menuItem);
        
        
        
        menuItem = new JMenuItem("Execute Commands ");
        menuItem.addMouseListener(new MouseListener()
        {

            public void mouseClicked(MouseEvent arg0)
            {
            }

            public void mouseEntered(MouseEvent arg0)
            {
            }

            public void mouseExited(MouseEvent arg0)
            {
            }

            public void mouseReleased(MouseEvent arg0)
            {
            	// Each release builds a new command window titled with this component's name.
            	// Nothing is reused, so repeated clicks open several windows.
            	CustomCommandUI UI = new CustomCommandUI(getName(),0,"");
            	JFrame commandFrame = new JFrame();
            	commandFrame.setTitle("Commands on "+getName());
            	commandFrame.add(UI);
                UI.setframe(commandFrame);
            	commandFrame.setMinimumSize(new Dimension(330,350));
                commandFrame.setLocation(100,100);
                commandFrame.setVisible(true);
                
                // briefly show and hide an off-screen frame
                JFrame dummy = new JFrame();
                
                dummy.setLocation(-100,0);
                dummy.setVisible(true);
                dummy.setVisible(false);
                dummy.dispose();
            }

            public void mousePressed(MouseEvent arg0)
            {
            }                                                       
        });
        popup.add(menuItem);
             
        
        
        this.setToolTipText("meh");
        
        
        // A click with any mouse button on the chart opens the popup at the pointer.
        MouseListener popupListener = new PopupListener();
        addMouseListener(popupListener);
        
        // Histories hold 60 samples. multiCpuHistory has 50 rows, so getCpuCount() must stay at or
        // below 50 or setNumbers indexes past the array.
        cpuHistory = new int[60];
        inHistory = new int[60];
        outHistory = new int[60];
        memHistory = new int[60];
        multiCpuHistory = new int[50][60];  //history for up to 50 cores
        
        nodeRankWindow = new  JFrame();
        nodeRankWindow.setSize(400,200); 
        nodeRankWindow.setLocation(100,100);                                        
        
        JMenu menu = new JMenu("Menu");
        JMenuBar menuBar = new JMenuBar();
        
        JMenuItem GraphMenuItem = new JMenuItem("Copy to Clipboard", KeyEvent.VK_G);
		GraphMenuItem.addMouseListener(new MouseListener()
		{
			public void mouseClicked(MouseEvent arg0) {
			}

			public void mouseEntered(MouseEvent arg0) {			
			}

			public void mouseExited(MouseEvent arg0) {			
			}

			// Builds fixed-width text by padding each column with spaces. For example, "Username"
			// has 8 characters, so 12 spaces follow to fill 20. A value longer than its column
			// gets no padding, because spaces returns an empty string for n of zero or less.
			public void mousePressed(MouseEvent arg0) {
				String data = "Username"+spaces(20-"Username".length())+"Job Name"+spaces(20-"Job Name".length())+"ID"+spaces(20-"ID".length())+"Run Time"+spaces(20-"Run Time".length())+"% CPU"+spaces(15-"% CPU".length())+"% Memory"+spaces(20-"% Memory".length())+"LASR Port"+spaces(15-"LASR Port".length())+"Active"+spaces(10-"Active".length())+"Pending"+"\n\n";
		 
				for(int x = 0;ranks != null && x<ranks.size();x++)
		    	{
		    		// getUserID is split at ':', with part 0 in the user column and part 1 in the
		    		// job name column, so every ID needs a colon. CPU is usage divided by the
		    		// process's CPU count. Memory used is cast to long before being multiplied by
		    		// 100, so a large value cannot wrap in int arithmetic.
		    		data =data+ranks.get(x).getUserID().split(":")[0]+spaces(20-ranks.get(x).getUserID().split(":")[0].length())+ranks.get(x).getUserID().split(":")[1]+spaces(20-ranks.get(x).getUserID().split(":")[1].length())+ranks.get(x).getPid()+spaces(20-(ranks.get(x).getPid()+"").length())+ranks.get(x).getRunningTime()+spaces(20-ranks.get(x).getRunningTime().length())+((ranks.get(x).getCpuUsage()/ranks.get(x).getCpus()))+spaces(15-((ranks.get(x).getCpuUsage()/ranks.get(x).getCpus())+"").length())+(((long)ranks.get(x).getMemUsed()*100/ranks.get(x).getMemTotal()))+spaces(20-(((long)ranks.get(x).getMemUsed()*100/ranks.get(x).getMemTotal())+"").length())+ranks.get(x).getSnapServerPort()+spaces(15-(ranks.get(x).getSnapServerPort()+"").length())+ranks.get(x).activeConnections+spaces(10-(ranks.get(x).activeConnections+"").length())+ranks.get(x).pendingConnections+"\n";
		    	}
				
				StringSelection selection = new StringSelection(data);
				Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
				// The StringSelection is passed as both the contents and the clipboard owner.
				clipboard.setContents(selection, selection);
			}

			public void mouseReleased(MouseEvent arg0) 
			{
			}
		});
		

        menu.add(GraphMenuItem);
                
        JMenu scaling = new JMenu("Scaling");
        JMenuItem option1 = new JMenuItem("One CPU");
        JMenuItem option2 = new JMenuItem("Full Node");
        option1.setOpaque(true);
        option2.setOpaque(true);
        option2.setBackground(Color.GRAY);
        option1.setBackground(Color.WHITE);
        option1.addMouseListener(new MouseListener()
        {

            public void mouseClicked(MouseEvent arg0)
            {
            }

            public void mouseEntered(MouseEvent arg0)
            {
            }

            public void mouseExited(MouseEvent arg0)
            {
            }

            // Greying this item and whitening the other marks the current choice. fullScale false
            // reaches the tiles only on the next updateRanks.
            public void mousePressed(MouseEvent arg0)
            {
                option1.setBackground(Color.GRAY);
                option2.setBackground(Color.WHITE);
                fullScale = false;
                
            }

            public void mouseReleased(MouseEvent arg0)
            {
            }
            
        });
        
        scaling.add(option1);
        option2.addMouseListener(new MouseListener()
        {

            public void mouseClicked(MouseEvent arg0)
            {
            }

            public void mouseEntered(MouseEvent arg0)
            {
            }

            public void mouseExited(MouseEvent arg0)
            {
            }

            // Mirror of the One CPU handler: this item is marked and fullScale becomes true, which
            // the tiles see on the next updateRanks.
            public void mousePressed(MouseEvent arg0)
            {
                option2.setBackground(Color.GRAY);
                option1.setBackground(Color.WHITE);
                fullScale = true;
            }

            public void mouseReleased(MouseEvent arg0)
            {
            }
            
        });
        
        
        scaling.add(option2);
        
        
        menu.add(scaling);
        
        menuBar.add(menu);
        nodeRankWindow.setJMenuBar(menuBar);
        
        nodeRankPanel = new JPanel();
        nodeRankPanel.setBackground(Color.white);
        nodeRankPanel.setSize(500,800);
        scrollRank = new JScrollPane(nodeRankPanel);
        scrollRank.getVerticalScrollBar().setUnitIncrement(16);
        scrollRank.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);        
        
        nodeRankPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        nodeRankPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
        
        scrollRank.addComponentListener(new ComponentListener()
        {

            public void componentHidden(ComponentEvent e)
            {
            }

            public void componentMoved(ComponentEvent e)
            {
            }

            public void componentResized(ComponentEvent e)
            {
                // panel height from the number of 80px-wide rank tiles per row, 40px per row
                int height = (((nodeRankPanel.getComponentCount()/Math.max(1,(nodeRankPanel.getWidth()+1)/80))+1))*40+5;
                
                // For example, a width of 500 gives 501/80 = 6 tiles per row, and 13 tiles give
                // (13/6+1)*40+5 = 125. With 12 tiles, 12%6 is 0, so the empty extra row is
                // dropped: 125-46 = 79. Math.max keeps the divisor at 1 when the panel is narrower
                // than 79 pixels.
                if(nodeRankPanel.getComponentCount()%Math.max(1,(nodeRankPanel.getWidth()+1)/80)==0)
                {
                    height = height-46;
                }
                
                // The width follows the window minus 25 pixels. The preferred size is what the
                // scroll pane reads to size its scroll range.
                nodeRankPanel.setPreferredSize(new Dimension(nodeRankWindow.getWidth()-25,height));
                nodeRankPanel.setSize(new Dimension(nodeRankWindow.getWidth()-25,height));
            }

            public void componentShown(ComponentEvent e)
            {
            }
           
            
        });
                
        nodeRankWindow.add(scrollRank);                
        
        nodeRankWindow.setTitle("name");
        
        
        nodeRankPanel.setName("name");        
        
        int height = (((nodeRankPanel.getComponentCount()/((nodeRankPanel.getWidth()+1)/80))+1))*40+5;
        
        if(nodeRankPanel.getComponentCount()%((nodeRankPanel.getWidth()+1)/80)==0)
        {
            height = height-46;
        }
        
        nodeRankPanel.setPreferredSize(new Dimension(nodeRankWindow.getWidth()-25,height));
        nodeRankPanel.setSize(new Dimension(nodeRankWindow.getWidth()-25,height));
    }
    
    
    
    /**
     * Refreshes the ranks window from a new process list. Existing tiles are updated in place,
     * extra tiles are added, and leftover tiles are removed.
     */
    public void updateRanks(ArrayList<TKGridMonProcess> ranks)
    {
        nodeRankWindow.setTitle("Ranks on "+getName());
        
       
        int x = -1;
        
        if(ranks != null)
        {
            // Sorts the caller's list in place by TKGridMonProcess's own ordering. The same list
            // object is then kept in this.ranks.
            Collections.sort(ranks);
        }
        this.ranks = ranks;
        if(ranks != null)
        {
            for(x = 0;x<ranks.size();x++)
            {
                // Tiles are reused by index. A blank tile is added only when the panel has fewer
                // tiles than there are processes.
                if(nodeRankPanel.getComponentCount() <= x)
                {
                    nodeRankPanel.add(new NodeRank("",0,"", this));
                }
                // The same fixed-width row that the clipboard item builds, given to the tile as
                // its own copy text.
                String clip = ranks.get(x).getUserID().split(":")[0]+spaces(20-ranks.get(x).getUserID().split(":")[0].length())+ranks.get(x).getUserID().split(":")[1]+spaces(20-ranks.get(x).getUserID().split(":")[1].length())+ranks.get(x).getPid()+spaces(20-(ranks.get(x).getPid()+"").length())+ranks.get(x).getRunningTime()+spaces(20-ranks.get(x).getRunningTime().length())+((ranks.get(x).getCpuUsage()/ranks.get(x).getCpus()))+spaces(15-((ranks.get(x).getCpuUsage()/ranks.get(x).getCpus())+"").length())+(((long)ranks.get(x).getMemUsed()*100/ranks.get(x).getMemTotal()))+spaces(20-(((long)ranks.get(x).getMemUsed()*100/ranks.get(x).getMemTotal())+"").length())+ranks.get(x).getSnapServerPort()+spaces(15-(ranks.get(x).getSnapServerPort()+"").length())+ranks.get(x).activeConnections+spaces(10-(ranks.get(x).activeConnections+"").length())+ranks.get(x).pendingConnections+"\n";
                ((NodeRank)(nodeRankPanel.getComponent(x))).setNumbers(ranks.get(x).getCpuUsage()/(ranks.get(x).getCpus()*100.0),ranks.get(x).timeLeft,ranks.get(x).maxTime,ranks.get(x).getUserID(),ranks.get(x).getRank(),ranks.get(x).getPid(),ranks.get(x).getParentpid(),(double)ranks.get(x).getMemUsed()/ranks.get(x).getMemTotal(),ranks.get(x).getNice(),ranks.get(x).getMemUsed()/1048576.0,ranks.get(x).getUserID().split(":")[1],clip,ranks.get(x).getJobID(),ranks.get(x).getCpus(),fullScale);     
            }
        }
        
        
        
        // Tiles past the last rank are removed. A null list leaves x at -1, so none is.
        while(x >-1 && nodeRankPanel.getComponentCount() > x)
        {
            // Removes from the end. With 5 tiles and 3 processes, x ends at 3, so tiles 4 and then
            // 3 go.
            nodeRankPanel.remove(nodeRankPanel.getComponentCount()-1);
        }
        
        
        // validate lays out the added or removed tiles before repaint draws them.
        nodeRankPanel.validate();
        nodeRankPanel.repaint();
              
       
        
    }
    
    /**
     * Builds n spaces by repeated concatenation. Zero or a negative n returns an empty string.
     */
    String spaces(int n)
    {
		String x = "";
		for(int y = 0;y<n;y++)
    	{
    		x = x+" ";
    	}
		return x;
    } 
    
    
    
    /**
     * Stores a new sample. cpu and meanCPU are kept by reference, so paint draws whatever the
     * caller's arrays hold when it runs.
     */
    public void setNumbers(int cpu[],int meanCPU[],int in, int out, int total, int free, TKGridMonNode data)
    {
        synchronized (this.data)
        {
            this.data = data;
                
            values = cpu;
            meanCPUValues = meanCPU;
            this.in = in;
            this.out = out;
            
            freeMem = free;
            totalMem = total;
            
            graphWindow.setTitle(this.getName()+" CPU History");
            usersWindow.setTitle("Users on "+this.getName());
            // Copies from the old end toward index 0, so no slot is overwritten before it is
            // copied. The value in slot 59 is dropped, and slot 0 keeps its old value until it is
            // rewritten below.
            for(int x = 59;x>0;x--)
            {
                cpuHistory[x] = cpuHistory[x-1];
                inHistory[x] = inHistory[x-1];
                outHistory[x] = outHistory[x-1];
                memHistory[x] = memHistory[x-1];
                
                for(int y = 0;y<data.getCpuCount();y++)
                {
                    multiCpuHistory[y][x] = multiCpuHistory[y][x-1];
                }
            }       
            
            DecimalFormat xFormat = new DecimalFormat("0.00");
            String toolTip = "<html><font face=\"sansserif\" color=\"black\">";
              
            int x = 0;
            for(int i :cpu)
            {
                toolTip = toolTip+"CPU["+x+"]: "+cpu[x]+"% <br>";
                x++;
            }
            // getnetMax()/100 is integer division done first, giving one percent of the maximum,
            // which is then turned into MB with 1048576. Example: a maximum of 200000000 and in of
            // 50 gives 50*2000000/1048576 = 95 MB/s.
            int dataIn = in*(data.getnetMax()/100)/1048576;
            int dataOut = out*(data.getnetMax()/100)/1048576;
            // The network and memory lines are appended only when total is non-zero. Otherwise the
            // tooltip holds only the CPU lines.
            if(total !=0)
            {
            	toolTip = toolTip+"Net Read (Dark Blue): "+dataIn+"MB/s <br>Net Write (Red): "+dataOut+"MB/s <br>Memory (Light Blue): "+xFormat.format(((total-free)/1048576.0))+" Gb</font></html>";
            }
                        
            this.setToolTipText(toolTip);
            
            // The shared ToolTipManager is changed, so this long dismiss delay applies to every
            // tooltip in the application, not just this one.
            ToolTipManager.sharedInstance().setDismissDelay(1000000);
            
            
            cpuHistory[0] = 0;
            inHistory[0] = 0;
            outHistory[0] = 0;
            memHistory[0] = 0;
            
            // The newest CPU history entry is the integer mean of the cores. For example, 30, 50
            // and 71 give 151/3 = 50.
            for(int i :cpu)
            {
                cpuHistory[0]  = cpuHistory[0] + i;
            }
            
            cpuHistory[0] = cpuHistory[0] / cpu.length;
            inHistory[0] = in;
            outHistory[0] = out;
            
            // Used memory as a whole percentage, with the cast dropping the fraction. For example,
            // 3.5 of 8 units gives 43.
            memHistory[0] = (int) (((double)(totalMem - freeMem) / (double)totalMem)*100.0);
            
            // levels must hold at least getCpuCount() entries, one per core row written below.
            int levels[] = data.getCpuLevels();                
                for(int y = 0;y<data.getCpuCount();y++)
                {
                    multiCpuHistory[y][0] = levels[y];
                }
            
            cpuGraph.setData(cpuHistory,inHistory,outHistory,memHistory, multiCpuHistory, data.getCpuCount());
        
            // Selection sort over a copy of the user array. Each pass finds the largest remaining
            // user by the chosen key, records it in slot x1 and sets it to null, so each user is
            // taken once. clone keeps the node's own array untouched while entries are cleared.
            int positionOfBiggest = 0;
            
            double percents[] = new double[500];
            double percentMems[] = new double[500];
            long actualMems[] = new long[500];
            String names[] = new String[500];
            
            if(data.getUserInfo() != null)
            {
                TKGridMonUser users[] = data.getUserInfo().clone();
                
                 
                for(int x1 = 0;x1<users.length;x1++)
                {
                    positionOfBiggest =-1;
                    double bigValue = 0;
                    
                    
                    for(int y = 0;y<users.length;y++)
                    {
                        // Users with getProcesses() of -1 are never picked. Once none remain, the
                        // later slots get zeros and an empty name.
                        if(users[y] !=null && users[y].getProcesses() !=-1)
                        {
                            double newValue = 0;
                            if(sortArg.getSelectedIndex() == 0)
                            {
                                newValue = users[y].getCpuUsage();
                            }
                            
                            if(sortArg.getSelectedIndex() == 1)
                            {
                                newValue = StringToDouble(users[y].getUserID());             
                            }
                            
                            
                            
                            if(sortArg.getSelectedIndex() == 2)
                            {
                                newValue = users[y].getMemUsed();         
                            }
                            
                            
                            // The -1 check takes the first eligible user even when its value is 0.
                            // On a tie the earlier user stays, because only a strictly larger
                            // value replaces it.
                            if(positionOfBiggest == -1 || newValue>bigValue)
                            {
                                positionOfBiggest = y;
                                bigValue = newValue;
                            }
                        }
                    }
                    
                    if(positionOfBiggest> -1)
                    {
                        // CPU is divided across the node's cores, and memory becomes a percentage
                        // of the node total.
                        percents[x1] = (double)users[positionOfBiggest].getCpuUsage()/((double)(data.getCpuCount()));
                        percentMems[x1] = ((double)(users[positionOfBiggest].getMemUsed())/((double)(data.getMemTotal())))*100.0;
                        names[x1] = users[positionOfBiggest].getUserID();
                        actualMems[x1] = users[positionOfBiggest].getMemUsed();
                        users[positionOfBiggest] = null;
                    }else
                    {
                        percents[x1] = 0;
                        percentMems[x1] = 0; 
                        names[x1] = "";
                        actualMems[x1] = 0;
                    } 
                }
                
                
            }            
         }
    }
    
    /**
     * Draws the bars from left to right: CPU bars, then read, write and memory. A black frame is
     * drawn above the bottom 20 pixels, and the node name is written inside it.
     */
    public void paint(Graphics graphics)
    {   
        Graphics2D g = (Graphics2D) graphics;
        
        int spacing = 2;
        
        if(values == null)
        {
            values = new int[] {100,100,100,100,100,100,100,100,100,100,100};
            meanCPUValues = values;
        }
                
        if(values.length>10)
        {
            spacing = 1;
        }
        
        spacing = 0;
        
        
        
        double percentMem = ((double)(totalMem - freeMem)/((double)totalMem))*100.0;
        
                
        // One bar for each CPU plus three for read, write and memory. The loop below stops three
        // short of this count.
        int bars = values.length +3;
        
        // Each bar is twice the selected node size in width. With spacing 0, neighbouring bars
        // touch.
        int PXperBar = LocalMon.nodeSizeSelection*2;
                  
        int x;
        for(x = 0; x < bars-3; x++ )
        {
            g.setColor(new Color(0,255,0));
            // Height is the value's share of the area above the bottom 20 pixels. For example, a
            // component 120 high with a value of 50 gives length 50 and top 120-50-20 = 50.
            int length = (int)((values[x] / 100.0) * (this.getHeight()-20) );        
            int top = this.getHeight() - length-20;        
            g.fillRect((spacing+(spacing+PXperBar)*x) , top, PXperBar, length );
                       
            
            g.setColor(new Color(0,195,0));
            length = (int)((meanCPUValues[x] / 100.0) * (this.getHeight()-20) );        
            top = this.getHeight() - length-20;        
            g.fillRect((spacing+(spacing+PXperBar)*x) , top, PXperBar, length ); 
        }        
        
        // x continues from the CPU loop, so the read, write and memory bars follow the last CPU
        // bar.
        g.setColor(Color.blue);
        int length = (int)((in / 100.0) * (this.getHeight()-20) );        
        int top = this.getHeight() - length-20;       
        g.fillRect((spacing + ((spacing +PXperBar)*x)), top, PXperBar, length );
        x++;
        
        
        g.setColor(Color.red);
        length = (int)((out / 100.0) * (this.getHeight()-20) );        
        top = this.getHeight() - length-20;       
        g.fillRect((spacing + ((spacing +PXperBar)*x)), top, PXperBar, length );
        x++;
        
                
        g.setColor(Color.CYAN);
        length = (int)((percentMem / 100.0) * (this.getHeight()-20) );        
        top = this.getHeight() - length-20;       
        g.fillRect((spacing + ((spacing +PXperBar)*x)), top, PXperBar, length );
        
                
        g.setColor(Color.black);
        g.drawRect(0,0,this.getWidth()-1,this.getHeight()-20);
        
        g.setFont(LocalMon.f);
        
         g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
        
        // The name is drawn at baseline 45 with the font and antialiasing set just above.
        g.drawString(this.getName(),0,45);
        
        
        // The users list is repainted each time this chart paints.
        usersGraph.repaint();
                
    }  
    
  // maps a user name to a number that is larger for names earlier in the alphabet
  double StringToDouble(String name)
  {
        // Each character adds (char-96)/2.7 scaled by 100 to the power -x, so earlier letters
        // weigh the most. For "ab", the value is 1/2.7 + 0.01*2/2.7. The reciprocal makes names
        // that sort earlier larger, which fits setNumbers picking the largest value first.
        double value = 0;
        
        for(int x = 0;x<name.length();x++)
        {
            value = value + (((name.charAt(x)-96)/2.7)*10.0/10.0)*Math.pow(10, (-2)*x);
        }     
        
        
        return 1/value;
    }
  
  
  /**
   * Opens the popup at the click point on any completed click. Press and release do nothing here.
   */
  class PopupListener implements MouseListener
  {
      public void mouseClicked(MouseEvent event)
      {
       
            popup.show(event.getComponent(), event.getX(), event.getY());
      }

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

  }

}
