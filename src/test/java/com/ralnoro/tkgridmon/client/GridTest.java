/*
 * Starts the grid monitor under stubs/ on this machine, either through a
 * TKGridMonConnectionManager or by running LocalMon in a JVM of its own, and checks what it
 * reports against /proc and the job processes started here. The manager helper sets LocalMon's
 * static gridHost and gridInstall before it builds each manager. The processes that Grid.job
 * starts are all destroyed once, after the class.
 */
package com.ralnoro.tkgridmon.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Frame;
import java.awt.Label;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;

/** The monitor started on the stand-in grid, as LocalMon starts it. */
public class GridTest
{
	@AfterClass
	public static void stop()
	{
		Grid.stopJobs();
	}

	/**
	 * timeout is the connection timeout in seconds, the figure that the "failed to start within N
	 * seconds" messages below quote.
	 */
	static TKGridMonConnectionManager manager(String install, int timeout) throws Exception
	{
		LocalMon.gridHost = Grid.host();
		LocalMon.gridInstall = install;
		TKGridMonConnectionManager manager = new TKGridMonConnectionManager();
		manager.setStartCommand(Grid.MONITOR);
		manager.setConnectionTimeoutSeconds(timeout);
		manager.setUnresponsiveTimeoutSeconds(30);
		return manager;
	}

	/**
	 * Only the first node is read, as this grid has one host; null until the node and its process
	 * list arrive, so it can serve as a waitFor condition.
	 */
	static TKGridMonProcess find(TKGridMonConnectionManager manager, String userID)
	{
		TKGridMonNode node = manager.getNodes()[0];
		if (node != null && node.getProcessInfo() != null)
			for (TKGridMonProcess p : node.getProcessInfo())
				if (p.getUserID().equals(userID))
					return p;
		return null;
	}

	@Test
	public void theMonitorReportsThisMachineItsJobAndItsDisks() throws Exception
	{
		Process job = Grid.job("render", 5100, "RANK=3");
		String user = System.getProperty("user.name") + ": render";
		TKGridMonConnectionManager manager = manager(Grid.INSTALL, 60);
		manager.startTKGridMon(0);
		try
		{
			Grid.waitFor("the job's rank", 20, () -> find(manager, user) != null);
			TKGridMonNode node = manager.getNodes()[0];
			assertEquals(Grid.host(), node.getName());
			List<String> meminfo = Files.readAllLines(Paths.get("/proc/meminfo"));
			// Whitespace is collapsed, so a first /proc/meminfo line such as "MemTotal:   16384
			// kB" must equal "MemTotal: 16384 kB" built from the node's figure.
			assertEquals("MemTotal: " + node.getMemTotal() + " kB", meminfo.get(0).replaceAll("\\s+", " "));
			assertEquals(Grid.cores(), node.getCpuCount());

			TKGridMonProcess rank = find(manager, user);
			assertEquals(job.pid(), rank.getPid());
			assertEquals(5100, rank.getPort());
			assertEquals(3, rank.getRank());
			assertEquals(Grid.host(), rank.getHostName());

			// Each mount whose device is under /dev/ must come back as a disk entry with port 0
			// and its size in KiB: a 1 GiB file system gives 1073741824 / 1024 = 1048576.
			List<String> mounts = new ArrayList<String>();
			for (String line : Files.readAllLines(Paths.get("/proc/mounts")))
				if (line.startsWith("/dev/"))
					mounts.add(line.split(" ")[1]);
			assertTrue(mounts.size() > 0);
			for (String mount : mounts)
			{
				TKGridMonProcess disk = find(manager, mount);
				assertNotNull(mount, disk);
				assertEquals(0, disk.getPort());
				assertEquals(new File(mount).getTotalSpace() / 1024, disk.getMemTotal());
			}
		} finally
		{
			manager.shutdownNow();
			job.destroyForcibly();
		}
	}

	/** runs LocalMon as a program of its own with a new HOME; returns what it printed, then its exit code */
	static String[] run(boolean display, String... first) throws Exception
	{
		// A new HOME each time, so a config saved by one run is not read by the next.
		return Grid.launch(Files.createTempDirectory("home").toFile(), LocalMon.class.getName(), display, first);
	}

	@Test
	public void noUIPrintsTheJobTableAndExits() throws Exception
	{
		Grid.job("batch", 5200);
		String[] run = run(true, "-NoUI");
		assertEquals(run[0], "0", run[1]);
		// Columns are padded to 20 characters, so 16 spaces follow "User".
		assertTrue(run[0], run[0].contains("User                Job Name            Port"));
		assertTrue(run[0], run[0].matches("(?s).*\\n" + System.getProperty("user.name") + " +batch +5200 +1 .*"));
	}

	@Test
	public void withoutADisplayItStops() throws Exception
	{
		String[] run = run(false);
		// launch removes DISPLAY when display is false; without -NoUI the program then prints this
		// line and exits with 1.
		assertEquals("Gridmon requires the DISPLAY to be properly set.\n", run[0]);
		assertEquals("1", run[1]);
	}

	@Test
	public void aGridThatCannotBeEnumeratedGetsNoConnection() throws Exception
	{
		// The monitor's "Unable to enumerate grid" line goes to standard output, so System.out is
		// captured here and put back in finally.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try
		{
			manager(Grid.INSTALL + "/missing", 15).startTKGridMon(0);
			fail("connected to a grid that cannot be enumerated");
		} catch (IOException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("failed to start within 15 seconds"));
			Grid.waitFor("the monitor's message", 10, () -> out.toString().contains("Unable to enumerate grid"));
		} finally
		{
			System.setOut(old);
		}
		boolean failedToConnect = false;
		// The failure leaves a showing frame with an AWT label whose text, trailing space
		// included, is "Failed to connect ".
		for (Frame frame : Frame.getFrames())
			if (frame.isShowing() && frame.getComponentCount() > 0)
			{
				failedToConnect |= Dialogs.find(frame, Label.class, "Failed to connect ") != null;
			}
		assertTrue("no Failed to connect window", failedToConnect);
	}

	@Test
	public void aMonitorThatCannotStartGetsNoConnection() throws Exception
	{
		TKGridMonConnectionManager manager = manager(Grid.INSTALL, 2);
		manager.setStartCommand(Grid.INSTALL + "/bin/missing");
		try
		{
			manager.startTKGridMon(0);
			fail("connected to a monitor that cannot start");
		} catch (IOException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("failed to start within 2 seconds"));
		}
	}

	@Test
	public void aRecordWithANegativeRankCountIsRefused() throws Exception
	{
		// 64 bytes of node name padded with zeros, then three little-endian ints, 76 bytes in all;
		// the second int is the rank count and the third the CPU count, as the expected message
		// shows.
		java.nio.ByteBuffer record = java.nio.ByteBuffer.allocate(76).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		record.put("node1".getBytes()).position(64);
		record.putInt(0).putInt(-1).putInt(4);
		try
		{
			new TKGridMonConnectionManager().readRecord(new java.io.DataInputStream(new java.io.ByteArrayInputStream(record.array())));
			fail("a record with -1 ranks was read");
		} catch (IOException e)
		{
			assertEquals("Illegal record for node1: ranks -1, cpus 4", e.getMessage());
		}
	}
}
