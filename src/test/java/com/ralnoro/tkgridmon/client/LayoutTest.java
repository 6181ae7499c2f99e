package com.ralnoro.tkgridmon.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Closing the last view keeps the layout in HOME, and the next start restores it. */
public class LayoutTest
{
	static File home;

	static String run(String mode) throws Exception
	{
		File out = new File(home, mode + ".txt");
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-cp");
		command.add(new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath());
		command.add(LayoutRun.class.getName());
		command.add(mode);
		command.addAll(Grid.args());
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out);
		pb.environment().put("HOME", home.getPath());
		Process p = pb.start();
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		String printed = new String(Files.readAllBytes(out.toPath()));
		assertEquals(printed, 0, p.exitValue());
		return printed;
	}

	@Test
	public void theLayoutIsKeptAndRestored() throws Exception
	{
		home = Files.createTempDirectory("home").toFile();
		run("close");
		String config = new String(Files.readAllBytes(new File(home, "GridmonConfig.txt").toPath()));
		assertTrue(config, config.startsWith("size 1\nmainpanel 150 120 420 330\n"));
		assertTrue(config, config.endsWith("activeWindow=NodeView\nSavedCommands=[uptime]\n"));
		String errors = new String(Files.readAllBytes(new File(home, "GridmonErrors.txt").toPath()));
		assertTrue(errors, errors.startsWith("java.lang.IllegalStateException: an error for the log\n"));

		String shown = run("show");
		assertTrue(shown, shown.contains("restored 150 120 420 330 size 1 commands [uptime]"));
	}
}
