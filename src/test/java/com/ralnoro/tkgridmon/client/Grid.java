package com.ralnoro.tkgridmon.client;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The stand-in grid of stubs/, and job processes on it. */
class Grid
{
	static final String INSTALL = new File("stubs/grid").getAbsolutePath();
	static final String SSH = new File("stubs/ssh").getAbsolutePath();
	static final String MONITOR = INSTALL + "/bin/tkgridmon";
	/** where the ssh client of the start words notes each command it is given */
	static final File SENT = new File("target/ssh-sent.txt");
	static final List<Process> started = new ArrayList<Process>();

	static String host() throws Exception
	{
		return new String(Files.readAllBytes(Paths.get("/proc/sys/kernel/hostname"))).trim();
	}

	/** LocalMon's start words for the stand-in grid */
	static List<String> args() throws Exception
	{
		List<String> args = new ArrayList<String>();
		args.add("Gridhost=" + host());
		args.add("GridInstall=" + INSTALL);
		args.add("TKsshPath=" + ssh());
		args.add(MONITOR);
		return args;
	}

	/** stubs/ssh behind a script that first notes the command in SENT, which starts empty */
	static String ssh() throws Exception
	{
		SENT.delete();
		File script = new File("target/ssh");
		Files.write(script.toPath(), ("#!/bin/sh\necho \"$*\" >> " + SENT.getAbsolutePath() + "\nexec " + SSH + " \"$@\"\n").getBytes());
		script.setExecutable(true);
		return script.getAbsolutePath();
	}

	/** the commands that the ssh client was given so far, a line each */
	static String sent() throws Exception
	{
		return SENT.exists() ? new String(Files.readAllBytes(SENT.toPath())) : "";
	}

	/** a rank of a job: a process with TKGRID_JOB, TKGRID_PORT and the given TKGRID_ variables ("RANK=1", ...) */
	static Process job(String name, int port, String... vars) throws Exception
	{
		ProcessBuilder pb = new ProcessBuilder("sleep", "1000");
		pb.environment().put("TKGRID_JOB", name);
		pb.environment().put("TKGRID_PORT", port + "");
		for (String var : vars)
			pb.environment().put("TKGRID_" + var.substring(0, var.indexOf('=')), var.substring(var.indexOf('=') + 1));
		Process p = pb.start();
		started.add(p);
		return p;
	}

	static void stopJobs()
	{
		for (Process p : started)
			p.destroyForcibly();
	}

	/** the cores of this machine, as /proc/stat lists them */
	static long cores() throws Exception
	{
		return Files.readAllLines(Paths.get("/proc/stat")).stream().filter(l -> l.matches("cpu\\d+ .*")).count();
	}

	/**
	 * runs a main class of the program or its tests in a JVM of its own, HOME set to home, with the
	 * first words, then LocalMon's start words; returns what it printed, then its exit code
	 */
	static String[] launch(File home, String mainClass, boolean display, String... first) throws Exception
	{
		File out = File.createTempFile("out", ".txt", home);
		List<String> command = new ArrayList<String>();
		command.add(System.getProperty("java.home") + "/bin/java");
		command.add("-cp");
		command.add(new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath());
		command.add(mainClass);
		command.addAll(Arrays.asList(first));
		command.addAll(args());
		ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(out);
		pb.environment().put("HOME", home.getPath());
		if (!display)
			pb.environment().remove("DISPLAY");
		Process p = pb.start();
		if (!p.waitFor(120, TimeUnit.SECONDS))
			throw new AssertionError(mainClass + " did not exit");
		return new String[] { new String(Files.readAllBytes(out.toPath())), p.exitValue() + "" };
	}

	static void waitFor(String what, int seconds, BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(200);
		}
	}
}
