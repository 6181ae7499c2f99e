/*
 * Builds a panel that keeps a shared list of shell commands and runs the selected one on a remote
 * host, optionally showing its output in a window. New commands go into both the list model and
 * the static LocalMon.savedCommands, so panels built later start with them. Enter, double click,
 * Alt+digit selection and the Execute button all lead to runcommand(). runcommand() reads the
 * current selection, substitutes the %p and %d placeholders and builds the argument list from
 * LocalMon's settings and this panel's host. It then starts the process off the event thread and
 * streams its stdout and stderr into a text area.
 */
package com.ralnoro.tkgridmon.client;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;

public class CustomCommandUI extends JPanel
{
	
	String popupHost;
	/**
	 * Process id the panel was opened for; 0 means no single process, and commands using %p are
	 * then refused.
	 */
	int pid;
	final JList commandList;
	final Checkbox openOutput;
	/**
	 * User that owns the target; runcommand() asks about sudo only when JobWindow.isRootOrSame
	 * rejects this user.
	 */
	String TargetUID;
	
	JFrame frame;
	
	public CustomCommandUI(String hostName, int givenpid, String targetUser)
	{
		TargetUID = targetUser;
		Dimension maxButton = new Dimension(200, 30);
		
		popupHost = hostName;
		pid=givenpid;

		final JTextField newCommand = new JTextField();
		openOutput= new Checkbox("Open Output Window?");
		openOutput.setState(true);
		
		DefaultListModel model = new DefaultListModel();
		commandList = new JList(model);
		KeyListener altshortcut = new KeyListener()
		{

			@Override
			public void keyTyped(KeyEvent e)
			{

			}

			@Override
			public void keyReleased(KeyEvent e)
			{
				// Enter on the list runs whatever is selected; the text field is cleared
				// afterwards but is not what gets run.
				if (e.getKeyChar()=='\n' && commandList.getSelectedIndex()!=-1){
					runcommand();
					newCommand.setText("");
					newCommand.requestFocusInWindow();
				}
				if(!e.isAltDown())
					return;
				
				// Alt plus a digit selects the saved command at that 1-based position: Alt+3 gives
				// VK_3 - VK_0 = 3 and selects index 2.
				int key =e.getKeyCode()- KeyEvent.VK_0;//test if is 0-9, to use on saved commands.
				commandList.setSelectedIndex(key-1);
			}

			@Override
			public void keyPressed(KeyEvent e)
			{

			}

		};

		KeyListener editorListener = new KeyListener()
		{

			public void keyPressed(KeyEvent e)
			{

			}

			@Override
			public void keyReleased(KeyEvent e)
			{

				// Enter in the text field adds the text as a command if it is new, selects it and
				// runs it; other keys do nothing here.
				if(e.getKeyChar()!='\n')
					return;

				if (newCommand.getText() != null && !newCommand.getText().equals(""))
				{
					// A command already in the list is not added again; the existing entry is just
					// selected.
					if (!model.contains(newCommand.getText()))
					{
						LocalMon.savedCommands.add(newCommand.getText());
						model.add(model.getSize(), newCommand.getText());
					}
					commandList.setSelectedIndex(model.indexOf(newCommand.getText()));
					newCommand.setText("");
					newCommand.requestFocusInWindow();
					if(commandList.getSelectedIndex()!=-1)
				runcommand();
				}

			}

			@Override
			public void keyTyped(KeyEvent e)
			{

			}

		};

		commandList.addKeyListener(altshortcut);
		newCommand.addKeyListener(editorListener);

		commandList.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent evt)
			{
				// A single click copies the selection into the text field for editing; a double
				// click also runs it.
				newCommand.setText((String) commandList.getSelectedValue());
				newCommand.requestFocusInWindow();
				if (evt.getClickCount() > 1 && commandList.getSelectedIndex() != -1)
				{
					runcommand();
				}
			}
		});

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		JPanel right = new JPanel();
		JPanel bottomPanel = new JPanel();
		
		right.setLayout(new BoxLayout(right, BoxLayout.Y_AXIS));
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));

		JPanel buttonRow = new JPanel();
		buttonRow.setLayout(new BoxLayout(buttonRow, BoxLayout.X_AXIS));

		Border padding = BorderFactory.createEmptyBorder(10, 0, 10, 0);
		Border outline = BorderFactory.createLineBorder(Color.LIGHT_GRAY, 5);

		newCommand
				.setBorder(BorderFactory.createCompoundBorder(outline, padding));
		// Caps the field's height at its preferred height so BoxLayout does not stretch it
		// vertically.
		newCommand.setMaximumSize(new Dimension(Integer.MAX_VALUE, newCommand
				.getPreferredSize().height));
		right.add(newCommand);

		Button addCommand = new Button("Add");
		
		addCommand.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Same add-and-select step as Enter in the text field, but without running the
				// command.
				if (newCommand.getText() != null && !newCommand.getText().equals(""))
				{
					if (!model.contains(newCommand.getText()))
					{
						LocalMon.savedCommands.add(newCommand.getText());
						model.add(model.getSize(), newCommand.getText());
					}
					commandList.setSelectedIndex(model.indexOf(newCommand.getText()));
					newCommand.setText("");
					newCommand.requestFocusInWindow();
				}
			}
		});
		addCommand.setMaximumSize(maxButton);
		buttonRow.add(addCommand);

		// load the saved commands into the list
		if (LocalMon.savedCommands != null)
		{
			// Starts the list with the commands saved by any earlier panel, since savedCommands is
			// static.
			for (int x = 0; x < LocalMon.savedCommands.size(); x++)
			{
				model.add(x, LocalMon.savedCommands.get(x));
			}
		}

		final JScrollPane listScrollPane = new JScrollPane(
				commandList);
		listScrollPane.getVerticalScrollBar().setUnitIncrement(16);
		listScrollPane.setBackground(Color.white);
		right.add(listScrollPane);
		Button exe = new Button("Execute");
		exe.setMaximumSize(maxButton);
		exe.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (commandList.getSelectedIndex() != -1)
				{
					runcommand();
				}
			}
		});
		buttonRow.add(exe);
		Button remove = new Button("Remove");
		remove.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (commandList.getSelectedIndex() != -1)
				{
					// Removes the first matching entry from savedCommands by value, then the
					// selected row from the model, keeping the two in step.
					if (LocalMon.savedCommands
							.contains(commandList.getSelectedValue()))
					{
						LocalMon.savedCommands.remove(LocalMon.savedCommands
								.indexOf(commandList.getSelectedValue()));
					}

					model.remove(commandList.getSelectedIndex());
					
					newCommand.setText("");
					newCommand.requestFocusInWindow();
				}

			}
		});
		remove.setMaximumSize(maxButton);
		buttonRow.add(remove);
		
		bottomPanel.add(buttonRow);
		bottomPanel.add(openOutput);
		
		JPanel buffer = new JPanel();
		buffer.setMaximumSize(new Dimension(100,100000));
		buffer.setBorder(BorderFactory.createLineBorder(Color.BLACK, 1));
		openOutput.setMaximumSize(new Dimension(150,40));
		exe.addKeyListener(altshortcut);
		remove.addKeyListener(altshortcut);
		addCommand.addKeyListener(altshortcut);
		this.add(right);
		this.add(bottomPanel);
		newCommand.requestFocusInWindow();
		
	
	}

	/**
	 * Needs a selected list entry, which every caller checks first; when LocalMon.TKsshPath is
	 * empty it only prints a message.
	 */
	void runcommand()
	{
		final JFrame outputWindow= new JFrame();
		final JTextArea outputarea = new JTextArea();
		final JScrollPane outputpanel = new JScrollPane(outputarea);
		outputpanel.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		outputWindow.add(outputpanel);
		outputWindow.setTitle("Command Output");
		//make un-editable
		outputarea.setEditable(false);
		outputarea.setLineWrap(true);
		outputarea.setWrapStyleWord(true);
		outputarea.setFont(new Font("Monospaced",Font.PLAIN, 12));
		String compAddress = "";
		// local host name, used for the X display
		try
		{
			InetAddress addr;
			
			// The canonical local host name is the fallback display address; it stays empty if the
			// lookup fails.
			addr = InetAddress.getLocalHost();
			compAddress = addr.getCanonicalHostName();

		} catch (UnknownHostException e1)
		{

		}

		List<String> cmds = new ArrayList<String>();
		if (!LocalMon.TKsshPath.equals(""))
		{

			// When TKsshPath contains this marker it is split on spaces into separate arguments,
			// each with its backslashes doubled; otherwise the whole string is one argument.
			if (LocalMon.TKsshPath.contains("sdssas"))
			{
				for (int i = 0; i < LocalMon.TKsshPath.split(" ").length; i++)
				{
					if (!LocalMon.TKsshPath.split(" ")[i].trim().isEmpty())
					{

						//special bit for sdssas. backup
						String s=LocalMon.TKsshPath.split(" ")[i].trim();
						s=s.replace("\\", "\\\\");
						cmds.add(s);
						System.out.println("previous output=\n"+	LocalMon.TKsshPath.split(" ")[i].trim()+"\nNew Output:\n"+s);
					}
				}

			} else
			{
				cmds.add(LocalMon.TKsshPath);
			}
			cmds.add(LocalMon.gridHost);
			// On systems with '/' as separator the DISPLAY variable is used as is; elsewhere the
			// local host name gets ':0', so host 'pc1' becomes 'pc1:0'.
			if (File.separatorChar == '/')
			{
				cmds.add(LocalMon.gridSSHPath);
				compAddress = System.getenv("DISPLAY");

			} else
			{
				cmds.add(LocalMon.gridSSHPath);
				compAddress = compAddress + ":0";
			}
			cmds.add(popupHost);

			String command = (String) commandList.getSelectedValue();
			String titleCommand= (String) commandList.getSelectedValue();

			// A %p placeholder needs a real process id, so with pid 0 the user gets an error and
			// nothing runs.
			if(command.contains("%p") && pid==0)
			{
				JOptionPane.showMessageDialog(null, "The %p field is only valid on indivual processes.", "pid error",
				        JOptionPane.ERROR_MESSAGE);
				return;
			}
			if(command.contains("%p") && pid!=0)
			{
				int sudo=-1;
				if(!JobWindow.isRootOrSame(TargetUID))
					sudo=JOptionPane.showConfirmDialog(null, "Run command as sudo?", "sudo run?",
					        JOptionPane.YES_NO_OPTION);
				else
						sudo=JOptionPane.NO_OPTION;
				
				// Closing the dialog cancels the run and No runs without sudo; the root-or-same
				// case skips the question by acting as No.
				if(sudo==JOptionPane.CLOSED_OPTION)
					return;
				else if (sudo==JOptionPane.YES_OPTION)
					command="sudo "+command;
					
				command=command.replace("%p", pid+"");
				
			}
			
			// Every command gets a DISPLAY export in front so X programs it starts appear at
			// compAddress; 'xclock' with display 'pc1:0' becomes 'export DISPLAY=pc1:0\; xclock'.
			String exportCommand="export DISPLAY=%d\\; ";
			command=exportCommand+command;
		
			command=command.replace("%d", compAddress);
			
			// The window title shows the command after substitution but without the sudo or export
			// prefix.
			titleCommand=titleCommand.replace("%p", pid+"");
			titleCommand=titleCommand.replace("%d", compAddress);
			outputWindow.setTitle(titleCommand);
		
			cmds.add(command);
		
			System.out.println(cmds);
			final ProcessBuilder pb = new ProcessBuilder(cmds);

			// The output area is filled whether or not the window is shown; the checkbox only
			// decides whether it is visible.
			if(openOutput.getState()){
			outputWindow.setSize(600, 500);
			outputWindow.setLocation(100, 100);
			outputWindow.setVisible(true);		JFrame dummy =new JFrame();
			dummy.setLocation(-100, 0);
			dummy.setVisible(true);
			dummy.setVisible(false);
			dummy.dispose();
			}
			// Starting and reading the process happen on separate threads so the Swing event
			// thread is not blocked while the command runs.
			Thread runCommand = new Thread()
			{
				public void run()
				{

					try
					{
						final Process p = pb.start();
						// Whichever reader finishes second appends "Program Complete": each marks
						// itself done in this run's flag, under the outputarea lock.
						final boolean[] oneDone={false};
						final Thread out=new Thread()
						{
							public void run()
							{
								final InputStream is = p.getInputStream();
								final InputStreamReader isr = new InputStreamReader(is);
								final BufferedReader br = new BufferedReader(isr);
								String line;
								try
								{
									while ((line = br.readLine()) != null)
									{
										// Each line is appended by rebuilding the whole text under
										// the outputarea lock, so the two readers never overwrite
										// each other's lines.
										synchronized(outputarea){
											outputarea.setText(outputarea.getText()+'\n'+line);
										}
									}
									br.close();

								} catch (IOException e)
								{
									e.printStackTrace();
								}
								synchronized(outputarea){
									if(oneDone[0])
									outputarea.setText(outputarea.getText()+"\n\nProgram Complete");
									oneDone[0] = true;

								}
							}
						
						};
						final Thread err=new Thread()
								{
									public void run()
									{
										final InputStream is = p.getErrorStream();
										final InputStreamReader isr = new InputStreamReader(is);
										final BufferedReader br = new BufferedReader(isr);
										String line;
										try
										{
											while ((line = br.readLine()) != null)
											{
												synchronized(outputarea){
													outputarea.setText(outputarea.getText()+'\n'+line);
												}
											}
											br.close();

										} catch (IOException e)
										{
											e.printStackTrace();
										}
										synchronized(outputarea){
											if(oneDone[0])
											outputarea.setText(outputarea.getText()+"\n\nProgram Complete");
											oneDone[0] = true;

										}
									}
								
								};
						
						out.start();
						err.start();
					}
					catch(IOException e)
					{
						System.out.println("failed to exe");
						e.printStackTrace();
					}
				}
			};
			runCommand.start();
		} else
		{
			System.out.println("ssh path not set");
		}
	}

	public void setframe(JFrame commandFrame)
	{
		frame=commandFrame;
		
	}
}
