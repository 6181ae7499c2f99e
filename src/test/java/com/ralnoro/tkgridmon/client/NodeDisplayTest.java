/*
 * Exercises nodeDisplay and UserDataList directly, without a grid. A tile must paint before any
 * record has arrived, and UserDataList.setData must order users by CPU and drop those missing from
 * a later call.
 */
package com.ralnoro.tkgridmon.client;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import org.junit.Test;

/** A node's tile before its first record, and the users table as the records come and go. */
public class NodeDisplayTest
{
	@Test
	public void aTilePaintsBeforeItsFirstRecord()
	{
		nodeDisplay node = new nodeDisplay(new Object());
		node.setName("node1");
		node.setSize(100, 70);
		// There is no assertion: the test passes if painting throws nothing.
		node.paint(new BufferedImage(100, 70, BufferedImage.TYPE_INT_RGB).createGraphics());
	}

	/** the table after setData with these users and CPU figures */
	static UserDataList table(UserDataList table, double[] cpu, String... users)
	{
		// Pads names with nulls and figures with zeros to 100 entries.
		String[] names = Arrays.copyOf(users, 100);
		table.setData(Arrays.copyOf(cpu, 100), new double[100], names, new long[100], 1000);
		return table;
	}

	@Test
	public void manyUsersWithTheSameCpuAreSorted()
	{
		String[] users = new String[32];
		double[] cpu = new double[32];
		for (int i = 0; i < 32; i++)
		{
			users[i] = "user" + i;
			cpu[i] = i % 3;
		}
		UserDataList sorted = table(new UserDataList(), cpu, users);
		assertEquals(32, sorted.listModel1.getSize());
		// CPU runs 0, 1, 2 repeating. Highest first, with ties in input order, puts user2 first
		// and user30, the last user with CPU 0, at the end.
		assertEquals(" user2", sorted.listModel1.get(0));
		assertEquals(" user30", sorted.listModel1.get(31));
	}

	@Test
	public void usersWhoLeftLeaveTheTable()
	{
		UserDataList users = table(new UserDataList(), new double[] { 5, 7, 1 }, "ann", "bob", "cy");
		table(users, new double[] { 5, 7 }, "ann", "bob");
		assertEquals(Arrays.asList(" bob", " ann"), Arrays.asList(users.listModel1.toArray()));
		assertEquals(Arrays.asList(7.0, 5.0), Arrays.asList(users.listModel2.toArray()));
	}
}
