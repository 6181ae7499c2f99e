package com.ralnoro.tkgridmon.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

/** The rank rows that the clipboard copies and the tiles' tooltips show. */
public class RankRowsTest
{
	/** a rank using 30 of 40 GB, more KB times 100 than an int holds */
	static ArrayList<TKGridMonProcess> bigRank()
	{
		TKGridMonProcess p = new TKGridMonProcess("alice: sim");
		p.setHostName("node1");
		p.setPid(4242);
		p.setCpus(1);
		p.setMemUsed(30000000);
		p.setMemTotal(40000000);
		ArrayList<TKGridMonProcess> ranks = new ArrayList<TKGridMonProcess>();
		ranks.add(p);
		return ranks;
	}

	/** the % Memory column (after Username, Job Name, ID and Run Time at 20, % CPU at 15) */
	static String memoryColumn(String row)
	{
		return row.substring(95, 115);
	}

	@Test
	public void clipRowsShowMemoryAsAPercent() throws Exception
	{
		nodeDisplay node = new nodeDisplay(new Object());
		node.setName("node1");
		node.updateRanks(bigRank());
		assertEquals("75                  ", memoryColumn(((NodeRank) node.nodeRankPanel.getComponent(0)).ClipString));

		jobLabel job = new jobLabel("alice: sim 5001");
		job.updateRanks(bigRank());
		job.jobFrame.setVisible(true);
		RankDisplay tile = (RankDisplay) job.jobPane.getComponent(0);
		Program.click(tile, java.awt.event.MouseEvent.BUTTON3);
		Program.click(Program.item(tile.popup, "Copy to Clipboard"), java.awt.event.MouseEvent.BUTTON1);
		assertEquals("75                  ", memoryColumn(Program.clipboard().split("\n")[2]));
	}

	@Test
	public void rankTileShowsAnHourAsAnHour()
	{
		RankDisplay tile = new RankDisplay("0", new jobLabel("alice: sim 5001"));
		tile.setNumbers(0, 3600, 7200, "node1", 0, 4242, 1, 0, 0, 0, "", 1, true);
		assertTrue(tile.getToolTipText(), tile.getToolTipText().contains("Remaining Time: 1 hours, 0 min, 0 sec"));
	}
}
