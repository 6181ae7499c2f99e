/*
 * Draws a default 200x100 strip chart of the last 60 samples of CPU, memory, inbound and outbound
 * traffic, plus one thin line per CPU, on a 0 to 105 scale. setData stores the caller's arrays and
 * sets the flag that paint checks, so nothing is drawn until setData has run once. setData does
 * not call repaint itself. Each setData call also advances a counter that slides the tick marks
 * left by one sample.
 */
package com.ralnoro.tkgridmon.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

/**
 * graphs a set of values
 */
public class Graph extends Component {

	/**
	 * auto generated long
	 */
	private static final long serialVersionUID = -1005137832410349694L;

	Color color;
	int[] cpuData, inData, outData, memData;
	/**
	 * Counts setData calls; paint uses it modulo 15 to place the moving tick marks.
	 */
	int time = 0;
	private int[][] multiCpuHistory;

	/**
	 * number of cpus
	 */
	private int numCpu;

	/**
	 * Stays false until the first setData, so paint never reads the arrays before they are set.
	 */
	private boolean goodData=false;

	public Graph() {
		setPreferredSize(new Dimension(200, 100));
	}

	public void paint(Graphics g) {
		if (goodData){
			// Each of the 60 samples gets a whole-pixel step, so a 200 pixel wide graph uses 3
			// pixels per sample and leaves the last 20 pixels empty.
			int widthPerSecond = getWidth() / 60;
			int previousX = 0;
			int previousY = 0;



			g.setColor(Color.GREEN);
			g.drawRect(0, 0, getWidth(), getHeight());
			g.setColor(Color.yellow);
			for (int y=0; y<numCpu; y++){
				previousX = 0;		
				previousY = 0;
				// Index 59 is drawn at the left edge and index 0 at the right, so every array must
				// hold at least 60 entries. Each segment starts from the previous value, and the
				// first one starts from zero.
				for (int x = 59; x >= 0; x--) {
					// The y position is the height minus value/105 of the height, truncated, less
					// 5. With height 100, a value of 0 lands at 95 and a value of 100 at -1.
					g.drawLine(previousX, (int) (getHeight() - previousY / 105.0 * getHeight()) - 5, widthPerSecond + previousX,
							(int) (getHeight() - multiCpuHistory[y][x] / 105.0 * getHeight()) - 5);
					previousX = widthPerSecond + previousX;
					previousY = multiCpuHistory[y][x];
				}
			}
			previousX = 0;		
			previousY = 0;
			for (int x=1; x< 5; x++){
				// Four ticks sit 15 samples apart and shift left one sample per setData call; with
				// time 16, time%15 is 1, so ticks land at samples 14, 29, 44 and 59.
				int loc = (x*15-(time%15))*widthPerSecond;
				g.setColor(Color.black);
				g.drawLine( loc, getHeight()-10, loc, getHeight());
			}

			for (int x = 59; x >= 0; x--) {
				// The same segment is drawn at offsets 5, 6 and 7 to make the CPU line three
				// pixels thick. The memory, inbound and outbound lines repeat this with their own
				// offsets.
				g.setColor(Color.GREEN);
				g.drawLine(previousX, (int) (getHeight() - previousY / 105.0 * getHeight()) - 5, widthPerSecond + previousX,
						(int) (getHeight() - cpuData[x] / 105.0 * getHeight()) - 5);
				g.drawLine(previousX, (int) (getHeight() - previousY / 105.0 * getHeight()) - 6, widthPerSecond + previousX,
						(int) (getHeight() - cpuData[x] / 105.0 * getHeight()) - 6);
				g.drawLine(previousX, (int) (getHeight() - previousY / 105.0 * getHeight()) - 7, widthPerSecond + previousX,
						(int) (getHeight() - cpuData[x] / 105.0 * getHeight()) - 7);
				previousX = widthPerSecond + previousX;
				previousY = cpuData[x];
			}

			previousX = 0;		
			previousY = 0;
			g.setColor(Color.cyan);
			for (int x = 59; x >= 0; x--) {
				g.drawLine(previousX, (int) (getHeight() - previousY / 105.0 * getHeight()) - 5, widthPerSecond + previousX,
						(int) (getHeight() - memData[x] / 105.0 * getHeight()) - 5);
				g.drawLine(previousX, (int) (getHeight() - previousY / 105.0 * getHeight()) - 6, widthPerSecond + previousX,
						(int) (getHeight() - memData[x] / 105.0 * getHeight()) - 6);
				g.drawLine(previousX, (int) (getHeight() - previousY / 105.0 * getHeight()) - 4, widthPerSecond + previousX,
						(int) (getHeight() - memData[x] / 105.0 * getHeight()) - 4);

				previousX = widthPerSecond + previousX;
				previousY = memData[x];



			}

			// With no inbound data the method stops here, so the outbound line, the baseline and
			// the percentage labels are skipped too.
			if (inData == null)
				return;

			previousX = 0;		
			previousY = 0;
			g.setColor(Color.blue);
			for (int x = 59; x >= 0; x--) {
				g.drawLine(previousX, (int) (getHeight() - previousY / 105.0 * getHeight()) - 6, widthPerSecond + previousX,
						(int) (getHeight() - inData[x] / 105.0 * getHeight()) - 6);
				g.drawLine(previousX, (int) (getHeight() - previousY / 105.0 * getHeight()) - 7, widthPerSecond + previousX,
						(int) (getHeight() - inData[x] / 105.0 * getHeight()) - 7);
				g.drawLine(previousX, (int) (getHeight() - previousY / 105.0 * getHeight()) - 5, widthPerSecond + previousX,
						(int) (getHeight() - inData[x] / 105.0 * getHeight()) - 5);

				previousX = widthPerSecond + previousX;
				previousY = inData[x];
			}

			previousX = 0;		
			previousY = 0;
			g.setColor(Color.red);
			for (int x = 59; x >= 0; x--) {
				g.drawLine(previousX, (int) (getHeight() - previousY / 105.0 * getHeight()) - 5, widthPerSecond + previousX,
						(int) (getHeight() - outData[x] / 105.0 * getHeight()) - 5);

				g.drawLine(previousX, (int) (getHeight() - previousY / 105.0 * getHeight()) - 6, widthPerSecond + previousX,
						(int) (getHeight() - outData[x] / 105.0 * getHeight()) - 6);
				g.drawLine(previousX, (int) (getHeight() - previousY / 105.0 * getHeight()) - 4, widthPerSecond + previousX,
						(int) (getHeight() - outData[x] / 105.0 * getHeight()) - 4);

				previousX = widthPerSecond + previousX;
				previousY = outData[x];
			}
			g.setColor(Color.black);
			// previousX now equals 60 steps, so the baseline spans exactly the plotted width.
			g.drawLine(0, getHeight() - 5, previousX, getHeight() - 5);

			g.drawString("100%", 0,10);
			g.drawString(" 0%", 0,getHeight()-15);
		}
	}

	/**
	 * Keeps references to the caller's arrays rather than copies, so later changes to them show on
	 * the next repaint.
	 */
	public void setData(int [] cpu, int[] in, int[] out, int[] mem, int[][] multiCpuHistory, int numCpu) {
		cpuData = cpu;
		inData = in;
		outData = out;
		memData = mem;
		time++;
		this.multiCpuHistory = multiCpuHistory;
		this.numCpu = numCpu;
		goodData=true;
	}
}
