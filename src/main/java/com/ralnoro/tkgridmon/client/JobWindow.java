package com.ralnoro.tkgridmon.client;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * The jobs view: one row per job on the grid, with User, Job Name, Port, Ranks, % CPU, % Memory
 * and Run Time columns. Like UserDataList, each column is its own single-selection list under a
 * header label, and a click on a row selects that row in every column.
 */
public class JobWindow
{
	static final String[] HEADERS = { "User", "Job Name", "Port", "Ranks", "% CPU", "% Memory", "Run Time" };
	// column widths of the text copies, as in the rank clipboard copies; the last column is not padded
	static final int[] WIDTHS = { 20, 20, 20, 20, 15, 20, 0 };

	JLabel cpuT;
	DefaultListModel<String> listModel1 = new DefaultListModel<String>();
	DefaultListModel<String> listModel2 = new DefaultListModel<String>();
	DefaultListModel<String> listModel3 = new DefaultListModel<String>();
	DefaultListModel<String> listModel4 = new DefaultListModel<String>();
	DefaultListModel<String> listModel5 = new DefaultListModel<String>();
	DefaultListModel<String> listModel6 = new DefaultListModel<String>();
	DefaultListModel<String> listModel7 = new DefaultListModel<String>();
	DefaultListModel<String>[] models;
	JList<String>[] lists;
	JPanel box;

	@SuppressWarnings("unchecked")
	public JobWindow()
	{
		models = new DefaultListModel[] { listModel1, listModel2, listModel3, listModel4, listModel5, listModel6, listModel7 };
		lists = new JList[models.length];
		// the row the table starts with, and keeps while there are no jobs
		setRow(0, "", "", "", "", "", "", "0");

		box = new JPanel();
		box.setLayout(new BoxLayout(box, BoxLayout.PAGE_AXIS));
		box.setBackground(Color.white);

		JPanel cpuRow = new JPanel();
		cpuRow.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		cpuRow.setBackground(Color.white);
		JLabel cpuCaption = new JLabel("Grid CPU:");
		cpuCaption.setFont(LocalMon.f);
		cpuT = new JLabel("");
		cpuT.setFont(LocalMon.f);
		cpuRow.add(cpuCaption);
		cpuRow.add(cpuT);
		cpuRow.setMaximumSize(new Dimension(5000, 25));

		JPanel header = new JPanel();
		header.setBackground(Color.white);
		header.setLayout(new BoxLayout(header, BoxLayout.LINE_AXIS));
		JPanel data = new JPanel();
		data.setBackground(Color.white);
		data.setLayout(new BoxLayout(data, BoxLayout.LINE_AXIS));

		MouseAdapter rowSelector = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent evt)
			{
				selectRow(((JList<?>) evt.getSource()).getSelectedIndex());
			}
		};
		for (int c = 0; c < models.length; c++)
		{
			JLabel title = new JLabel(HEADERS[c]);
			title.setFont(LocalMon.f);
			title.setMaximumSize(new Dimension(75, 25));
			JPanel col = new JPanel();
			col.setBackground(Color.white);
			col.setAlignmentY(Component.TOP_ALIGNMENT);
			col.setLayout(new BoxLayout(col, BoxLayout.PAGE_AXIS));
			col.add(title);
			header.add(col);

			lists[c] = new JList<String>(models[c]);
			lists[c].setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			lists[c].setFixedCellWidth(75);
			lists[c].addMouseListener(rowSelector);
			JPanel cola = new JPanel();
			cola.setAlignmentY(Component.TOP_ALIGNMENT);
			cola.setLayout(new BoxLayout(cola, BoxLayout.PAGE_AXIS));
			cola.add(lists[c]);
			data.add(cola);
		}

		// The header sits in its own scroll pane capped at 25 px tall, so it stays fixed above the
		// scrolling rows.
		JScrollPane fakeSP = new JScrollPane(header);
		fakeSP.setBackground(Color.white);
		fakeSP.setMaximumSize(new Dimension(5000, 25));
		JScrollPane listScrollPane = new JScrollPane(data);
		listScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		listScrollPane.setBackground(Color.white);

		box.add(cpuRow);
		box.add(fakeSP);
		box.add(listScrollPane);
	}

	public Component getPanel()
	{
		return box;
	}

	/**
	 * Entries 0 to count-disksRead-1 of the arrays are the jobs of this tick; user and job name come
	 * padded to 10 characters. Ranks, % CPU and % Memory come from the job's jobLabel.
	 */
	public void setData(String[] users, String[] jobNames, int[] ports, int[] runtimes, int count, int disksRead)
	{
		int rows = count - disksRead;
		for (int i = 0; i < rows; i++)
		{
			String user = users[i].trim(), job = jobNames[i].trim();
			String ranks = "", cpu = "", mem = "";
			jobLabel label = label(user + ": " + job + " " + ports[i]);
			ArrayList<TKGridMonProcess> processes = label == null ? null : label.ranks;
			if (processes != null && processes.size() > 0)
			{
				double cpuSum = 0, memSum = 0;
				for (TKGridMonProcess p : processes)
				{
					cpuSum += p.getCpuUsage() / p.getCpus();
					memSum += p.getMemUsed() * 100.0 / p.getMemTotal();
				}
				ranks = processes.size() + "";
				cpu = (int) (cpuSum / processes.size()) + "";
				mem = (int) (memSum / processes.size()) + "";
			}
			setRow(i, user, job, ports[i] + "", ranks, cpu, mem, runtimes[i] + "");
		}
		if (rows <= 0)
		{
			setRow(0, "", "", "", "", "", "", "0");
			rows = 1;
		}
		for (DefaultListModel<String> model : models)
		{
			while (model.getSize() > rows)
				model.remove(model.getSize() - 1);
		}
	}

	private void setRow(int row, String... cells)
	{
		for (int c = 0; c < models.length; c++)
		{
			if (row < models[c].getSize())
				models[c].set(row, cells[c]);
			else
				models[c].addElement(cells[c]);
		}
	}

	private void selectRow(int row)
	{
		for (JList<String> list : lists)
			list.setSelectedIndex(row);
	}

	/** the jobLabel key "user: job port" of a row */
	private String key(int row)
	{
		return listModel1.get(row) + ": " + listModel2.get(row) + " " + listModel3.get(row);
	}

	private static jobLabel label(String key)
	{
		for (jobLabel label : new ArrayList<jobLabel>(LocalMon.usersLabels))
		{
			if (key.equals(label.getName()))
				return label;
		}
		return null;
	}

	/** the table as text: a header line, then a line per row */
	String text()
	{
		String data = "";
		for (int c = 0; c < HEADERS.length; c++)
			data += HEADERS[c] + spaces(WIDTHS[c] - HEADERS[c].length());
		data += "\n";
		for (int row = 0; row < listModel1.getSize(); row++)
		{
			for (int c = 0; c < models.length; c++)
				data += models[c].get(row) + spaces(WIDTHS[c] - models[c].get(row).length());
			data += "\n";
		}
		return data;
	}

	public void printData()
	{
		System.out.print(text());
	}

	public void export()
	{
		StringSelection selection = new StringSelection(text());
		Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
	}

	/** selects the row of the job that has a rank with this pid, and scrolls to it */
	public void select(int pid)
	{
		for (int row = 0; row < listModel1.getSize(); row++)
		{
			jobLabel label = label(key(row));
			if (label == null || label.ranks == null)
				continue;
			for (TKGridMonProcess p : new ArrayList<TKGridMonProcess>(label.ranks))
			{
				if (p.getPid() == pid)
				{
					selectRow(row);
					for (JList<String> list : lists)
						list.ensureIndexIsVisible(row);
					return;
				}
			}
		}
	}

	/**
	 * Asks for an age in hours, then kills every rank of each listed job that has run at least that
	 * long and that belongs to the user running the monitor (or any job, for root).
	 */
	public void killOld()
	{
		String answer = JOptionPane.showInputDialog(null, "Kill the jobs that have run at least this many hours:",
				"Kill Old Processes", JOptionPane.QUESTION_MESSAGE);
		if (answer == null)
			return;
		double hours;
		try
		{
			hours = Double.parseDouble(answer.trim());
		} catch (NumberFormatException e)
		{
			JOptionPane.showMessageDialog(null, "\"" + answer + "\" is not a number of hours.", "Kill Old Processes",
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		for (int row = 0; row < listModel1.getSize(); row++)
		{
			jobLabel label = label(key(row));
			if (label != null && label.ranks != null && Integer.parseInt(listModel7.get(row)) >= hours * 3600
					&& isRootOrSame(listModel1.get(row)))
				label.killJob();
		}
	}

	/** a message with each user's jobs and ranks, and the totals */
	public void displayTotals()
	{
		Map<String, int[]> totals = new LinkedHashMap<String, int[]>();
		int jobs = 0, ranks = 0;
		for (int row = 0; row < listModel1.getSize(); row++)
		{
			if (listModel1.get(row).isEmpty())
				continue;
			int rowRanks = listModel4.get(row).isEmpty() ? 0 : Integer.parseInt(listModel4.get(row));
			if (!totals.containsKey(listModel1.get(row)))
				totals.put(listModel1.get(row), new int[2]);
			totals.get(listModel1.get(row))[0]++;
			totals.get(listModel1.get(row))[1] += rowRanks;
			jobs++;
			ranks += rowRanks;
		}
		String message = "";
		for (Map.Entry<String, int[]> user : totals.entrySet())
			message += user.getKey() + ": " + user.getValue()[0] + " jobs, " + user.getValue()[1] + " ranks\n";
		message += "Total: " + jobs + " jobs, " + ranks + " ranks";
		JOptionPane.showMessageDialog(null, message, "Totals", JOptionPane.INFORMATION_MESSAGE);
	}

	/** true when the user running the monitor (LocalMon.userName, read at start) is root or the given user */
	static boolean isRootOrSame(String targetUserName)
	{
		return LocalMon.userName.equals("root") || LocalMon.userName.equals(targetUserName.trim());
	}

	String spaces(int n)
	{
		String x = "";
		for (int y = 0; y < n; y++)
			x += " ";
		return x;
	}
}
