/*
 * Runs LayoutRun twice in JVMs of their own that share one HOME: "close" must leave
 * GridmonConfig.txt and GridmonErrors.txt there, and "show" must restore the bounds, node size and
 * saved commands from them.
 */
package com.ralnoro.tkgridmon.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Closing the last view keeps the layout in HOME, and the next start restores it. */
public class LayoutTest
{
	static File home;

	static String run(String mode) throws Exception
	{
		String[] run = Grid.launch(home, LayoutRun.class.getName(), true, mode);
		assertEquals(run[0], "0", run[1]);
		return run[0];
	}

	@Test
	public void theLayoutIsKeptAndRestored() throws Exception
	{
		home = Files.createTempDirectory("home").toFile();
		run("close");
		String config = new String(Files.readAllBytes(new File(home, "GridmonConfig.txt").toPath()));
		// size 1 is the Small width LayoutRun picks, followed by the bounds it set.
		assertTrue(config, config.startsWith("size 1\nmainpanel 150 120 420 330\n"));
		assertTrue(config, config.endsWith("activeWindow=NodeView\nSavedCommands=[uptime, df --output=size]\n"));
		String errors = new String(Files.readAllBytes(new File(home, "GridmonErrors.txt").toPath()));
		assertTrue(errors, errors.startsWith("java.lang.IllegalStateException: an error for the log\n"));

		String shown = run("show");
		assertTrue(shown, shown.contains("restored 150 120 420 330 size 1 commands [uptime, df --output=size]"));
	}
}
