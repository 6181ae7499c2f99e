/*
 * Feeds the running client node state through its connection manager instead of monitor records.
 * node() adds a node with memory, a current update time and no processes. Two tests replace
 * node1's processes and wait for the GUI to follow. Setup starts the program once, so all tests
 * share node1, the 48-CPU "wide" node and the client's state.
 */
package com.ralnoro.tkgridmon.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The update thread on nodes beyond this machine: the program runs on the stand-in grid, and two
 * more nodes are set into its connection manager as the monitor's records would set them.
 */
public class UpdateThreadTest
{
	static TKGridMonNode node1;

	@BeforeClass
	public static void start() throws Exception
	{
		Program.start();
		node1 = node("node1", 1, 1);
		node("wide", 2, 48);
	}

	static TKGridMonNode node(String name, int rank, int cpus) throws Exception
	{
		TKGridMonNode node = LocalMon.manager.getNode(name, rank, cpus);
		node.setMemTotal(1000);
		node.setLastUpdateTime(System.currentTimeMillis());
		node.setProcessInfo(new TKGridMonProcess[0]);
		return node;
	}

	/**
	 * Every record is on host node1 with a memory total of 1000, and disks use port and pid 0.
	 */
	static TKGridMonProcess process(String userID, int port, int pid, int nice)
	{
		TKGridMonProcess p = new TKGridMonProcess(userID);
		p.setHostName("node1");
		p.setPort(port);
		p.setPid(pid);
		p.setNice(nice);
		p.setMemTotal(1000);
		return p;
	}

	@Test
	public void aNewJobAfterADiskKeepsItsOwnPid() throws Exception
	{
		String disk = "/home 0", job = "alice: new 5008";
		HashMap<String, String> order = new HashMap<String, String>();
		order.put(job, job);
		order.put(disk, disk);
		// This is a precondition: the test covers a disk iterated before the job only if HashMap
		// puts that key first, so it fails here on a JVM that orders them otherwise.
		assertEquals("the disk comes first in the job map", Arrays.asList(disk, job), Arrays.asList(order.keySet().toArray()));

		node1.setProcessInfo(new TKGridMonProcess[] { process("/home", 0, 0, 0), process("alice: new", 5008, 4242, 5) });
		jobLabel[] late = new jobLabel[1];
		Grid.waitFor("the new job", 20, () -> {
			for (jobLabel label : LocalMon.usersLabels.toArray(new jobLabel[0]))
				if (label.getName().equals(job))
					late[0] = label;
			return late[0] != null;
		});
		// The label must carry the job's pid 4242 and nice 5, not the disk's zeros.
		assertEquals(4242, late[0].getPid());
		assertEquals(5, late[0].getNice());
	}

	/** waits for the label of the disk to be shown, or hidden */
	static void disk(String name, boolean shown) throws Exception
	{
		Grid.waitFor(name + (shown ? " shown" : " hidden"), 20, () -> {
			for (Component label : LocalMon.diskPane.getComponents())
				if (((DiskLabel) label).name.equals(name) && label.isVisible() == shown)
					return true;
			return false;
		});
	}

	@Test
	public void aDiskGoneForATickIsShownWhenItComesBack() throws Exception
	{
		TKGridMonProcess[] scratch = { process("/scratch", 0, 0, 0) };
		node1.setProcessInfo(scratch);
		disk("/scratch", true);
		// One tick with no processes hides the label, and the next list must show it again.
		node1.setProcessInfo(new TKGridMonProcess[0]);
		disk("/scratch", false);
		node1.setProcessInfo(scratch);
		disk("/scratch", true);
	}

	@Test
	public void aNodeWiderThanTheWindowKeepsTheUpdatesGoing() throws Exception
	{
		Grid.waitFor("the wide node", 20, () -> LocalMon.nodes.size() == 3 && LocalMon.nodes.get(2).values != null);
		Program.click(Program.item(LocalMon.mainFrame.getJMenuBar(), "Large"), MouseEvent.BUTTON1);
		assertTrue("(48 cores + 4) * 6 px fit the window", LocalMon.nodeX + LocalMon.nodeXBuffer > LocalMon.clusterPanel.getWidth() + 1);
		// get() throws if no UpdateThread is alive.
		LocalMon.UpdateThread updater = (LocalMon.UpdateThread) Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t instanceof LocalMon.UpdateThread).findFirst().get();
		int tick = updater.counter;
		// Two more counter steps within 10 seconds show the loop survived the wide layout.
		Grid.waitFor("two more updates", 10, () -> updater.counter >= tick + 2);
	}
}
