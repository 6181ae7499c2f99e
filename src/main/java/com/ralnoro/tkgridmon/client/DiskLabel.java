/*
 * Draws a group name as a small label that, when clicked, opens a window of DiskDisplay bars for
 * that group. updateData() keeps one bar per entry in the given list, using each entry's user id
 * as the disk name and its memory fields as used and total space. It then sizes the panel so the
 * bars wrap into rows. The same row arithmetic runs when the scroll pane is resized, so the panel
 * height follows the window width.
 */
package com.ralnoro.tkgridmon.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

public class DiskLabel extends Component
{
	private static final long serialVersionUID = 1L;
	JPopupMenu popup;
	JFrame diskFrame;
	JPanel diskPane;
	JScrollPane scroll;
	boolean active;
	String name;

	private ArrayList<TKGridMonProcess> disks;

	public DiskLabel(String name)
	{
		this.name = name;
		diskFrame = new JFrame();
		diskFrame.setSize(400, 200);
		diskFrame.setLocation(100, 100);

		diskPane = new JPanel();
		diskPane.setBackground(Color.white);
		 diskPane.setSize(500,500);
		scroll = new JScrollPane(diskPane);
		scroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		diskPane.setAlignmentX(LEFT_ALIGNMENT);
		// FlowLayout wraps the bars onto new rows; the preferred height set later lets the scroll
		// pane show every row.
		diskPane.setLayout(new FlowLayout(FlowLayout.LEFT));
		this.setMaximumSize(new Dimension(500, 25));
		scroll.addComponentListener(new ComponentListener()
		{

			@Override
			public void componentHidden(ComponentEvent e)
			{

			}

			@Override
			public void componentMoved(ComponentEvent e)
			{
			}

			@Override
			public void componentResized(ComponentEvent e)
			{
				// rows of 80px wide displays, 40px per row
				if (diskPane.getWidth() > 80)
				{
					// Rows = count / perRow + 1, where perRow = (width + 1) / 80; at width 250
					// perRow is 3, so 7 bars give 3 rows and 3 * 40 + 5 = 125px.
					int height = (diskPane.getComponentCount()
							/ ((diskPane.getWidth() + 1) / 80) + 1) * 40 + 5;
					// A count that fills its last row exactly would get an extra empty row, so one
					// row and 6px more are taken off: 6 bars at width 250 give 125 - 46 = 79px.
					if (diskPane.getComponentCount() % ((diskPane.getWidth() + 1) / 80) == 0)
						height -= (40 + 6);
					diskPane.setPreferredSize(new Dimension(diskFrame.getWidth() - 25, height));
					diskPane.setSize(new Dimension(diskFrame.getWidth() - 25, height));
				}

			}

			@Override
			public void componentShown(ComponentEvent e)
			{

			}

		});
		diskFrame.add(scroll);
		diskFrame.setTitle(name);
		diskPane.setName(name);

		setText(name);

		MouseListener popupListener = new PopupListener();
		this.addMouseListener(popupListener);
		popup = new JPopupMenu();

	}

	public void setText(String newName)
	{
		name = newName;
	}

	// Retrieve the text from this label
	private String getText()
	{
		return name;
	}

	public void paint(Graphics g)
	{
		g.setColor(Color.black);
		g.setFont(LocalMon.f);
		g.drawString(" " + this.getText(), 0, 12);
	}
	/**
	 * Opens the disk window on a left click and shows the popup menu on a right click.
	 */
	class PopupListener extends MouseAdapter
	{

		public void mousePressed(MouseEvent e)
		{

			// Left press and left release both make the disk window visible; a right press shows
			// the popup menu.
			if (e.getButton() == MouseEvent.BUTTON1)
			{
				diskFrame.setVisible(true);
			}
			if (e.getButton() == MouseEvent.BUTTON3)
			{
				popup.show(e.getComponent(), e.getX(), e.getY());
			}
		}

		public void mouseReleased(MouseEvent e)
		{

			if (e.getButton() == MouseEvent.BUTTON1)
			{
				diskFrame.setVisible(true);
			}

		}

	}

	/**
	 * Existing DiskDisplay components are reused by position, missing ones are added and surplus
	 * ones removed.
	 * userID serves as the disk name, and memUsed/memTotal as used/total.
	 */
	public void updateData(ArrayList<TKGridMonProcess> processes)
	{
		diskFrame.setTitle(name);
		disks = processes;
		// A null list leaves the existing bars untouched and also skips the removal loop below.
		if (processes != null)
			for (int x = 0; x < processes.size(); x++)
			{

				// A bar is created only when the panel has fewer than x + 1 children; the rank
				// passed in labels it only at creation.
				if (diskPane.getComponentCount() <= x)
					diskPane.add(new DiskDisplay(processes.get(x).getUserID()+"", this));
				((DiskDisplay) diskPane.getComponent(x)).setNumbers(processes.get(x).getUserID(),processes.get(x).getHostName(),processes.get(x).getMemUsed(),processes.get(x).getMemTotal());

			}
		// Bars past the last disk are removed.
		while (processes != null && diskPane.getComponentCount() > processes.size())
			diskPane.remove(diskPane.getComponentCount() - 1);
		// Same row sizing as the resize listener, so the height is right after the number of bars
		// changes.
		if (diskPane.getWidth() > 80)
		{
			int height = (diskPane.getComponentCount()
					/ ((diskPane.getWidth() + 1) / 80) + 1) * 40 + 5;
			if (diskPane.getComponentCount() % ((diskPane.getWidth() + 1) / 80) == 0)
				height -= (40 + 6);
			diskPane.setPreferredSize(new Dimension(diskFrame.getWidth() - 25, height));
			diskPane.setSize(new Dimension(diskFrame.getWidth() - 25, height));

		}

		diskPane.repaint();
	}
}
