/*
 * Draws one rank (process) of a job as a small box, with a green CPU bar on top, a cyan memory bar
 * below, the rank label and a shortened host name, plus an HTML tooltip with host, CPU, memory,
 * PID, nice and remaining time. The owner pushes fresh values through setNumbers, which stores
 * them, rebuilds the tooltip and repaints. A right-click opens a popup menu whose items build
 * argument lists for ProcessBuilder and start them without waiting. These open an xterm on the
 * rank's host, change priority, suspend, resume or kill ranks, copy a text table to the clipboard,
 * or open a custom command window. Actions that touch the whole job walk Parent.ranks and send
 * host/pid pairs to a script under LocalMon.gridInstall, in batches of up to 30 ranks per remote
 * call. When LocalMon.TKsshPath is set, each command first goes through that wrapper to
 * LocalMon.gridHost, and then through LocalMon.gridSSHPath.
 */
package com.ralnoro.tkgridmon.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

/**
 * One instance per rank; its fields are written by setNumbers and read by paint, the tooltip and
 * the popup actions.
 */
public class RankDisplay extends JComponent {

   private static final long serialVersionUID = -2231942284994428789L;
   /**
    * Text drawn in the box; it always carries the "Rank: " prefix, set first by the constructor
    * and then by setNumbers from the rank number.
    */
   String name;
   /**
    * CPU load as a fraction of the bar width, so 1.0 fills the inner width and the tooltip shows
    * it times 100 as a percentage.
    */
   double cpu;
   /**
    * Remaining seconds; setNumbers breaks this into days, hours, minutes and seconds for the
    * tooltip.
    */
   int timeLeft;
   int totalTime;
   JPopupMenu popup;
   /**
    * Host the rank runs on: xterm and Kill Rank use it as the ssh target or script argument, and
    * paint draws it.
    */
   private String hostName;
   private int pid;
   /**
    * Owning job: supplies the ranks list for batch actions, the name whose first word is checked
    * by Kill Rank, and targetUserName.
    */
   private jobLabel Parent;
   int parentPid;
   /**
    * Memory as a fraction of the bar width, drawn as the cyan lower bar.
    */
   private double percentMem;
   /**
    * Host captured when the popup opens, so Execute Commands uses the host shown at right-click
    * time, while Kill Rank reads hostName again at release time, which setNumbers may have changed
    * in between.
    */
   String popupHost;
   /**
    * Used memory in Gb, shown in the tooltip truncated to two decimals.
    */
   private double usedMem;
   /**
    * One preformatted table row, placed under the header by Copy to Clipboard.
    */
   private String Clipboardtext;
   /**
    * When false, paint multiplies the CPU bar by numCPU.
    */
   boolean fullScale;
   int numCPU;

   /**
    * Builds the whole popup menu once; each item's handler reads the current fields and the
    * LocalMon settings at click time, not at construction time.
    */
   public RankDisplay(String name, jobLabel Parent) {
      this.setBackground(Color.white);
      this.name = "Rank: " + name;
      this.Parent = Parent;
      // 75x35 is the size the layout is asked for; paint scales every bar and text position to the
      // real size.
      this.setPreferredSize(new Dimension(75, 35));
      MouseListener popupListener = new PopupListener();
      this.addMouseListener(popupListener);
      this.popup = new JPopupMenu();
      this.fullScale = true;
      this.numCPU = 1;
      JMenuItem menuItem;
      // Only this item uses an ActionListener. The others act in mouseReleased, so for them
      // keyboard activation of the menu item runs nothing.
      JMenuItem XTermMenuItem = new JMenuItem("XTerm", KeyEvent.VK_X);
      XTermMenuItem.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            // Stays empty if the local host lookup fails, and on the non-'/' branch that leaves a
            // display of just ":0".
            String compAddress = "";
            try {
               InetAddress addr = InetAddress.getLocalHost();
               compAddress = addr.getCanonicalHostName();
            } catch (UnknownHostException e1) {
            }
            List<String> cmds = new ArrayList<String>();
            // An empty TKsshPath means the command starts directly with the ssh path; otherwise
            // the wrapper and gridHost come first.
            if (!LocalMon.TKsshPath.equals("")) {
               // sdssas* tksh commands carry their own options, so pass each word as its own argument
               if (LocalMon.TKsshPath.contains("sdssas"))
                  for (int x1 = 0; x1 < LocalMon.TKsshPath.split(" ").length; x1++) {
                     // Splitting on single spaces gives empty pieces where spaces repeat. For
                     // example, "sdssas -x  -y" splits into "sdssas", "-x", "", "-y", and the
                     // empty piece is skipped, leaving three arguments.
                     if (!LocalMon.TKsshPath.split(" ")[x1].trim().isEmpty())
                        cmds.add(LocalMon.TKsshPath.split(" ")[x1].trim());
                  }
               else
                  cmds.add(LocalMon.TKsshPath);
               cmds.add(LocalMon.gridHost);
            }

            // On '/'-separator systems the X display comes from the DISPLAY variable. Otherwise it
            // is the local canonical host name with ":0" added, so a host h becomes "h:0".
            if (File.separatorChar == '/') {
               cmds.add(LocalMon.gridSSHPath);
               compAddress = System.getenv("DISPLAY");
            } else {
               cmds.add(LocalMon.gridSSHPath);
               compAddress += ":0";
            }
            // Unlike the script actions, the ssh target here is the rank's own host, and the last
            // argument is the remote shell line that sets DISPLAY and then runs xterm.
            cmds.add(hostName);
            cmds.add("export DISPLAY=" + compAddress + "\\; xterm");
            System.out.println(cmds);
            ProcessBuilder pb = new ProcessBuilder(cmds);
            try {
               // The process is started and not waited on; its output and exit code are not read,
               // and only a launch failure is reported.
               pb.start();
            } catch (IOException e1) {
               System.out.println("failed to open xterm");
               e1.printStackTrace();
            }

         }

      });
      popup.add(XTermMenuItem);

      // Lowers the nice value of every rank in the job by one step from rank 0's value, not from
      // each rank's own value.
      menuItem = new JMenuItem("Increase Priority");
      menuItem.addMouseListener(new MouseListener() {

         @Override
         public void mouseClicked(MouseEvent e) {}

         @Override
         public void mouseEntered(MouseEvent e) {}

         @Override
         public void mouseExited(MouseEvent e) {}

         @Override
         public void mousePressed(MouseEvent e) {}

         @Override
         public void mouseReleased(MouseEvent e) {
            // x walks Parent.ranks across all passes of the outer loop. Each pass builds one
            // remote call for up to 30 ranks, so 65 ranks give three calls with 30, 30 and 5
            // pairs.
            int x = 0;
            while (x < Parent.ranks.size()) {
               List<String> cmds = new ArrayList<String>();
               if (!LocalMon.TKsshPath.equals("")) {
                  // sdssas* tksh commands carry their own options, so pass each word as its own argument
                  if (LocalMon.TKsshPath.contains("sdssas"))
                     for (int x1 = 0; x1 < LocalMon.TKsshPath.split(" ").length; x1++) {
                        if (!LocalMon.TKsshPath.split(" ")[x1].trim().isEmpty())
                           cmds.add(LocalMon.TKsshPath.split(" ")[x1].trim());
                     }
                  else
                     cmds.add(LocalMon.TKsshPath);
                  cmds.add(LocalMon.gridHost);
               }
               
               if (File.separatorChar == '/') {
                  cmds.add(LocalMon.gridSSHPath);
               } else {
                  cmds.add(LocalMon.gridSSHPath);
               }
               // The ssh target here is gridHost, not the rank host; the script receives the
               // host/pid pairs and reaches the ranks itself. With a wrapper, gridHost appears
               // twice: once for the wrapper and once for ssh.
               cmds.add(LocalMon.gridHost);
               // The remote line is wrapped in literal double quotes, so it travels as one quoted
               // string through the ssh hop.
               String data = "\"";
               // A non-empty local GRIDRSHCOMMAND is exported on the remote side before the script
               // runs, and an empty or missing one is left out.
               if (System.getenv().get("GRIDRSHCOMMAND") != null && !System.getenv().get("GRIDRSHCOMMAND").isEmpty()) {
                  data += "export GRIDRSHCOMMAND="
                        + System.getenv().get("GRIDRSHCOMMAND") + "; ";
               }
               data += LocalMon.gridInstall + "/bin/alterpriority.sh ";
               // The int subtraction runs before the string concatenation because the int operands
               // come first, so a nice of 5 appends "4 " rather than "51 ".
               data += Parent.ranks.get(0).getNice() - 1 + " ";
               int y = 0;
               // y counts ranks in this batch. x advances even when a host is rejected, so a rank
               // with a bad host name is dropped but still uses one of the 30 places.
               while (y < 30 && x < Parent.ranks.size()) {
                  String rankHost = Parent.ranks.get(x).getHostName();
                  if (isHostName(rankHost))
                     data += rankHost + " "
                           + Parent.ranks.get(x).getPid() + " ";
                  x++;
                  y++;
               }
               data += "\"";
               cmds.add(data);
               // One process per batch, started without waiting, so batches can run at the same
               // time.
               ProcessBuilder pb = new ProcessBuilder(cmds.toArray(new String[cmds.size()]));
               try {
                  pb.start();
               } catch (IOException e1) {
                  System.out.println("failed to kill");
                  e1.printStackTrace();
               }
            }
         }
      });
      popup.add(menuItem);

      // Mirror of Increase Priority: one nice step up from rank 0's value, in the same 30-rank
      // batches.
      menuItem = new JMenuItem("Decrease Priority");
      menuItem.addMouseListener(new MouseListener() {

         @Override
         public void mouseClicked(MouseEvent e) {

         }

         @Override
         public void mouseEntered(MouseEvent e) {}

         @Override
         public void mouseExited(MouseEvent e) {}

         @Override
         public void mousePressed(MouseEvent e) {}

         @Override
         public void mouseReleased(MouseEvent e) {
            int x = 0;
            while (x < Parent.ranks.size()) {
               List<String> cmds = new ArrayList<String>();
               if (!LocalMon.TKsshPath.equals("")) {
                  // sdssas* tksh commands carry their own options, so pass each word as its own argument
                  if (LocalMon.TKsshPath.contains("sdssas"))
                     for (int x1 = 0; x1 < LocalMon.TKsshPath.split(" ").length; x1++) {
                        if (!LocalMon.TKsshPath.split(" ")[x1].trim().isEmpty())
                           cmds.add(LocalMon.TKsshPath.split(" ")[x1].trim());
                     }
                  else
                     cmds.add(LocalMon.TKsshPath);
                  cmds.add(LocalMon.gridHost);
               }
               if (File.separatorChar == '/') {
                  cmds.add(LocalMon.gridSSHPath);
               } else {
                  cmds.add(LocalMon.gridSSHPath);
               }
               cmds.add(LocalMon.gridHost);
               String data = "\"";
               if (System.getenv().get("GRIDRSHCOMMAND") != null && !System.getenv().get("GRIDRSHCOMMAND").isEmpty()) {
                  data += "export GRIDRSHCOMMAND="
                        + System.getenv().get("GRIDRSHCOMMAND") + "; ";
               }
               data += LocalMon.gridInstall + "/bin/alterpriority.sh ";
               // Here 5 + 1 is evaluated first, so a nice of 5 appends "6 " and not "51 ".
               data += Parent.ranks.get(0).getNice() + 1 + " ";
               int y = 0;
               while (y < 30 && x < Parent.ranks.size()) {
                  String rankHost = Parent.ranks.get(x).getHostName();
                  if (isHostName(rankHost))
                     data += rankHost + " "
                           + Parent.ranks.get(x).getPid() + " ";
                  x++;
                  y++;
               }
               data += "\"";
               cmds.add(data);
               ProcessBuilder pb = new ProcessBuilder(cmds.toArray(new String[cmds.size()]));
               try {
                  pb.start();
               } catch (IOException e1) {
                  System.out.println("failed to alter");
                  e1.printStackTrace();
               }
            }
         }
      });
      popup.add(menuItem);

      // Same batching as the priority items, but the script gets only host/pid pairs and no value
      // before them.
      menuItem = new JMenuItem("Suspend");
      menuItem.addMouseListener(new MouseListener() {

         @Override
         public void mouseClicked(MouseEvent e) {
         }

         @Override
         public void mouseEntered(MouseEvent e) {}

         @Override
         public void mouseExited(MouseEvent e) {}

         @Override
         public void mousePressed(MouseEvent e) {}

         @Override
         public void mouseReleased(MouseEvent e) {
            int x = 0;
            while (x < Parent.ranks.size()) {
               List<String> cmds = new ArrayList<String>();
               if (!LocalMon.TKsshPath.equals("")) {
                  // sdssas* tksh commands carry their own options, so pass each word as its own argument
                  if (LocalMon.TKsshPath.contains("sdssas"))
                     for (int x1 = 0; x1 < LocalMon.TKsshPath.split(" ").length; x1++) {
                        if (!LocalMon.TKsshPath.split(" ")[x1].trim().isEmpty())
                           cmds.add(LocalMon.TKsshPath.split(" ")[x1].trim());
                     }
                  else
                     cmds.add(LocalMon.TKsshPath);
                  cmds.add(LocalMon.gridHost);
               }
               if (File.separatorChar == '/') {
                  cmds.add(LocalMon.gridSSHPath);
               } else {
                  cmds.add(LocalMon.gridSSHPath);
               }
               cmds.add(LocalMon.gridHost);
               String data = "\"";
               if (System.getenv().get("GRIDRSHCOMMAND") != null && !System.getenv().get("GRIDRSHCOMMAND").isEmpty()) {
                  data += "export GRIDRSHCOMMAND="
                        + System.getenv().get("GRIDRSHCOMMAND") + "; ";
               }
               data += LocalMon.gridInstall + "/bin/suspend.sh ";
               int y = 0;
               while (y < 30 && x < Parent.ranks.size()) {
                  String rankHost = Parent.ranks.get(x).getHostName();
                  if (isHostName(rankHost))
                     data += rankHost + " "
                           + Parent.ranks.get(x).getPid() + " ";
                  x++;
                  y++;
               }
               data += "\"";
               cmds.add(data);
               ProcessBuilder pb = new ProcessBuilder(cmds.toArray(new String[cmds.size()]));
               try {
                  pb.start();
               } catch (IOException e1) {
                  System.out.println("failed to suspend");
                  e1.printStackTrace();
               }
            }
         }
      });
      popup.add(menuItem);

      // Same batching as Suspend, calling the resume script with the same host/pid pairs.
      menuItem = new JMenuItem("Resume");
      menuItem.addMouseListener(new MouseListener() {

         @Override
         public void mouseClicked(MouseEvent e) {

         }

         @Override
         public void mouseEntered(MouseEvent e) {
         }

         @Override
         public void mouseExited(MouseEvent e) {
         }

         @Override
         public void mousePressed(MouseEvent e) {
         }

         @Override
         public void mouseReleased(MouseEvent e) {
            int x = 0;
            while (x < Parent.ranks.size()) {
               List<String> cmds = new ArrayList<String>();
               if (!LocalMon.TKsshPath.equals("")) {
                  // sdssas* tksh commands carry their own options, so pass each word as its own argument
                  if (LocalMon.TKsshPath.contains("sdssas"))
                     for (int x1 = 0; x1 < LocalMon.TKsshPath.split(" ").length; x1++) {
                        if (!LocalMon.TKsshPath.split(" ")[x1].trim().isEmpty())
                           cmds.add(LocalMon.TKsshPath.split(" ")[x1].trim());
                     }
                  else
                     cmds.add(LocalMon.TKsshPath);
                  cmds.add(LocalMon.gridHost);
               }
               if (File.separatorChar == '/') {
                  cmds.add(LocalMon.gridSSHPath);
               } else {
                  cmds.add(LocalMon.gridSSHPath);
               }
               cmds.add(LocalMon.gridHost);
               String data = "\"";
               if (System.getenv().get("GRIDRSHCOMMAND") != null && !System.getenv().get("GRIDRSHCOMMAND").isEmpty()) {
                  data += "export GRIDRSHCOMMAND="
                        + System.getenv().get("GRIDRSHCOMMAND") + "; ";
               }
               data += LocalMon.gridInstall + "/bin/resume.sh ";
               int y = 0;
               while (y < 30 && x < Parent.ranks.size()) {
                  String rankHost = Parent.ranks.get(x).getHostName();
                  if (isHostName(rankHost))
                     data += rankHost + " "
                           + Parent.ranks.get(x).getPid() + " ";
                  x++;
                  y++;
               }
               data += "\"";
               cmds.add(data);
               ProcessBuilder pb = new ProcessBuilder(cmds.toArray(new String[cmds.size()]));
               try {
                  pb.start();
               } catch (IOException e1) {
                  System.out.println("failed to resume");
                  e1.printStackTrace();
               }
            }
         }
      });
      popup.add(menuItem);

      // Kills only this component's process, using the hostName and pid stored at the last
      // setNumbers.
      menuItem = new JMenuItem("Kill Rank");
      menuItem.addMouseListener(new MouseListener() {

         @Override
         public void mouseClicked(MouseEvent e) {}

         @Override
         public void mouseEntered(MouseEvent e) {}

         @Override
         public void mouseExited(MouseEvent e) {}

         @Override
         public void mousePressed(MouseEvent e) {}

         @Override
         public void mouseReleased(MouseEvent e) {
            int sudo;
            // The owner is taken as the first space-separated word of the job name. Only when the
            // current user is neither root nor that owner is the user asked about sudo; otherwise
            // the plain script is used.
            if (!isRootOrSame(Parent.name.split(" ")[0].trim()))
               sudo = JOptionPane.showConfirmDialog(null, "Run kill as sudo?",
                     "sudo kill?", JOptionPane.YES_NO_OPTION);
            else
               sudo = JOptionPane.NO_OPTION;
            List<String> cmds = new ArrayList<String>();
            if (!LocalMon.TKsshPath.equals("")) {
               // sdssas* tksh commands carry their own options, so pass each word as its own argument
               if (LocalMon.TKsshPath.contains("sdssas"))
                  for (int x1 = 0; x1 < LocalMon.TKsshPath.split(" ").length; x1++) {
                     if (!LocalMon.TKsshPath.split(" ")[x1].trim().isEmpty())
                        cmds.add(LocalMon.TKsshPath.split(" ")[x1].trim());
                  }
               else
                  cmds.add(LocalMon.TKsshPath);
               cmds.add(LocalMon.gridHost);
            }
            if (File.separatorChar == '/') {
               cmds.add(LocalMon.gridSSHPath);
            } else {
               cmds.add(LocalMon.gridSSHPath);
            }
            cmds.add(LocalMon.gridHost);
            String data = "\"";
            if (System.getenv().get("GRIDRSHCOMMAND") != null && !System.getenv().get("GRIDRSHCOMMAND").isEmpty()) {
               data += "export GRIDRSHCOMMAND="
                     + System.getenv().get("GRIDRSHCOMMAND") + "; ";
            }
            // The dialog yields YES, NO or CLOSED. Closing the dialog picks neither script, so no
            // "killpid" text is added and the next check returns without running anything.
            if (sudo == JOptionPane.YES_OPTION)
               data += LocalMon.gridInstall + "/bin/sudokillpid.sh ";
            if (sudo == JOptionPane.NO_OPTION)
               data += LocalMon.gridInstall + "/bin/killpid.sh ";
            if (!data.contains("killpid")) // the dialog was closed without an answer
               return;
            // A host that fails the pattern stops the kill before any process is started.
            if (!isHostName(hostName))
               return;
            data += hostName + " " + pid;
            data += "\"";
            cmds.add(data);
            ProcessBuilder pb = new ProcessBuilder(cmds.toArray(new String[cmds.size()]));
            try {
               pb.start();
            } catch (IOException e1) {
               System.out.println("failed to kill");
               e1.printStackTrace();
            }
         }
      });
      popup.add(menuItem);

      // Kills every rank in 30-rank batches, asking the sudo question once and applying the answer
      // to all batches.
      menuItem = new JMenuItem("Kill All Ranks");
      menuItem.addMouseListener(new MouseListener() {

         @Override
         public void mouseClicked(MouseEvent e) {}

         @Override
         public void mouseEntered(MouseEvent e) {}

         @Override
         public void mouseExited(MouseEvent e) {}

         @Override
         public void mousePressed(MouseEvent e) {}

         @Override
         public void mouseReleased(MouseEvent e) {
            int x = 0;

            int sudo;
            // Unlike Kill Rank, this compares against Parent.targetUserName rather than the first
            // word of the job name.
            if (!isRootOrSame(Parent.targetUserName))
               sudo = JOptionPane.showConfirmDialog(null, "Run kill as sudo?",
                     "sudo kill?", JOptionPane.YES_NO_OPTION);
            else
               sudo = JOptionPane.NO_OPTION;
            while (x < Parent.ranks.size()) {
               List<String> cmds = new ArrayList<String>();
               if (!LocalMon.TKsshPath.equals("")) {
                  // sdssas* tksh commands carry their own options, so pass each word as its own argument
                  if (LocalMon.TKsshPath.contains("sdssas"))
                     for (int x1 = 0; x1 < LocalMon.TKsshPath.split(" ").length; x1++) {
                        if (!LocalMon.TKsshPath.split(" ")[x1].trim().isEmpty())
                           cmds.add(LocalMon.TKsshPath.split(" ")[x1].trim());
                     }
                  else
                     cmds.add(LocalMon.TKsshPath);
                  cmds.add(LocalMon.gridHost);
               }
               if (File.separatorChar == '/') {
                  cmds.add(LocalMon.gridSSHPath);
               } else {
                  cmds.add(LocalMon.gridSSHPath);
               }
               cmds.add(LocalMon.gridHost);
               String data = "\"";
               if (System.getenv().get("GRIDRSHCOMMAND") != null && !System.getenv().get("GRIDRSHCOMMAND").isEmpty()) {
                  data += "export GRIDRSHCOMMAND="
                        + System.getenv().get("GRIDRSHCOMMAND") + "; ";
               }
               if (sudo == JOptionPane.YES_OPTION)
                  data += LocalMon.gridInstall + "/bin/sudokillpid.sh ";
               if (sudo == JOptionPane.NO_OPTION)
                  data += LocalMon.gridInstall + "/bin/killpid.sh ";
               // On a closed dialog this returns on the first pass, before any batch has started.
               if (!data.contains("killpid")) // the dialog was closed without an answer
                  return;
               int y = 0;
               while (y < 30 && x < Parent.ranks.size()) {
                  String rankHost = Parent.ranks.get(x).getHostName();
                  if (isHostName(rankHost))
                     data += rankHost + " "
                           + Parent.ranks.get(x).getPid() + " ";
                  x++;
                  y++;
               }
               data += "\"";
               cmds.add(data);
               ProcessBuilder pb = new ProcessBuilder(cmds.toArray(new String[cmds.size()]));
               try {
                  pb.start();
               } catch (IOException e1) {
                  System.out.println("failed to kill");
                  e1.printStackTrace();
               }
            }
         }
      });
      popup.add(menuItem);

      menuItem = new JMenuItem("Copy to Clipboard");
      menuItem.addMouseListener(new MouseListener() {

         @Override
         public void mouseClicked(MouseEvent e) {}

         @Override
         public void mouseEntered(MouseEvent e) {}

         @Override
         public void mouseExited(MouseEvent e) {}

         @Override
         public void mousePressed(MouseEvent e) {}

         @Override
         public void mouseReleased(MouseEvent e) {
            // Each header column is padded to a fixed width with spaces(): for example, "Username"
            // has 8 characters plus 12 spaces to reach 20, and "% CPU" has 5 plus 10 to reach 15.
            // A blank line follows the header.
            String data = "Username" + spaces(20 - "Username".length())
                  + "Job Name" + spaces(20 - "Job Name".length()) + "ID"
                  + spaces(20 - "ID".length()) + "Run Time"
                  + spaces(20 - "Run Time".length()) + "% CPU"
                  + spaces(15 - "% CPU".length()) + "% Memory"
                  + spaces(20 - "% Memory".length()) + "LASR Port"
                  + spaces(15 - "LASR Port".length()) + "Active"
                  + spaces(10 - "Active".length()) + "Pending" + "\n" + "\n";
            // A null Clipboardtext is appended as the text "null" by string concatenation.
            data += Clipboardtext;
            StringSelection selection = new StringSelection(data);
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            // The selection is also passed as its own clipboard owner.
            clipboard.setContents(selection, selection);
         }
      });
      popup.add(menuItem);

      menuItem = new JMenuItem("Execute Commands");
      menuItem.addMouseListener(new MouseListener() {

         @Override
         public void mouseClicked(MouseEvent e) {}

         @Override
         public void mouseEntered(MouseEvent e) {}

         @Override
         public void mouseExited(MouseEvent e) {}

         @Override
         public void mousePressed(MouseEvent e) {}

         @Override
         public void mouseReleased(MouseEvent e) {
            // Opens a separate window for running commands against the host taken at right-click
            // time, this rank's pid and the job's target user.
            CustomCommandUI UI = new CustomCommandUI(popupHost, pid,
                  Parent.targetUserName);
            final JFrame commandFrame = new JFrame();
            commandFrame.setTitle("Commands on " + popupHost + ", pid: " + pid);
            commandFrame.add(UI);
            commandFrame.setMinimumSize(new Dimension(330, 300));
            commandFrame.setLocation(100, 100);
            commandFrame.setVisible(true);
            // An extra frame is placed off screen at x -100, shown, hidden and disposed at once,
            // so no window from it remains.
            final JFrame dummy = new JFrame();
            dummy.setLocation(-100, 0);
            dummy.setVisible(true);
            dummy.setVisible(false);
            dummy.dispose();
         }
      });
      popup.add(menuItem);
   }

   /**
    * Changes only the flag; the bar is redrawn with the new scaling at the next repaint.
    */
   public void setScale(boolean s) {
      fullScale = s;
   }

   /**
    * Single entry point for fresh values. It overwrites every displayed field, rebuilds the label
    * from rank, sets the tooltip and asks for a repaint, so callers need not call setScale
    * separately.
    */
   public void setNumbers(double cpu, int remaining, int total, String hostName,
         int rank, int pid, int parentPid, double percentMem, int nice,
         double usedMem, String clip, int cpus, boolean scale) {
      this.cpu = cpu;
      fullScale = scale;
      this.numCPU = cpus;
      name = "Rank: " + rank;
      this.Clipboardtext = clip;
      this.hostName = hostName;
      this.pid = pid;
      this.timeLeft = remaining;
      this.totalTime = total;
      this.parentPid = parentPid;
      this.percentMem = percentMem;
      this.usedMem = usedMem;
      // Example: remaining 90061 gives min 1501 and sec 1, then hour 25 and min 1, then day 1 and
      // hour 1, shown as "1 days, 1 hours, 1 min, 1 sec".
      int min = remaining / 60;
      int sec = remaining % 60;
      int hour = 0;
      int day = 0;
      if (min >= 60) {
         hour = min / 60;
         min = min % 60;
      }
      // The day split only matters when hours were split out, since hour stays 0 below 3600
      // seconds.
      if (hour > 23) {
         day = hour / 24;
         hour = hour % 24;
      }
      String toolTip = "<html><font face=\"sansserif\" color=\"black\">";
      toolTip = toolTip + hostName + "<br>";
      // The cast truncates, so cpu 0.456 shows as 45%.
      toolTip = toolTip + "CPU (Green): " + (int) (cpu * 100) + "%<br>";
      // Truncates to two decimals: 3.14159 gives (int)314.159 = 314, shown as 3.14.
      toolTip = toolTip + "Memory (Blue): " + (int) (usedMem * 100) / 100.0
            + " Gb" + "<br>";
      toolTip = toolTip + "PID: " + pid + "<br>";
      toolTip = toolTip + "Nice: " + nice + "<br>";
      // Leading zero units are dropped: days appear only when at least one day is left, and hours
      // only when at least one hour is left.
      if (day > 0)
         toolTip = toolTip + "Remaining Time: " + day + " days, " + hour
               + " hours, " + min + " min, " + sec + " sec</font></html>";
      else if (hour > 0)
         toolTip = toolTip + "Remaining Time: " + hour + " hours, " + min
               + " min, " + sec + " sec</font></html>";
      else
         toolTip = toolTip + "Remaining Time: " + min + " min, " + sec
               + " sec</font></html>";
      // The html wrapper makes Swing render the br tags as line breaks in the tooltip.
      this.setToolTipText(toolTip);
      this.repaint();
   }

   /**
    * Opens the menu on a press of button 3 only; the cast is valid because this listener is added
    * only to a RankDisplay.
    */
   class PopupListener extends MouseAdapter {

      @Override
      public void mousePressed(MouseEvent e) {
         if (e.getButton() == MouseEvent.BUTTON3) {
            // Records the host at open time, for Execute Commands.
            popupHost = ((RankDisplay) e.getComponent()).hostName;
            popup.show(e.getComponent(), e.getX(), e.getY());
         }
      }

      @Override
      public void mouseReleased(MouseEvent e) {
      }
   }

   @Override
   public void paint(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics;
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
      g.setFont(LocalMon.f);
      g.setColor(Color.black);
      // The border is drawn 3 pixels inside the right and bottom edges, and the bars use an inner
      // width of width minus 5.
      g.drawRect(0, 0, this.getWidth() - 3, this.getHeight() - 3);
      // With width 75, cpu 0.5 gives 0.5 * 70 = 35 pixels. When not at full scale with 4 CPUs, cpu
      // 0.1 gives 0.1 * 4 * 70 = 28 pixels.
      int width = (int) (cpu * (this.getWidth() - 5));
      // when not at full scale, the CPU bar is scaled by the number of cores
      if (!fullScale)
         width = (int) (cpu * numCPU * (this.getWidth() - 5));
      else
         width = (int) (cpu * (this.getWidth() - 5));
      g.setColor(Color.green);
      // The CPU bar fills the upper half. With height 35, both halves are (35 - 4) / 2 = 15 pixels
      // high, and the memory bar starts at y 15.
      g.fillRect(1, 1, width, (this.getHeight() - 4) / 2);
      g.setColor(Color.cyan);
      width = (int) (percentMem * (this.getWidth() - 5));
      g.fillRect(1, (this.getHeight() - 4) / 2, width,
            (this.getHeight() - 4) / 2);
      g.setColor(Color.orange);
      width = (int) ((timeLeft / (double) totalTime) * (this.getWidth() - 5));
      g.setColor(Color.black);
      // The label baseline sits at half the height and the host baseline at 80 percent.
      g.drawString(" " + name, 0, (int) (this.getHeight() * 0.5));
      String shortHost;
      // Names longer than 10 characters keep their first 8 plus "..", so "computenode12" is drawn
      // as "computen..".
      if (hostName.length() > 10)
         shortHost = hostName.substring(0, 8) + "..";
      else
         shortHost = hostName;
      g.drawString(" " + shortHost, 0, (int) (this.getHeight() * 0.8));
   }

   /**
    * The caller's identity comes from TKSSH_USER when set, else USER on '/' systems, else
    * USERNAME. It returns true for root or for an exact match with the trimmed target name.
    */
   protected boolean isRootOrSame(String targetUserName) {
      targetUserName = targetUserName.trim();
      // find out who we are.
      String userName;
      //if called by tksh use realUser
      if (System.getenv().get("TKSSH_USER") != null)
         userName = System.getenv().get("TKSSH_USER");
      // if not running as tksh
      else if (File.separatorChar == '/')
         userName = System.getenv().get("USER");
      else
         userName = System.getenv().get("USERNAME");
      // test if you are root or same user as the one running the job
      if (userName.equals("root") || userName.equals(targetUserName))
         return true;
      return false;
   }

   /**
    * Returns n spaces, or an empty string when n is zero or negative.
    */
   String spaces(int n) {
      String x = "";
      for (int y = 0; y < n; y++) {
         x += " ";
      }
      return x;
   }

   /**
    * Accepts a non-empty name that starts with a letter, digit or colon, followed by letters,
    * digits, '.', '_', ':' or '-'. Spaces, quotes and semicolons do not match, so a host
    * containing them never enters a remote command string.
    */
   private static boolean isHostName(String host) {
      return host != null && host.matches("[A-Za-z0-9:][A-Za-z0-9._:-]*");
   }
}
