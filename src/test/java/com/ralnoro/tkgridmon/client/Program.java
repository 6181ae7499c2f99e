package com.ralnoro.tkgridmon.client;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/** LocalMon started in this JVM on the stand-in grid, and the ways a user works it. */
class Program
{
	static void start() throws Exception
	{
		new File(System.getenv("HOME")).mkdirs();
		LocalMon.main(Grid.args().toArray(new String[0]));
		Grid.waitFor("the node view", 60, () -> LocalMon.nodes != null && LocalMon.nodes.size() > 0
				&& LocalMon.nodes.get(0).values != null);
	}

	/** the jobLabel of a job once its ranks have arrived */
	static jobLabel job(String name, int port, int ranks) throws Exception
	{
		String key = System.getProperty("user.name") + ": " + name + " " + port;
		jobLabel[] found = new jobLabel[1];
		Grid.waitFor(key, 30, () -> {
			for (jobLabel label : LocalMon.usersLabels.toArray(new jobLabel[0]))
				if (label.getName().equals(key) && label.ranks != null && label.ranks.size() == ranks
						&& label.jobPane.getComponentCount() == ranks
						&& ((RankDisplay) label.jobPane.getComponent(ranks - 1)).getToolTipText() != null)
					found[0] = label;
			return found[0] != null;
		});
		return found[0];
	}

	/** the menu item with that text (blanks around it aside) under a menu bar, menu or popup */
	static JMenuItem item(MenuElement menu, String text)
	{
		for (MenuElement e : menu.getSubElements())
		{
			if (e instanceof JMenuItem && ((JMenuItem) e).getText().trim().equals(text))
				return (JMenuItem) e;
			JMenuItem found = item(e, text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** presses and releases a mouse button on a component, on the event thread */
	static void click(Component c, int button) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> mouse(c, button));
	}

	/** the same, without waiting: for actions that open a modal dialog */
	static void clickLater(Component c, int button)
	{
		SwingUtilities.invokeLater(() -> mouse(c, button));
	}

	private static void mouse(Component c, int button)
	{
		int mask = button == MouseEvent.BUTTON3 ? MouseEvent.BUTTON3_DOWN_MASK : MouseEvent.BUTTON1_DOWN_MASK;
		long now = System.currentTimeMillis();
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, now, mask, 1, 1, 1, false, button));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, now, 0, 1, 1, 1, false, button));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, now, 0, 1, 1, 1, false, button));
	}

	/** chooses an item that reacts to its action (the XTerm items) */
	static void choose(JMenuItem item) throws Exception
	{
		SwingUtilities.invokeAndWait(item::doClick);
	}

	static Frame frame(String title) throws Exception
	{
		Frame[] found = new Frame[1];
		Grid.waitFor("the window " + title, 20, () -> {
			for (Frame f : Frame.getFrames())
				if (f.isShowing() && title.equals(f.getTitle()))
					found[0] = f;
			return found[0] != null;
		});
		return found[0];
	}

	static String clipboard() throws Exception
	{
		return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
	}

	/** field n (from 1) of /proc/PID/stat, or "" once the process is gone */
	static String stat(long pid, int n)
	{
		try
		{
			String stat = new String(Files.readAllBytes(Paths.get("/proc/" + pid + "/stat")));
			return stat.substring(stat.lastIndexOf(')') + 2).split(" ")[n - 3];
		} catch (Exception e)
		{
			return "";
		}
	}

	static Set<String> xterms() throws Exception
	{
		Set<String> pids = new HashSet<String>();
		for (File proc : new File("/proc").listFiles())
			if (proc.getName().matches("\\d+") && comm(proc).equals("xterm"))
				pids.add(proc.getName());
		return pids;
	}

	private static String comm(File proc)
	{
		try
		{
			return new String(Files.readAllBytes(new File(proc, "comm").toPath())).trim();
		} catch (Exception e)
		{
			return "";
		}
	}

	/** runs the action and waits for a new xterm, which it then closes */
	static void xtermOpens(ThrowingRunnable action) throws Exception
	{
		Set<String> before = xterms();
		action.run();
		Grid.waitFor("an xterm", 20, () -> {
			try
			{
				Set<String> now = xterms();
				now.removeAll(before);
				for (String pid : now)
					new ProcessBuilder("kill", pid).start().waitFor();
				return !now.isEmpty();
			} catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
	}

	interface ThrowingRunnable
	{
		void run() throws Exception;
	}
}
