/*
 * Feeds JobWindow through setData as LocalMon's update thread does, then checks its cells, pid
 * selection, printed text and killOld's error dialog. feed rebuilds LocalMon.usersLabels and a new
 * window before each test, since the window finds a job's ranks by name in that static list.
 */
package com.ralnoro.tkgridmon.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

import org.junit.Before;
import org.junit.Test;

/** The jobs view, fed as LocalMon's update thread feeds it. */
public class JobWindowTest
{
	JobWindow window;

	/**
	 * CPUs 4 and memory total 1000 are fixed, so a rank's % CPU is cpu / 4 and its % Memory is
	 * memUsed / 10.
	 */
	static TKGridMonProcess rank(String user, int pid, double cpu, int memUsed)
	{
		TKGridMonProcess p = new TKGridMonProcess(user);
		p.setHostName("node1");
		p.setPid(pid);
		p.setPort(5001);
		p.setCpuUsage(cpu);
		p.setCpus(4);
		p.setMemUsed(memUsed);
		p.setMemTotal(1000);
		return p;
	}

	@Before
	public void feed()
	{
		LocalMon.usersLabels = new ArrayList<jobLabel>();
		window = new JobWindow();
		// a job whose ranks have arrived, and one that appeared this tick
		jobLabel sim = new jobLabel("alice: sim 5001");
		sim.setName("alice: sim 5001");
		ArrayList<TKGridMonProcess> ranks = new ArrayList<TKGridMonProcess>();
		ranks.add(rank("alice: sim", 101, 100, 100));
		ranks.add(rank("alice: sim", 102, 300, 300));
		sim.updateRanks(ranks);
		LocalMon.usersLabels.add(sim);
		jobLabel fresh = new jobLabel("bob: fit 6000");
		fresh.setName("bob: fit 6000");
		LocalMon.usersLabels.add(fresh);
		// three keys, one of them a disk
		window.setData(new String[] { "alice     ", "bob       " }, new String[] { "sim       ", "fit       " },
				new int[] { 5001, 6000 }, new int[] { 7200, 0 }, 3, 1);
	}

	@Test
	public void rowsComeFromTheJobLabels()
	{
		assertEquals(2, window.listModel1.getSize());
		// Ranks 101 and 102 give CPU 100 / 4 = 25 and 300 / 4 = 75, mean 50, and memory 10 and 30
		// percent, mean 20.
		String[] alice = { "alice", "sim", "5001", "2", "50", "20", "7200" };
		String[] bob = { "bob", "fit", "6000", "", "", "", "0" };
		assertRow(window, 0, alice);
		assertRow(window, 1, bob);

		// the jobs end: one empty row with run time "0" stays, as -NoUI expects
		window.setData(new String[1000], new String[1000], new int[1000], new int[1000], 1, 1);
		// count equals disksRead, so rows is 0: the null arrays are never read, row 0 is reset to
		// the empty row and the second row is trimmed.
		assertRow(window, 0, new String[] { "", "", "", "", "", "", "0" });
		assertEquals(1, window.listModel7.getSize());
	}

	static void assertRow(JobWindow window, int row, String[] cells)
	{
		for (int c = 0; c < cells.length; c++)
			assertEquals(cells[c], window.models[c].get(row));
	}

	@Test
	public void selectFindsTheRowOfAPid()
	{
		// Rows are overwritten in place; this order puts the job holding pid 102 in row 1.
		window.setData(new String[] { "bob       ", "alice     " }, new String[] { "fit       ", "sim       " },
				new int[] { 6000, 5001 }, new int[] { 1, 7201 }, 2, 0);
		window.select(102);
		for (javax.swing.JList<String> list : window.lists)
			assertEquals(1, list.getSelectedIndex());
	}

	@Test
	public void printDataPadsTheColumns()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try
		{
			window.printData();
		} finally
		{
			System.setOut(old);
		}
		String[] lines = out.toString().split("\n");
		assertEquals(3, lines.length);
		// Each column is padded to its width, 15 for % CPU, and Run Time not at all.
		assertEquals("User                Job Name            Port                Ranks               % CPU          % Memory            Run Time", lines[0]);
		assertEquals("alice               sim                 5001                2                   50             20                  7200", lines[1]);
	}

	@Test
	public void killOldRefusesABadAge() throws Exception
	{
		// killOld blocks in a modal dialog, so it runs on another thread; "soon" fails to parse,
		// the error dialog is closed next, and get waits for killOld to return.
		CompletableFuture<Void> kill = CompletableFuture.runAsync(window::killOld);
		Dialogs.answer("soon", "OK");
		String message = Dialogs.answer(null, "OK");
		kill.get();
		assertTrue(message, message.contains("not a number"));
	}
}
