package com.ralnoro.tkgridmon.client;

import static java.awt.event.MouseEvent.BUTTON1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Label;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JMenuItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The jobs' end: old jobs killed from the jobs view, then the grid itself lost. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LostGridTest
{
	static Process old;

	@BeforeClass
	public static void start() throws Exception
	{
		old = Grid.job("old", 5301);
		Program.start();
	}

	@AfterClass
	public static void stop()
	{
		Grid.stopJobs();
	}

	@Test
	public void a_killOldProcessesKillsTheJobsOfThatAge() throws Exception
	{
		Program.job("old", 5301, 1);
		// The job must show a run time other than "0" before its age is judged.
		Grid.waitFor("a run time", 20, () -> !LocalMon.jobWindow.listModel7.get(0).equals("0"));
		JMenuItem killOld = Program.item(LocalMon.newJobFrame.getJMenuBar(), "Kill Old Processes...");
		Program.clickLater(killOld, BUTTON1);
		Dialogs.answer("1", "OK");
		// waitFor returning false means the job did not exit within 3 seconds.
		assertFalse("a job younger than an hour was killed", old.waitFor(3, TimeUnit.SECONDS));
		Program.clickLater(killOld, BUTTON1);
		// 0.0001 of an hour is 0.36 seconds, so the running job now counts as old.
		Dialogs.answer("0.0001", "OK");
		assertTrue("the old job lives on", old.waitFor(20, TimeUnit.SECONDS));
	}

	@Test
	public void b_aStoppedMonitorShowsTheLostConnection() throws Exception
	{
		LocalMon.manager.tkgridmonProcess.destroy();
		Grid.waitFor("the lost connection", 20, () -> LocalMon.ConnectionLost.isShowing());
		assertNotNull(Dialogs.find(LocalMon.ConnectionLost, Label.class, "Connection to grid lost"));
		assertEquals(JFrame.EXIT_ON_CLOSE, LocalMon.ConnectionLost.getDefaultCloseOperation());
	}
}
