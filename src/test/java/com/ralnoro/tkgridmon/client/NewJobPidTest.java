package com.ralnoro.tkgridmon.client;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;

/** A job that appears after a disk in the update thread's job map takes its own pid and nice. */
public class NewJobPidTest
{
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
		assertEquals("the disk comes first in the job map", Arrays.asList(disk, job), Arrays.asList(order.keySet().toArray()));

		// the program up without a monitor, and an update thread fed a node with that disk and job
		new File(System.getenv("HOME")).mkdirs();
		LocalMon.main(new String[] { "Gridhost=" + Grid.host(), "GridInstall=" + Grid.INSTALL, "TKsshPath=" + Grid.SSH, "/bin/true" });
		Grid.waitFor("the windows", 30, () -> LocalMon.manager != null);
		TKGridMonNode node = new TKGridMonNode("node1", 0, 1);
		node.setProcessInfo(new TKGridMonProcess[] { process("/home", 0, 0, 0), process("alice: new", 5008, 4242, 5) });
		LocalMon.UpdateThread updater = new LocalMon.UpdateThread();
		updater.setManager(new TKGridMonConnectionManager()
		{
			public int getNodeCount()
			{
				return 1;
			}

			public TKGridMonNode[] getCopyOfNodes()
			{
				return new TKGridMonNode[] { node };
			}
		});
		updater.start();
		jobLabel[] late = new jobLabel[1];
		Grid.waitFor("the new job", 20, () -> {
			for (jobLabel label : LocalMon.usersLabels.toArray(new jobLabel[0]))
				if (label.getName().equals(job))
					late[0] = label;
			return late[0] != null;
		});
		assertEquals(4242, late[0].getPid());
		assertEquals(5, late[0].getNice());
	}
}
