/*
 * Draws one pair of bars per user. The upper half of each 40 px slot is a green CPU bar and the
 * lower half a cyan memory bar, both scaled to the component width, with a text line giving name,
 * CPU percent, memory percent and used/total memory. setData swaps in new arrays and rescales the
 * memory values. paint then draws rows until the first null or empty name and resizes the
 * component to fit the rows drawn.
 */
package com.ralnoro.tkgridmon.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

public class UserDataGraph extends Component
{
	String[] names = {"1","2","3","4","5"};
	double[] percents = {50,20,20,5,1}, percentMems = {50,70,20,60,1};
	double[] actualMems = {50,70,20,60,1};
	double totalMem;
	private static final long serialVersionUID = -843463815069684332L;
	public UserDataGraph ()
	{
		setPreferredSize(new Dimension(250,150));
	}
	public void paint(Graphics g)
	{
		Graphics2D g2d = (Graphics2D)g;
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setFont(LocalMon.f);
		int  pxPerBar = 40;
		g2d.setColor(Color.black);
		g2d.drawRect(0,0,getWidth(),getHeight());
		g2d.setColor(Color.white);
		g2d.fillRect(0,0,getWidth(),getHeight());
		int x;
		synchronized (names)
		{
			for (x = 0; x < percents.length; x++)
			{
				String nameSpace = "", cpuToMemSpacing = "";
				if (percentMems[x] < 0)
					percentMems[x] = 0;
				if (percents[x] < 0)
					percents[x] = 0;
				if (names[x] == null || names[x].equals(""))
					break;
				// Truncates to two decimals: 12.345 becomes 1234 / 100.0 = 12.34. The loops below
				// pad this text to 22 characters and names to 21, to line up the columns of the
				// label.
				String cpuToMem = (int)(percents[x]*100)/100.0 + "% CPU";
				for (int y = 0; y < 22 - cpuToMem.length(); y++)
					cpuToMemSpacing += " ";
				for (int y = 0; y < 21 - names[x].length(); y++)
					nameSpace += " ";
				g2d.setColor(Color.black);
				g2d.drawRect(0, (pxPerBar+5)*x, getWidth() - 5, pxPerBar);
				g2d.setColor(Color.green);
				// The bar width is the percentage of the width minus 5; at 50% and a width of 205
				// it is 100 px.
				g2d.fillRect(1, (pxPerBar+5)*x, (int)((percents[x]/100)*(getWidth() - 5)), pxPerBar/2);
				g2d.setColor(Color.cyan);
				g2d.fillRect(1, ((pxPerBar+5)*x) + (pxPerBar/2), (int)((percentMems[x]/100)*(getWidth() - 5)), pxPerBar/2);
				g2d.setColor(Color.blue);
				g2d.drawString("    " + names[x] +nameSpace + (int)(percents[x]*100)/100.0 + "% CPU" + cpuToMemSpacing + (int)(percentMems[x]*10)/10.0 + "% Memory, " + (actualMems[x]) + "/" + totalMem + " GB", 0, ((pxPerBar+5)*x) + 13);
			}
		}
		setSize(getWidth(), (x*(pxPerBar+5)));
		setPreferredSize(new Dimension(getWidth(),(x*(pxPerBar+5))));
	}
	/**
	 * Memory values are divided by 1048576 (2^20) and truncated to one decimal, written back into
	 * the caller's actualmems array. actualmems must be at least as long as percents.
	 */
	public void setData (double[] percents, double[] percentmems, String[] names, double[] actualmems, long totalmem)
	{
		synchronized (this.names)
		{
			this.percents = percents;
			this.names = names;
			this.actualMems = actualmems;
			this.totalMem = totalmem;
			this.percentMems = percentmems;
			for (int x = 0; x < this.percents.length; x++)
			{
				actualMems[x] = actualMems[x]/1048576;
				actualMems[x] = (int)(actualMems[x]*10)/(double)10;
			}
			totalMem = totalMem/1048576;
			totalMem = (int)(totalMem*10)/(double)10;
		}
	}
}
