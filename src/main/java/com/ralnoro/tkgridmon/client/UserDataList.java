/*
 * Shows per-user CPU and memory percentages as three side-by-side single-selection lists under
 * clickable column headers, all held in the panel that getPanel returns. setData stores and
 * normalizes new arrays. sort then builds name/CPU/memory records and orders them by the column
 * last chosen, copy_data moves them into the sorted arrays, and update writes those arrays into
 * the list models. A header click only records the sort column and highlights that header; the new
 * order takes effect on the next setData.
 */
package com.ralnoro.tkgridmon.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Arrays;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class UserDataList extends Component
{
	String[] names = { "1", "2", "3", "4", "5" };
	double[] percents =
	{ 50, 20, 20, 5, 1 }, percentMems =
	{ 50, 70, 20, 60, 1 };
	long[] actualMems =
	{ 50, 70, 20, 60, 1 };
	double totalMem;

	DefaultListModel listModel1;
	DefaultListModel listModel2;
	DefaultListModel listModel3;
	JList list1;
	JList list2;
	JList list3;

	DefaultListModel listModel1a;
	DefaultListModel listModel2a;
	DefaultListModel listModel3a;
	JList list1a;
	JList list2a;
	JList list3a;

	JPanel box;

	JPanel col1;
	JPanel col2;
	JPanel col3;

	JPanel col1a;
	JPanel col2a;
	JPanel col3a;

	JScrollPane listScrollPane;
	double[] sortedPercentMems;
	String[] sortedNames;
	double[] sortedPercents;
	/**
	 * sort_arg is the column picked by header clicks (0 CPU, 1 username, 2 memory). sort_param is
	 * the copy that dataTether.compareTo reads during a sort. num_of_names is the index of the
	 * last collected entry.
	 */
	int sort_arg, sort_param, num_of_names;
	/**
	 * recent_sort makes update rewrite the rows by position once after each sort.
	 */
	boolean recent_sort = true, first_run = true;
	
	private static final long serialVersionUID = -843463815069684332L;
		
	Label username_header, cpu_header, mem_header;

	public UserDataList ()
	{
		num_of_names = 0;
		sort_arg = 0;
		sort_param = 0;
		box = new JPanel();
		box.setLayout(new BoxLayout(box, BoxLayout.PAGE_AXIS));
		
		col1 = new JPanel();
		col2 = new JPanel();
		col3 = new JPanel();

		col1a = new JPanel();
		col2a = new JPanel();
		col3a = new JPanel();

		col1.setBackground(Color.white);
		col2.setBackground(Color.white);
		col3.setBackground(Color.white);
		
		col1.setAlignmentY(Component.TOP_ALIGNMENT);
		col2.setAlignmentY(Component.TOP_ALIGNMENT);
		col3.setAlignmentY(Component.TOP_ALIGNMENT);
		col1a.setAlignmentY(Component.TOP_ALIGNMENT);
		col2a.setAlignmentY(Component.TOP_ALIGNMENT);
		col3a.setAlignmentY(Component.TOP_ALIGNMENT);
		
		setPreferredSize(new Dimension(250, 150));

		col1.setLayout(new BoxLayout(col1, BoxLayout.PAGE_AXIS));
		col2.setLayout(new BoxLayout(col2, BoxLayout.PAGE_AXIS));
		col3.setLayout(new BoxLayout(col3, BoxLayout.PAGE_AXIS));
		col1a.setLayout(new BoxLayout(col1a, BoxLayout.PAGE_AXIS));
		col2a.setLayout(new BoxLayout(col2a, BoxLayout.PAGE_AXIS));
		col3a.setLayout(new BoxLayout(col3a, BoxLayout.PAGE_AXIS));

		listModel1 = new DefaultListModel();
		list1 = new JList(listModel1);
		list1.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		listModel2 = new DefaultListModel();
		list2 = new JList(listModel2);
		list2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		listModel3 = new DefaultListModel();
		list3 = new JList(listModel3);
		list3.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		

		listModel1a = new DefaultListModel();
		list1a = new JList(listModel1a);
		list1a.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		listModel2a = new DefaultListModel();
		list2a = new JList(listModel2a);
		list2a.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		
		listModel3a = new DefaultListModel();
		list3a = new JList(listModel3a);
		list3a.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		username_header = new Label("Username");
		username_header.setFont(LocalMon.f);
		cpu_header = new Label("%CPU");
		cpu_header.setFont(LocalMon.f);
		mem_header = new Label("%Memory");
		mem_header.setFont(LocalMon.f);
		
		username_header.setMaximumSize(new Dimension(75,25));
		cpu_header.setMaximumSize(new Dimension(75,25));
		mem_header.setMaximumSize(new Dimension(75,25));
	
		list1.setFixedCellWidth(75);
		list2.setFixedCellWidth(75);
		list2.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		list3.setFixedCellWidth(75);
		
		list1a.setFixedCellWidth(75);
		list2a.setFixedCellWidth(75);
		list2a.setAlignmentY(Component.BOTTOM_ALIGNMENT);
		list3a.setFixedCellWidth(75);

		// A username click selects sort column 1, greys that header and whitens the others; the
		// CPU and memory listeners below do the same for columns 0 and 2.
		username_header.addMouseListener(new MouseListener(){

			public void mouseClicked(MouseEvent arg0)
			{
				sort_arg = 1;
				cpu_header.setBackground(Color.WHITE);
				username_header.setBackground(Color.LIGHT_GRAY);
				mem_header.setBackground(Color.WHITE);
			}

			public void mouseEntered(MouseEvent arg0) {}

			public void mouseExited(MouseEvent arg0) {}

			public void mousePressed(MouseEvent arg0) {}

			public void mouseReleased(MouseEvent arg0) {}}
			);
		// CPU starts highlighted to match the initial sort_arg of 0.
		cpu_header.setBackground(Color.LIGHT_GRAY);
		cpu_header.addMouseListener(new MouseListener(){

			public void mouseClicked(MouseEvent arg0)
			{
				sort_arg = 0;
				cpu_header.setBackground(Color.LIGHT_GRAY);
				username_header.setBackground(Color.WHITE);
				mem_header.setBackground(Color.WHITE);
			}

			public void mouseEntered(MouseEvent arg0) {}

			public void mouseExited(MouseEvent arg0) {}

			public void mousePressed(MouseEvent arg0) {}

			public void mouseReleased(MouseEvent arg0) {}
			}
		);
		mem_header.addMouseListener(new MouseListener(){

			public void mouseClicked(MouseEvent arg0)
			{
				sort_arg = 2;
				cpu_header.setBackground(Color.WHITE);
				username_header.setBackground(Color.WHITE);
				mem_header.setBackground(Color.LIGHT_GRAY);
			}

			public void mouseEntered(MouseEvent arg0) {}

			public void mouseExited(MouseEvent arg0) {}

			public void mousePressed(MouseEvent arg0) {}

			public void mouseReleased(MouseEvent arg0) {}
		}
		);
		list1a.setEnabled(false);
		list2a.setEnabled(false);
		list3a.setEnabled(false);
		
		// Clicking a row in any of the three lists selects the same index in the other two, so a
		// user's name, CPU and memory stay highlighted together.
		list1.addMouseListener(new MouseAdapter(){

			@Override
			public void mouseClicked(MouseEvent evt){
				list2.setSelectedIndex(list1.getSelectedIndex());
				list3.setSelectedIndex(list1.getSelectedIndex());
			}
		});
		list2.addMouseListener(new MouseAdapter(){

			@Override
			public void mouseClicked(MouseEvent evt){
				list1.setSelectedIndex(list2.getSelectedIndex());
				list3.setSelectedIndex(list2.getSelectedIndex());
			}
		});
		list3.addMouseListener(new MouseAdapter(){

			@Override
			public void mouseClicked(MouseEvent evt){
				list2.setSelectedIndex(list3.getSelectedIndex());
				list1.setSelectedIndex(list3.getSelectedIndex());
			}
		});

		col1.add(username_header);
		col2.add(cpu_header);
		col3.add(mem_header);
		col1a.add(list1);
		col2a.add(list2);
		col3a.add(list3);
		JPanel header = new JPanel();
		header.setBackground(Color.white);
		header.setLayout(new BoxLayout(header, BoxLayout.LINE_AXIS));
		header.add(col1);
		header.add(col2);
		header.add(col3);

		JPanel data = new JPanel();
		data.setBackground(Color.white);
		data.setLayout(new BoxLayout(data, BoxLayout.LINE_AXIS));
		data.add(col1a);
		data.add(col2a);
		data.add(col3a);
		
		// The header row sits in its own scroll pane capped at 25 px high, separate from the data
		// scroll pane, so scrolling the rows leaves the headings in place.
		JScrollPane fakeSP = new JScrollPane(header);
		fakeSP.setBackground(Color.white);
		fakeSP.setMaximumSize(new Dimension(5000,25));
		listScrollPane = new JScrollPane(data);
		listScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		listScrollPane.setBackground(Color.white);
		

		box.add(fakeSP);
		box.add(listScrollPane);
		box.setBackground(Color.white);

	}

	/**
	 * The arrays are kept by reference, and percents and actualmems are changed in place.
	 * actualmems must be at least as long as percents.
	 */
	public void setData(double[] percents, double[] percentmems,
			String[] names, long[] actualmems, long totalmem)
	{
		synchronized (this.names)
		{
			if (first_run)
			{
				first_run = false;
			}
			this.percents = percents;
			this.names = names;
			this.actualMems = actualmems;
			this.totalMem = totalmem;
			this.percentMems = percentmems;
			// Long division by 1048576 (2^20) truncates, so 3670016 becomes 3. Negative results
			// and negative CPU percents are then clamped to 0.
			for (int x = 0; x < this.percents.length; x++)
			{
				actualMems[x] = actualMems[x] / 1048576;
				actualMems[x] = (long)((int) (actualMems[x] * 10) / (double) 10);
				if (actualMems[x] < 0)
					actualMems[x] = 0;
				if (this.percents[x] < 0)
					this.percents[x] = 0;
			}

			// totalMem is a double, so it keeps a fraction before truncation to one decimal:
			// 1415578 / 1048576 is about 1.35, which becomes 1.3.
			totalMem /= 1048576;
			totalMem = (int) (totalMem * 10) / (double) 10;
			if (this.totalMem < 0)
				this.totalMem = 0;

			// Order matters, because update reads the sorted arrays that sort fills through
			// copy_data.
			sort();
			update();
		}
	}

	/**
	 * Ties one user's name, CPU percent and memory percent together, so sorting moves them as a
	 * unit.
	 */
	class dataTether implements Comparable
	{
		String username;
		double cpu;
		double mem;

		public dataTether()
		{
			username = "";
			cpu = 0.00;
			mem = 0.00;
		}

		/**
		 * Reads the outer sort_param. For 0 and 2 it puts higher CPU or memory first by comparing
		 * the argument's value to this one; for 1 it orders names ascending. Any other value
		 * treats all entries as equal.
		 */
		public int compareTo(Object arg)
		{
			switch (sort_param)
			{
			case 0:
			{
				return Double.compare(((dataTether) arg).cpu, cpu);
			}
			case 1:
			{
				return username.compareTo(((dataTether) arg).username);
			}
			case 2:
			{
				return Double.compare(((dataTether) arg).mem, mem);
			}
			}
			return 0;
		}
	}

	/**
	 * Collects entries up to the first null or empty name. num_of_names ends as the index of the
	 * last entry collected, so the sort range 0..num_of_names is inclusive. Sorting happens only
	 * when there are at least two entries; the entries are copied to the sorted arrays either way,
	 * so a shorter list replaces a longer one.
	 */
	private synchronized void sort()
	{
		// Reading the column once here means every comparison in one Arrays.sort uses the same
		// key, even if a header is clicked during the sort.
		sort_param = sort_arg;
		dataTether[] data = new dataTether[percents.length];
		{
			for (int x = 0; x < percents.length; x++)
			{
				if (names[x] == null || names[x].isEmpty())
					break;
				data[x] = new dataTether();
				data[x].username = names[x];
				data[x].cpu = percents[x];
				data[x].mem = percentMems[x];
				num_of_names = x;
			}
			dataTether[] old_data = new dataTether[data.length];
			for (int x = 0; x < data.length; x++)
				old_data[x] = data[x];
			if (num_of_names > 0)
			{
				if (data != null && data[0] != null)
				{
					Arrays.sort(data, 0, num_of_names + 1);
				}
			}
			recent_sort = true;
			copy_data(data);
		}
	}

	/**
	 * Allocates fresh sorted arrays sized to the input arrays, so slots past the last name stay
	 * null or 0.0. update treats the first null name as the end of the data.
	 */
	private synchronized void copy_data(dataTether[] data)
	{
		sortedNames = new String[names.length];
		sortedPercents = new double[percents.length];
		sortedPercentMems = new double[percents.length];
		for (int x = 0; x < data.length; x++)
		{
			// The stop test uses the unsorted names, whose count of leading non-empty names equals
			// the number of records sorted.
			if (names[x] == null || names[x].isEmpty())
				break;
			sortedNames[x] = data[x].username;
			sortedPercents[x] = data[x].cpu;
			sortedPercentMems[x] = data[x].mem;
		}
	}

	/**
	 * Does nothing until a sort has produced data. After a fresh sort, rows are overwritten by
	 * index or appended in sorted order, and rows past the last name removed. The second pass adds names not yet shown and updates
	 * values that differ. Names are stored with a leading space, so lookups must use the same
	 * prefix. Numbers are truncated to two decimals.
	 */
	private synchronized void update()
	{
		if (sortedNames == null)
			return;
		synchronized (sortedNames)
		{
			if (recent_sort)
			{
				int x = 0;
				for (; x < sortedNames.length; x++)
				{
					if (sortedNames[x] == null || sortedNames[x].isEmpty())
						break;
					if (x < listModel1.getSize())
					{
						listModel1.set(x, " " + sortedNames[x]);
						listModel2.set(x, (int) (sortedPercents[x] * 100)
								/ (double) 100);
						listModel3.set(x, (int) (sortedPercentMems[x] * 100)
								/ (double) 100);
					}
					else
					{
						listModel1.add(x, " " + sortedNames[x]);
						listModel2.add(x, (int) (sortedPercents[x] * 100)
								/ (double) 100);
						listModel3.add(x, (int) (sortedPercentMems[x] * 100)
								/ (double) 100);
					}
				}
				// rows past the last name are left from a longer list
				while (listModel1.getSize() > x)
				{
					listModel1.remove(x);
					listModel2.remove(x);
					listModel3.remove(x);
				}
				recent_sort = false;
			}
			// Finds each user's row by its space-prefixed name. Right after a positional rewrite
			// every name is found, so this pass only compares values.
			for (int x = 0; x < sortedNames.length; x++)
			{
				if (sortedNames[x] == null || sortedNames[x].isEmpty())
					break;
				if (!listModel1.contains(" " + sortedNames[x]))
				{
					listModel1.addElement(" " + sortedNames[x]);
					listModel2.addElement(sortedPercents[x]);
					listModel3.addElement(sortedPercentMems[x]);
				}
				else
				{
					// The cast holds because every value put in the model is a boxed double. The
					// stored value is truncated while sortedPercents is not, so a raw 12.345
					// compares unequal to the stored 12.34 and is written again as 12.34.
					if (Double.compare((Double) listModel2.get(listModel1
							.indexOf(" " + sortedNames[x])),
							sortedPercents[x]) != 0)
						listModel2.set(
								listModel1.indexOf(" " + sortedNames[x]),
								(int) (sortedPercents[x] * 100) / (double) 100);
					if (Double.compare((Double) listModel3.get(listModel1
							.indexOf(" " + sortedNames[x])),
							sortedPercentMems[x]) != 0)
						listModel3.set(
								listModel1.indexOf(" " + sortedNames[x]),
								(int) (sortedPercentMems[x] * 100)
										/ (double) 100);
				}
			}
		}
	}

	/**
	 * Callers must add this panel to their window; the lists and headers live in it, not in the
	 * UserDataList component itself.
	 */
	public Component getPanel()
	{
		return box;
	}
}
