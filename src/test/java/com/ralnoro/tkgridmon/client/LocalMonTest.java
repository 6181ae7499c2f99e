/*
 * Works the program as a user would, through menus, popups and dialogs, against jobs started
 * before it. Every test shares the one program from start and LocalMon's static state, so each
 * test that kills, suspends or renices either works on jobs of its own or puts back what it
 * changed: victim, rk, the ra pair and the 31-rank big job are each killed by a single test, while
 * the two sim ranks are only suspended then resumed, or reniced and reset.
 */
package com.ralnoro.tkgridmon.client;

import static java.awt.event.MouseEvent.BUTTON1;
import static java.awt.event.MouseEvent.BUTTON3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The program as a user works it, started on the stand-in grid with a few jobs running. */
public class LocalMonTest
{
	static String host, user = System.getProperty("user.name");
	/**
	 * Processes whose pids or ends the tests check.
	 */
	static Process sim0, sim1, victim, rk;
	static List<Process> ra = new ArrayList<Process>(), big = new ArrayList<Process>();

	@BeforeClass
	public static void start() throws Exception
	{
		host = Grid.host();
		// Two ranks of one job, sim on port 5001; the first rank tile must show rank 0's pid.
		sim0 = Grid.job("sim", 5001, "RANK=0");
		sim1 = Grid.job("sim", 5001, "RANK=1");
		victim = Grid.job("victim", 5002);
		rk = Grid.job("rk", 5003);
		for (int i = 0; i < 2; i++)
			ra.add(Grid.job("ra", 5004));
		// 31 ranks of one job, all of which Kill Job must end.
		for (int i = 0; i < 31; i++)
			big.add(Grid.job("big", 5006));
		Program.start();
	}

	@AfterClass
	public static void stop()
	{
		Grid.stopJobs();
	}

	static JMenuBar menu()
	{
		return LocalMon.mainFrame.getJMenuBar();
	}

	/**
	 * The one node of this grid.
	 */
	static nodeDisplay node()
	{
		return LocalMon.nodes.get(0);
	}

	/** the rank tile of a job in the node's rank window, which it opens */
	static NodeRank tile(String job) throws Exception
	{
		Program.click(Program.item(node().popup, "Show Ranks on Node"), BUTTON1);
		NodeRank[] found = new NodeRank[1];
		// Tiles appear as the monitor reports; a tile counts only once its tooltip is set. The
		// loop keeps the last match, so for the two sim ranks either tile may be returned.
		Grid.waitFor("the tile of " + job, 20, () -> {
			for (int i = 0; i < node().nodeRankPanel.getComponentCount(); i++)
			{
				NodeRank tile = (NodeRank) node().nodeRankPanel.getComponent(i);
				if (job.equals(tile.Job) && tile.getToolTipText() != null)
					found[0] = tile;
			}
			return found[0] != null;
		});
		return found[0];
	}

	@Test
	public void startConnectsAndReadsTheNodeAndItsJobs() throws Exception
	{
		assertTrue(LocalMon.manager.isStarted);
		assertEquals(host, node().getName());
		// The sim job must have been read with both of its ranks.
		assertEquals(2, Program.job("sim", 5001, 2).ranks.size());
	}

	@Test
	public void nodeViewShowsTheNodeAndTakesANewWidth() throws Exception
	{
		// The title counts the machines, one on this grid.
		Grid.waitFor("the title", 10, () -> LocalMon.mainFrame.getTitle().equals("Grid Monitor - 1 Machines"));
		Grid.waitFor("the node's figures", 10, () -> node().getToolTipText().contains("CPU[0]"));
		long cores = Grid.cores();
		assertEquals(cores, node().values.length);
		String tip = node().getToolTipText();
		assertTrue(tip, tip.contains("Memory (Light Blue)"));
		Program.click(Program.item(menu(), "Large"), BUTTON1);
		assertEquals(3, LocalMon.nodeSizeSelection);
		// Large is selection 3, and the width is (cores + 4) * 3 * 2 but at least 50: 8 cores give
		// 72, while 4 cores give 48, which rises to 50.
		assertEquals(Math.max(50, (cores + 4) * 3 * 2), node().getPreferredSize().width);
	}

	@Test
	public void nodeAndGridHistory() throws Exception
	{
		Program.click(Program.item(node().popup, "Show History Graph"), BUTTON1);
		assertTrue(node().graphWindow.isShowing());
		assertEquals(host + " CPU History", node().graphWindow.getTitle());
		Program.click(Program.item(menu(), "Show Grid History"), BUTTON1);
		Program.frame("Grid History");
	}

	@Test
	public void jobsViewListsTheJobsAndItsMenuWorks() throws Exception
	{
		Program.job("sim", 5001, 2);
		Program.click(Program.item(menu(), "Show Jobs on Grid"), BUTTON1);
		Program.frame("Jobs on GridHost: " + host);
		// The grid CPU label reads like " 37%", with a leading space.
		Grid.waitFor("the grid CPU", 10, () -> LocalMon.jobWindow.cpuT.getText().matches(" \\d+%"));
		// The row: this user, sim, port 5001 and 2 ranks.
		Grid.waitFor("sim's row", 10, () -> LocalMon.jobWindow.text().matches("(?s).*\\n" + user + " +sim +5001 +2 .*"));

		JMenuBar jobMenu = LocalMon.newJobFrame.getJMenuBar();
		Program.click(Program.item(jobMenu, "Export list to clipboard"), BUTTON1);
		assertTrue(Program.clipboard(), Program.clipboard().matches("User +Job Name.*\\n(?s).*sim +5001 +2 .*"));
		// Display Totals shows a modal dialog, so the click is queued, and Dialogs.answer closes
		// that dialog and returns its message.
		Program.clickLater(Program.item(jobMenu, "Display Totals"), BUTTON1);
		String totals = Dialogs.answer(null, "OK");
		assertTrue(totals, totals.matches("(?s)" + user + ": \\d+ jobs, \\d+ ranks\\n.*Total: \\d+ jobs, \\d+ ranks"));
		Program.click(Program.item(jobMenu, "Show Node View"), BUTTON1);
		assertTrue(LocalMon.mainFrame.isShowing());
	}

	@Test
	public void jobsViewRedrawsWhatItsMenuCovered() throws Exception
	{
		Program.click(Program.item(menu(), "Show Jobs on Grid"), BUTTON1);
		Program.frame("Jobs on GridHost: " + host);
		Robot robot = new Robot();
		// Component 1 of the box is the scroll pane with the column captions, between the grid CPU
		// row and the rows.
		Component captions = LocalMon.jobWindow.box.getComponent(1);
		Supplier<int[]> shot = () -> {
			Rectangle r = new Rectangle(captions.getLocationOnScreen(), captions.getSize());
			return robot.createScreenCapture(r).getRGB(0, 0, r.width, r.height, null, 0, r.width);
		};
		// The captions count as drawn once some pixel's blue channel is under 64, dark text on the
		// white background.
		Grid.waitFor("the captions", 10, () -> Arrays.stream(shot.get()).anyMatch(rgb -> (rgb & 0xff) < 64));
		int[] drawn = shot.get();
		JMenu jobMenu = LocalMon.newJobFrame.getJMenuBar().getMenu(0);
		// Opening the menu must change the captured pixels, and choosing an item must bring back
		// exactly the first capture, so the captions under the menu have been drawn again.
		press(robot, jobMenu);
		Grid.waitFor("the job menu over the captions", 10, () -> !Arrays.equals(drawn, shot.get()));
		Thread.sleep(1000); // open a moment, as a user's menu is
		press(robot, Program.item(jobMenu, "Export list to clipboard"));
		Grid.waitFor("the captions drawn again", 10, () -> Arrays.equals(drawn, shot.get()));
	}

	/** a click of the real pointer in the middle of a showing component */
	static void press(Robot robot, Component c)
	{
		// The component must be showing to have a location on screen.
		Point p = c.getLocationOnScreen();
		robot.mouseMove(p.x + c.getWidth() / 2, p.y + c.getHeight() / 2);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	@Test
	public void ranksOnANodeScaleAndCopy() throws Exception
	{
		NodeRank sim = tile("sim");
		Program.frame("Ranks on " + host);
		// A right click sets the tile's target to the pid of one of the two sim ranks.
		Program.click(sim, BUTTON3);
		assertTrue(sim.target == sim0.pid() || sim.target == sim1.pid());
		assertTrue(sim.getToolTipText(), sim.getToolTipText().contains("PID: " + sim.target));
		Program.click(Program.item(node().nodeRankWindow.getJMenuBar(), "One CPU"), BUTTON1);
		// One CPU turns full scale off on the tile.
		Grid.waitFor("one-CPU scaling", 10, () -> !sim.fullScale);
		Program.click(Program.item(node().nodeRankWindow.getJMenuBar(), "Copy to Clipboard"), BUTTON1);
		assertTrue(Program.clipboard(), Program.clipboard().matches("Username +Job Name +ID +Run Time(?s).*\\n" + user + " + sim +\\d+ .*"));
	}

	@Test
	public void nodeRankActions() throws Exception
	{
		NodeRank tile = tile("victim");
		Program.click(tile, BUTTON3);
		// Show in Job View selects, in the jobs view, the row of the job this rank belongs to.
		Program.click(Program.item(tile.popup, "Show in Job View"), BUTTON1);
		int row = LocalMon.jobWindow.lists[0].getSelectedIndex();
		assertEquals("victim", LocalMon.jobWindow.listModel2.get(row));

		Program.click(Program.item(tile.popup, "Copy to Clipboard"), BUTTON1);
		assertTrue(Program.clipboard(), Program.clipboard().contains(" victim"));
		Program.xtermOpens(() -> Program.choose(Program.item(tile.popup, "XTerm")));
		Program.click(Program.item(tile.popup, "Execute Commands"), BUTTON1);
		Program.frame("Commands on " + host + ", pid: " + victim.pid());

		// Kill Rank must end the victim process within 20 seconds, and no command given to the ssh
		// client may carry GRIDRSHCOMMAND=null.
		Program.click(Program.item(tile.popup, "Kill Rank"), BUTTON1);
		assertTrue("the rank was not killed", victim.waitFor(20, TimeUnit.SECONDS));
		assertFalse(Grid.sent(), Grid.sent().contains("GRIDRSHCOMMAND=null"));
	}

	@Test
	public void commandsRunThroughTheGridsSsh() throws Exception
	{
		NodeRank tile = tile("sim");
		Program.click(tile, BUTTON3);
		Program.click(Program.item(tile.popup, "Execute Commands"), BUTTON1);
		CustomCommandUI ui = Dialogs.find(Program.frame("Commands on " + host + ", pid: " + tile.target), CustomCommandUI.class, null);
		// %p stands for the rank's pid and %d for DISPLAY, so the output window is titled "echo
		// pid=<pid> on <DISPLAY>", and the output is complete at "Program Complete".
		SwingUtilities.invokeAndWait(() -> Dialogs.find(ui, JTextField.class, null).setText("echo pid=%p on %d"));
		Dialogs.press(Dialogs.find(ui, Button.class, "Add"));
		assertTrue(LocalMon.savedCommands.contains("echo pid=%p on %d"));
		Dialogs.press(Dialogs.find(ui, Button.class, "Execute"));
		String shown = "pid=" + tile.target + " on " + System.getenv("DISPLAY");
		JTextArea output = Dialogs.find(Program.frame("echo " + shown), JTextArea.class, null);
		Grid.waitFor("the command's output", 20, () -> output.getText().contains("Program Complete"));
		assertTrue(output.getText(), output.getText().contains(shown));

		// on a node there is no pid for %p
		Program.click(Program.item(node().popup, "Execute Commands"), BUTTON1);
		CustomCommandUI nodeUI = Dialogs.find(Program.frame("Commands on " + host), CustomCommandUI.class, null);
		SwingUtilities.invokeAndWait(() -> nodeUI.commandList.setSelectedValue("echo pid=%p on %d", false));
		// runcommand is queued because the warning it shows is modal; Dialogs.answer closes it.
		SwingUtilities.invokeLater(nodeUI::runcommand);
		assertTrue(Dialogs.answer(null, "OK").contains("only valid on indivual processes"));
	}

	@Test
	public void xtermOnANode() throws Exception
	{
		Program.xtermOpens(() -> Program.choose(Program.item(node().popup, "XTerm")));
	}

	@Test
	public void disksShowABarPerHost() throws Exception
	{
		Program.click(Program.item(menu(), "Show Disks"), BUTTON1);
		Program.frame("Disks");
		// An array of one, so the lambda can hand back the label it finds.
		DiskLabel[] root = new DiskLabel[1];
		Grid.waitFor("the disk /", 20, () -> {
			// Waits until the disk "/" has a bar whose tooltip is set; toArray gives a new array
			// to loop over.
			for (DiskLabel label : LocalMon.diskLabels.toArray(new DiskLabel[0]))
				if (label.name.equals("/"))
					root[0] = label;
			return root[0] != null && root[0].diskPane.getComponentCount() > 0
					&& ((DiskDisplay) root[0].diskPane.getComponent(0)).getToolTipText() != null;
		});
		Program.click(root[0], BUTTON1);
		Frame frame = Program.frame("/");
		DiskDisplay bar = Dialogs.find(frame, DiskDisplay.class, null);
		assertTrue(bar.getToolTipText(), bar.getToolTipText().contains("Disk Name: /<br>Host Name: " + host));
		// The length of what was sent so far, so only the ssh commands that follow are checked.
		int before = Grid.sent().length();
		Program.xtermOpens(() -> Program.choose(Program.item(bar.popup, "XTerm")));
		// through the grid head's own ssh.sh to the disk's host
		assertTrue(Grid.sent(), Grid.sent().substring(before).startsWith(host + " " + Grid.INSTALL + "/bin/ssh.sh " + host + " xterm -display "));
	}

	/** the pid that a rank tile's tooltip shows */
	static String pid(RankDisplay tile)
	{
		// Cuts the digits after "PID: " out of the tooltip.
		return tile.getToolTipText().replaceAll("(?s).*PID: (\\d+).*", "$1");
	}

	/** the first rank tile of a job, in the job's rank window, which it opens */
	static RankDisplay rankTile(String name, int port, int ranks) throws Exception
	{
		jobLabel job = Program.job(name, port, ranks);
		// A left click opens the job's rank window.
		Program.click(job, BUTTON1);
		return (RankDisplay) job.jobPane.getComponent(0);
	}

	@Test
	public void classicViewOpensAJobsRanks() throws Exception
	{
		Program.click(Program.item(menu(), "Show Classic Jobs View"), BUTTON1);
		Program.frame("Jobs");
		jobLabel sim = Program.job("sim", 5001, 2);
		// The label sits in the classic view's job pane.
		assertTrue(LocalMon.jobPane.isAncestorOf(sim));
		Program.click(sim, BUTTON1);
		assertTrue(sim.jobFrame.isShowing());
		assertEquals(2, sim.jobPane.getComponentCount());
		// The first tile must show the pid of rank 0's process.
		assertTrue(((RankDisplay) sim.jobPane.getComponent(0)).getToolTipText().contains("PID: " + sim0.pid()));
	}

	@Test
	public void classicViewLowersAJobsPriority() throws Exception
	{
		Process low = Grid.job("low", 5009);
		jobLabel job = Program.job("low", 5009, 1);
		Program.click(Program.item(menu(), "Show Classic Jobs View"), BUTTON1);
		Program.frame("Jobs");
		Program.click(job, BUTTON3);
		Program.click(Program.item(job.popup, "Decrease Priority"), BUTTON1);
		// In the /proc/<pid>/stat layout field 19 is the nice value; Decrease Priority takes it
		// from 0 to 1.
		Grid.waitFor("nice 1", 20, () -> Program.stat(low.pid(), 19).equals("1"));
	}

	@Test
	public void classicViewMovesTheRowsUpWhenAJobEnds() throws Exception
	{
		Process ends = Grid.job("ends", 5007);
		jobLabel ended = Program.job("ends", 5007, 1), sim = Program.job("sim", 5001, 2);
		Program.click(Program.item(menu(), "Show Classic Jobs View"), BUTTON1);
		Program.frame("Jobs");
		// The ends job's row sits above sim's; once its process dies, the rows below it move up.
		int y = sim.getY();
		assertTrue(ended.getY() < y);
		ends.destroyForcibly();
		Grid.waitFor("sim's row to move up", 10, () -> sim.getY() < y);
	}

	@Test
	public void killJobEndsEveryRankOfA31RankJob() throws Exception
	{
		jobLabel job = Program.job("big", 5006, 31);
		Program.click(Program.item(menu(), "Show Classic Jobs View"), BUTTON1);
		Program.frame("Jobs");
		Program.click(job, BUTTON3);
		Program.click(Program.item(job.popup, "Kill Job"), BUTTON1);
		for (Process p : big)
			assertTrue("a rank of the big job lives on", p.waitFor(20, TimeUnit.SECONDS));
		assertFalse(Grid.sent(), Grid.sent().contains("GRIDRSHCOMMAND=null"));
	}

	@Test
	public void rankTileActions() throws Exception
	{
		RankDisplay tile = rankTile("sim", 5001, 2);
		jobLabel sim = Program.job("sim", 5001, 2);
		Program.click(tile, BUTTON3);
		Program.click(Program.item(tile.popup, "Suspend"), BUTTON1);
		// Suspending from one tile stops every rank of the job: state T while stopped, then S,
		// sleeping, after Resume.
		Grid.waitFor("stopped ranks", 20, () -> Program.stat(sim0.pid(), 3).equals("T") && Program.stat(sim1.pid(), 3).equals("T"));
		Program.click(Program.item(tile.popup, "Resume"), BUTTON1);
		Grid.waitFor("running ranks", 20, () -> Program.stat(sim0.pid(), 3).equals("S") && Program.stat(sim1.pid(), 3).equals("S"));

		Program.click(Program.item(tile.popup, "Increase Priority"), BUTTON1);
		Grid.waitFor("nice -1", 20, () -> Program.stat(sim0.pid(), 19).equals("-1") && Program.stat(sim1.pid(), 19).equals("-1"));
		// Waits until the monitor's report of the first listed rank shows the new nice value.
		Grid.waitFor("the monitor to report it", 20, () -> sim.ranks.get(0).getNice() == -1);
		Program.click(Program.item(tile.popup, "Decrease Priority"), BUTTON1);
		Grid.waitFor("nice 0", 20, () -> Program.stat(sim0.pid(), 19).equals("0") && Program.stat(sim1.pid(), 19).equals("0"));
		assertFalse(Grid.sent(), Grid.sent().contains("GRIDRSHCOMMAND=null"));

		Program.click(Program.item(tile.popup, "Copy to Clipboard"), BUTTON1);
		assertTrue(Program.clipboard(), Program.clipboard().matches("Username +Job Name(?s).*\\n" + user + " + sim +" + pid(tile) + " .*"));
		Program.click(Program.item(tile.popup, "Execute Commands"), BUTTON1);
		Program.frame("Commands on " + host + ", pid: " + pid(tile));
		Program.xtermOpens(() -> Program.choose(Program.item(tile.popup, "XTerm")));
	}

	@Test
	public void rankTileKills() throws Exception
	{
		RankDisplay one = rankTile("rk", 5003, 1);
		Program.click(one, BUTTON3);
		// Kill Rank ends the one rk process.
		Program.click(Program.item(one.popup, "Kill Rank"), BUTTON1);
		assertTrue("Kill Rank", rk.waitFor(20, TimeUnit.SECONDS));

		RankDisplay first = rankTile("ra", 5004, 2);
		Program.click(first, BUTTON3);
		// Kill All Ranks from the first tile must end both ra processes.
		Program.click(Program.item(first.popup, "Kill All Ranks"), BUTTON1);
		for (Process p : ra)
			assertTrue("Kill All Ranks", p.waitFor(20, TimeUnit.SECONDS));
	}
}
