package com.ralnoro.tkgridmon.client;

import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.Arrays;

import javax.swing.SwingUtilities;

/**
 * LocalMon in a JVM of its own, for LayoutTest: "close" places the node view, picks the small
 * node width, saves two commands (one holding "size", a name of the config's), raises an
 * uncaught error and closes the view; "show" prints what the start restored.
 */
public class LayoutRun
{
	public static void main(String[] args) throws Exception
	{
		LocalMon.main(Arrays.copyOfRange(args, 1, args.length));
		Grid.waitFor("the node view", 60, () -> LocalMon.mainFrame != null && LocalMon.mainFrame.isShowing());
		if (args[0].equals("show"))
		{
			// the start reads the config's last line, the saved commands, after it shows the view
			Grid.waitFor("the saved commands", 10, () -> !LocalMon.savedCommands.isEmpty());
			Rectangle b = LocalMon.mainFrame.getBounds();
			System.out.println("restored " + b.x + " " + b.y + " " + b.width + " " + b.height + " size "
					+ LocalMon.nodeSizeSelection + " commands " + LocalMon.savedCommands);
			System.exit(0);
		}
		SwingUtilities.invokeAndWait(() -> LocalMon.mainFrame.setBounds(150, 120, 420, 330));
		Program.click(Program.item(LocalMon.mainFrame.getJMenuBar(), "Small"), MouseEvent.BUTTON1);
		LocalMon.savedCommands.add("uptime");
		LocalMon.savedCommands.add("df --output=size");
		Thread failing = new Thread(() -> {
			throw new IllegalStateException("an error for the log");
		});
		failing.start();
		failing.join();
		SwingUtilities.invokeLater(() -> LocalMon.mainFrame
				.dispatchEvent(new WindowEvent(LocalMon.mainFrame, WindowEvent.WINDOW_CLOSING)));
		Thread.sleep(30000);
		System.exit(3); // the program did not end
	}
}
