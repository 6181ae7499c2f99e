package com.ralnoro.tkgridmon.client;

import static org.junit.Assert.assertEquals;

import java.awt.Button;
import java.awt.event.KeyEvent;
import java.util.Arrays;

import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** The saved commands of the Execute Commands panel: Enter saves, Alt+digit picks, Remove drops. */
public class CommandListTest
{
	/** a key released on a component, handed to its key listeners (the panel has no focus owner here) */
	static void key(java.awt.Component c, int modifiers, int code, char ch) throws Exception
	{
		KeyEvent e = new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), modifiers, code, ch);
		SwingUtilities.invokeAndWait(() -> {
			for (java.awt.event.KeyListener l : c.getKeyListeners())
				l.keyReleased(e);
		});
	}

	@Test
	public void savedCommandsAreSharedPickedAndRemoved() throws Exception
	{
		LocalMon.savedCommands.clear();
		LocalMon.savedCommands.addAll(Arrays.asList("uptime", "df -h"));
		CustomCommandUI ui = new CustomCommandUI("node1", 0, "");
		JTextField editor = Dialogs.find(ui, JTextField.class, null);
		SwingUtilities.invokeAndWait(() -> editor.setText("free -m"));
		key(editor, 0, KeyEvent.VK_ENTER, '\n');
		assertEquals(Arrays.asList("uptime", "df -h", "free -m"), LocalMon.savedCommands);

		key(ui.commandList, KeyEvent.ALT_DOWN_MASK, KeyEvent.VK_2, '2');
		assertEquals("df -h", ui.commandList.getSelectedValue());
		Dialogs.press(Dialogs.find(ui, Button.class, "Remove"));
		assertEquals(Arrays.asList("uptime", "free -m"), LocalMon.savedCommands);
		assertEquals(2, ui.commandList.getModel().getSize());
	}
}
