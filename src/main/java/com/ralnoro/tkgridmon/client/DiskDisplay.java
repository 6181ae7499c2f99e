/*
 * Draws one disk as a bar whose red fill is the used share of its total, labelled with the host
 * name, with a tooltip giving the sizes. DiskLabel calls setNumbers() right after creating each
 * one, which sets the fields that paint reads. A right click offers an XTerm item that starts an
 * xterm on the disk's host, routed through the programs and hosts set in LocalMon and pointed at
 * this machine's X display.
 */
package com.ralnoro.tkgridmon.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.ToolTipManager;

public class DiskDisplay extends JComponent
{
	private static final long serialVersionUID = -2231942284994428789L;
	String name;
	double cpu;
	JPopupMenu popup;
	private String hostName;
	private int pid;
	private DiskLabel Parent;
	private String diskName;
	private double used;

	private double total;

	public DiskDisplay(String name, DiskLabel diskLabel)
	{
		setBackground(Color.white);
		this.name = "Rank: "+name;
		Parent = diskLabel;

		this.setPreferredSize(new Dimension(75, 35));
		MouseListener popupListener = new PopupListener();
		this.addMouseListener(popupListener);

		popup = new JPopupMenu();
		JMenuItem XTermMenuItem = new JMenuItem("XTerm", KeyEvent.VK_X);
		XTermMenuItem.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Empty stays the fallback if the local host lookup fails; on '/'-separator
				// systems it is replaced by DISPLAY anyway.
				String compAddress = "";
				// display xterm on local PC (EXE)
				
					{
						InetAddress addr;
						try
						{
							addr = InetAddress.getLocalHost();
							compAddress = addr.getCanonicalHostName();
						} catch (UnknownHostException e1)
						{
						}

					}


				// The ssh client tokens and gridHost are added only when TKsshPath is set. After
				// them come gridSSHPath, hostName, then an xterm pointed at this machine's display.
				List<String> cmds = new ArrayList<String>();
				if (!LocalMon.TKsshPath.equals(""))
				{

					// Same marker check as in CustomCommandUI, but here the split tokens keep
					// their backslashes as they are.
					if (LocalMon.TKsshPath.contains("sdssas"))
					{
						for (int i = 0; i < LocalMon.TKsshPath.split(" ").length; i++)
						{
							if (!LocalMon.TKsshPath.split(" ")[i].trim().isEmpty())
							{

								cmds.add(LocalMon.TKsshPath.split(" ")[i].trim());
							}
						}

					} else
					{
						cmds.add(LocalMon.TKsshPath);
					}
					cmds.add(LocalMon.gridHost);
				}
				if (File.separatorChar == '/')
				{
					cmds.add(LocalMon.gridSSHPath);
					compAddress = System.getenv("DISPLAY");

				} else
				{
					cmds.add(LocalMon.gridSSHPath);
					compAddress = compAddress + ":0";
				}
				cmds.add( hostName);

				// xterm and its -display option go as one argument, for the last hop to interpret.
				cmds.add("xterm" + " -display " + compAddress);
				System.out.println(cmds);
				ProcessBuilder pb = new ProcessBuilder(
						cmds.toArray(new String[cmds.size()]));

				try
				{
					pb.start();
				} catch (IOException e1) 
					{
						System.out.println("failed to open xterm");
						e1.printStackTrace();
					} 
			}
		});
		popup.add(XTermMenuItem);

	}

	/**
	 * used and total arrive as ints and are kept as doubles so the later divisions are not integer
	 * ones.
	 */
	public void setNumbers(String diskName, String hostName, int used, int total)
	{
		this.used = used  ;
		this.total = total ;
		this.diskName = diskName;
		this.hostName = hostName;
		DecimalFormat	xFormat = new DecimalFormat("0.00");
		String toolTip = "<html><font face=\"sansserif\" color=\"black\">";
		// With total 0 the tooltip is just the opening tags, so no percentage is divided by zero.
		if (total != 0)
		{
			// Sizes are divided by 1024*1024 and labelled GB; used 2097152 of total 4194304 shows
			// '2.00 GB, 50.00%' and '4.00 GB'.
			toolTip += "Disk Name: " + diskName + "<br>Host Name: " + hostName
					+ "<br>Space Used: " + xFormat.format( used /( 1024.0 *1024)) + " GB, "
					+ xFormat.format( ((double) used / total) * 100) + "% "
					+ "<br>Total Space: " + xFormat.format((total / (1024.0*1024)))
					+ " GB" + "</font></html>";
		}

		this.setToolTipText(toolTip);
		// The dismiss delay is set on the shared ToolTipManager, so it applies to every tooltip in
		// the application.
		ToolTipManager.sharedInstance().setDismissDelay(1000000);
	}

	/**
	 * Shows the popup menu on a right click.
	 */
	class PopupListener extends MouseAdapter
	{

		public void mousePressed(MouseEvent e)
		{
			// BUTTON3 is the right button; other buttons are ignored.
			if (e.getButton() == MouseEvent.BUTTON3)
			{
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}

		public void mouseReleased(MouseEvent e)
		{

		}

	}

	/**
	 * @see javax.swing.JComponent#paint(Graphics)
	 */
	public void paint(Graphics graphics)
	{
		Graphics2D g = (Graphics2D) graphics;
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		g.setFont(LocalMon.f);
		g.setColor(Color.black);
		g.drawRect(0, 0, getWidth() - 3, getHeight() - 3);
		// Scales used/total to the inner width: used 50 of 100 on an 85px component gives 50 * 80
		// / 100 = 40px, and a width of zero or less draws no fill.
		int width = (int) (used * (this.getWidth() - 5) / total);
		if (width > 0)
		{
			g.setColor(Color.red);
			g.fillRect(1, 1, width, getHeight() - 4);
		}
		g.setColor(Color.black);
		g.drawString(" " + this.hostName, 0, (int) (this.getHeight() * .5));
	}

}
