package com.ralnoro.tkgridmon.client;

import java.awt.Button;
import java.awt.Component;
import java.awt.Label;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Answers the option pane dialogs that the program shows, as a user would. */
class Dialogs
{
	/** waits for a showing option pane dialog, types text (if any) and presses the button; returns its message */
	static String answer(String text, String button) throws Exception
	{
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end)
		{
			for (Window w : Window.getWindows())
			{
				if (w instanceof JDialog && w.isShowing())
				{
					JOptionPane pane = find(w, JOptionPane.class, null);
					if (pane == null)
						continue;
					SwingUtilities.invokeAndWait(() -> {
						if (text != null)
							find(pane, JTextField.class, null).setText(text);
						find(pane, AbstractButton.class, button).doClick();
					});
					return String.valueOf(pane.getMessage());
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog appeared");
	}

	/** presses an AWT button, on the event thread */
	static void press(Button button) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> button.getActionListeners()[0]
				.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, button.getLabel())));
	}

	static String text(Component c)
	{
		if (c instanceof AbstractButton)
			return ((AbstractButton) c).getText();
		if (c instanceof Button)
			return ((Button) c).getLabel();
		return c instanceof Label ? ((Label) c).getText() : null;
	}

	/** the first component of that type (with that text, for buttons) inside c */
	static <T> T find(Component c, Class<T> type, String label)
	{
		if (type.isInstance(c) && (label == null || label.equals(text(c))))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
			{
				T found = find(child, type, label);
				if (found != null)
					return found;
			}
		return null;
	}
}
