/*
 * Simulates a device that a client drives over one TCP connection, with a Swing window that shows
 * its output lamps, input sensors, serviceability values and a colour-coded message log. main
 * creates an anonymous subclass as simInstance, and mainHelper then parses the port, builds the
 * frame and GUI and starts runSocketThread on its own thread. That thread accepts one client at a
 * time and reads newline-terminated lines. It acts on "setlight" lines by switching OutputSignal
 * checkboxes and passes every line to receiveData. Replies go out as "answer:" or "event:" lines
 * through outputStream, which the GUI and socket threads share under outputStreamSync. simInstance
 * must be assigned before mainHelper runs, because mainHelper reads it.
 */
package com.wn.retail.sim;

import com.wn.retail.jpos113base.comm.WeightGridLayoutS;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

import javax.swing.BoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ScrollPaneConstants;
import javax.swing.ToolTipManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public abstract class ACOSELSimulator extends Applet
{
  private static final long serialVersionUID = 1L;

  public static final String SVN_REVISION = "$Revision: 12516 $";
  public static final String SVN_DATE =     "$LastChangedDate:: 2013-08-09 06:50:03#$";

  static final String PRG_NAME = "SIMULATOR-ACOSEL";

  // ==================
  // constants
  final static String CR = "\n";

  // ==================
  // class variables
  volatile static ACOSELSimulator simInstance = null;

  // ===================
  // class methods
  public static void log(String s) {System.out.println("LOG: "+PRG_NAME+": "+s);}
  /**
   * Each overload builds "type:date:msg". clCellRenderer reads the text before the first colon as
   * style codes. For example, addListItem(2, "x") gives "2:<date>:x", which is drawn in red. The
   * date's own colons come after the first colon, so they stay part of the shown text.
   */
  public void addListItem(char type, String msg) {addListItem(""+type+":"+ (new Date()).toString() +":"+msg);}
  public void addListItem(int type, String msg) {addListItem(""+type+":"+ (new Date()).toString() +":"+msg);}
  public void addListItem(String type, String msg) {addListItem(type+":"+ (new Date()).toString() +":"+msg);}
  /** the scroll bar model that has the auto-scroll listener; it gets one only once */
  BoundedRangeModel autoScrollModel = null;
  /**
   * Appends to lstMessageV and hands the vector to the list again so the new row appears. On the
   * first call, or whenever the scroll bar model differs from autoScrollModel, it attaches one
   * AutoScrollListener so the view follows new rows. It is called from both the event thread and
   * the socket thread.
   */
  public void addListItem(String msg)
  {
    lstMessageV.add(msg);
    int maxRow = lstMessageV.size()-1;

    // scroll down afterwards
    if (maxRow >= 0)
    {
      lstMessage.setListData(lstMessageV);

      Component c = null;
      // The list sits in a JViewport whose parent is the JScrollPane. If the list is not inside a
      // scroll pane, no auto-scroll is installed.
      c = lstMessage.getParent().getParent();
      if ((c!=null) && (c instanceof JScrollPane))
      {
        JScrollBar vbar = ((JScrollPane) c).getVerticalScrollBar();
        if (vbar != null)
        {
          BoundedRangeModel m = vbar.getModel();
          // Comparing with autoScrollModel keeps one listener per model, so repeated calls do not
          // stack listeners.
          if ((m != null) && (m != autoScrollModel))
          {
            // Keeps the view at the bottom as rows are added, but leaves the user's position alone
            // while they drag the thumb. It also skips the first event after a drag ends, so
            // releasing the thumb is not overridden.
            class AutoScrollListener implements ChangeListener
            {
              private boolean wasAdjusting = false;
              private int lastMax = 0;
              BoundedRangeModel m;
              public AutoScrollListener(BoundedRangeModel m) {this.m = m;}
              public void stateChanged(ChangeEvent e)
              {
                if (m.getValueIsAdjusting())
                {
                  wasAdjusting = true;
                  return;
                }
                else if (wasAdjusting)
                {
                  wasAdjusting = false;
                  return;
                }

                // Only a change of maximum (a new row) triggers a scroll. Plain value changes from
                // user scrolling pass through, so the view does not snap back.
                if (lastMax == m.getMaximum()) return;
                lastMax = m.getMaximum();

                // only set if not already at bottom
                if (m.getMaximum()-m.getExtent() != m.getValue())
                {
                  m.setValue(m.getMaximum()-m.getExtent());
                }
              }
            }

            m.addChangeListener(new AutoScrollListener(m));
            autoScrollModel = m;
          }
        }
      }
    }
  }

  /**
   * Frames the text as "answer:"+s+"\n" and keeps only the low 8 bits of each char. It returns the
   * byte count written, or 0 when not connected or when the write fails.
   */
  public int sendAnswer(String s)
  {
    s = "answer:"+s+"\n";
    byte b[] = new byte[s.length()];
    for (int i=0; i<b.length; i++) b[i] = (byte)(s.charAt(i) & 0xFF);
    return sendData(b);
  }

  /**
   * Same framing as sendAnswer with an "event:" prefix. Used for sensorChanged and
   * serviceabilityChanged notices.
   */
  public int sendEvent(String s)
  {
    s = "event:"+s+"\n";
    byte b[] = new byte[s.length()];
    for (int i=0; i<b.length; i++) b[i] = (byte)(s.charAt(i) & 0xFF);
    return sendData(b);
  }

  public int sendData(byte b[])
  {
    return sendDataIntern(b, 0, b.length);
  }
  public int sendData(byte b[], int len)
  {
    return sendDataIntern(b, 0, len);
  }
  public int sendData(byte b[], int offs, int len)
  {
    return sendDataIntern(b, offs, len);
  }
  /**
   * Holds outputStreamSync so that writes from the GUI and socket threads do not interleave and
   * the stream is not replaced or closed mid-write. A null stream means no client, and the method
   * returns 0.
   */
  private int sendDataIntern(byte b[], int offs, int len)
  {
    synchronized (outputStreamSync) {
      try
      {
        if (outputStream == null) return 0;
        outputStream.write(b, offs, len);
        outputStream.flush();
        return len;
      }
      catch (IOException ioe)
      {
        log(".sendData:ERROR " + ioe.getMessage());
        addListItem(2, "Error sending " + len + " bytes ");
        return 0;
      }
    }
  }

  /**
   * Sends cmd+rest+"\n" without a prefix, encoded with the platform default charset rather than
   * the byte truncation used by sendAnswer. The chkConnected listener uses it with "C" or "c".
   */
  public int sendCommand(String cmd, String rest)
  {
    byte b[] = (cmd+""+rest+"\n").getBytes();
    synchronized (outputStreamSync)
    {
      try
      {
        if (outputStream == null) return 0;
        outputStream.write(b);
        outputStream.flush();
        return b.length;
      }
      catch (IOException ioe)
      {
        log(".sendCommand:ERROR " + ioe.getMessage());
        addListItem(2, "Error sending " + b.length + " bytes for command");
        return 0;
      }
    }
  }

  // ==================
  // class variables
  static int tcpPort =  32000;

  /**
   * socketThreadEnd is set by the exit thread and tested only by the outer loop of
   * runSocketThread, between connections. socketConnected is true from accept until the connection
   * is closed.
   */
  boolean socketThreadEnd = false;
  boolean socketConnected = false;
  /**
   * Set by mainHelper. showFrame needs it non-null, and btnExitDone does nothing while it is null.
   */
  JFrame  FatherFrame;


  // ================
  // GUI Elements
  JButton   btnListClear  = new JButton("Clear"),
            btnListCopy   = new JButton("Copy"),
            btnExit  = new JButton("Exit");
  JCheckBox chkConnected  = new JCheckBox("connected", false);

  /**
   * Binds a checkbox to a port name and shows its on/off state in colour. switchToggle can make it
   * flash on a private thread. Lock sync guards t and serves as the object that thread waits on.
   */
  class OutputSignal implements Runnable
  {
    JCheckBox c;
    String    portName = "<unknown>";
    Color     onColor = Color.white, offColor = Color.darkGray;
    Thread    t = null;
    int       onTime, offTime;
    boolean   currentState = false;
    boolean   endThread = false;
    Object    sync = new Object();
    /**
     * Raised while switchTo0 changes the checkbox, so the action listener ignores changes the code
     * makes itself and reacts only to user clicks.
     */
    int       isRecursive = 0;

    public OutputSignal(JCheckBox component, String portName, Color onColor, Color offColor)
    {
      c = component;
      this.portName = portName;
      this.onColor = onColor;
      this.offColor = offColor;
      // The initial colours follow the checkbox's starting selection.
      this.switchTo0(c.isSelected());
      c.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent e)
          {
            JCheckBox j = (JCheckBox) e.getSource();
            // A user click goes through switchTo, so any flashing stops before the new state is
            // applied.
            if (isRecursive == 0)
               switchTo(j.isSelected());
          }
        });
      c.setToolTipText("The output Signal "+portName+" is currently assiged to "+c.getText());
    }
    public OutputSignal(JCheckBox component, String portName) {this(component, portName, Color.white, Color.darkGray);}

    /**
     * Applies colours and state without touching the flashing thread. The flashing thread calls it
     * off the event thread, and switchTo calls it after the thread has stopped.
     */
    void switchTo0(boolean state)
    {
      isRecursive++;
      c.setSelected(state);
      c.setBackground(state?   onColor:   offColor);
      c.setForeground(state? Color.black: Color.white);
      isRecursive--;
      currentState = state;
    }

    void switchTo(boolean state)
    {
      // Stops any flashing: the flag ends the loop, notify wakes a waiting thread, and clearing t
      // lets a later switchToggle start a fresh thread. The old thread is waited for, so a
      // switchToggle right after this cannot leave it running beside the fresh one.
      endThread = true;
      Thread old;
      synchronized (sync) {sync.notify(); old=t; t=null;}
      // No join when the flashing thread itself calls this, since a thread waiting for its own end
      // would never return.
      if ((old != null) && (old != Thread.currentThread()))
        try {old.join();} catch (InterruptedException e) {}
      switchTo0(state);
    }

    /**
     * Sets endThread to false first so that a new thread does not exit at once. A thread is
     * started only when none is running. A thread already running picks up the new times at its
     * next wait, because onTime and offTime are read on each cycle.
     */
    void switchToggle(int lowTime, int highTime)
    {
      endThread = false;
      onTime = highTime;
      offTime = lowTime;
      synchronized (sync)
      {
        if (t == null)
        {
          t = new Thread(this);
          t.start();
        }
      }
    }

    /**
     * Each cycle is on for onTime ms and then off for offTime ms. The waits release sync, so
     * switchTo can notify and cut a wait short, and the endThread check after each wait then ends
     * the loop. Per Object.wait, a time of 0 waits until notified, so "flash 0" stays on until
     * switchTo.
     */
    public void run()
    {
      System.out.println("async thread start(): L="+offTime+", H="+onTime);
      while (true)
      {
        if (endThread) break;
        synchronized (sync)
        {
          try
          {

            switchTo0(true);
            sync.wait(onTime);
            if (endThread) break;
            switchTo0(false);
            sync.wait(offTime);
            if (endThread) break;
          }
          catch (InterruptedException e)
          {
            e.printStackTrace();
          }
        }
        if (endThread) break;
      }
      System.out.println("async thread stop()");
    }

    JComponent getJComponent() {return c;}
  }

  // OutputSignals
  OutputSignal chkMEIs[] =
  {
    new OutputSignal(new JCheckBox("MeiNoteIn", false), "CURR_SRC1"),
    new OutputSignal(new JCheckBox("MeiCoinIn", false), "CURR_SRC2"),
    new OutputSignal(new JCheckBox("MeiCoinOut", false), "CURR_SRC3"),
    new OutputSignal(new JCheckBox("MeiReceipt", false), "CURR_SRC4"),
    new OutputSignal(new JCheckBox("MeiEFT", false), "CURR_SRC5"),
    new OutputSignal(new JCheckBox("MeiCoupon", false), "CURR_SRC6"),
    new OutputSignal(new JCheckBox("MeiNoteOut", false), "CURR_SRC7"),
  };
  /**
   * Its first seven port names repeat those of chkMEIs, so a setlight for CURR_SRC1..7 finds and
   * switches two checkboxes.
   */
  OutputSignal chkMEIList[] =
  {
    new OutputSignal(new JCheckBox("portMei1", false), "CURR_SRC1"),
    new OutputSignal(new JCheckBox("portMei2", false), "CURR_SRC2"),
    new OutputSignal(new JCheckBox("portMei3", false), "CURR_SRC3"),
    new OutputSignal(new JCheckBox("portMei4", false), "CURR_SRC4"),
    new OutputSignal(new JCheckBox("portMei5", false), "CURR_SRC5"),
    new OutputSignal(new JCheckBox("portMei6", false), "CURR_SRC6"),
    new OutputSignal(new JCheckBox("portMei7", false), "CURR_SRC7"),
    new OutputSignal(new JCheckBox("portMei8", false), "CURR_SRC8"),
    new OutputSignal(new JCheckBox("portMei9", false), "CURR_SRC9"),
    new OutputSignal(new JCheckBox("portMei10", false), "CURR_SRC10"),
    new OutputSignal(new JCheckBox("portMei11", false), "CURR_SRC11"),
    new OutputSignal(new JCheckBox("portMei12", false), "CURR_SRC12"),
  };
  /**
   * The "DIGITAL" prefix makes setlight invert these, so an "on" command unchecks the box. Off
   * colours are the on colour darkened twice.
   */
  OutputSignal chkPoleLight[] =
  {
    new OutputSignal(new JCheckBox("PoleLight Red", false),     "DIGITALOUT1", Color.red, Color.red.darker().darker()),
    new OutputSignal(new JCheckBox("PoleLight Yellow", false),  "DIGITALOUT2", Color.yellow, Color.yellow.darker().darker()),
    new OutputSignal(new JCheckBox("PoleLight Green", false),   "DIGITALOUT3", Color.green, Color.green.darker().darker()),
    new OutputSignal(new JCheckBox("PoleLight White", false),   "DIGITALOUT4", Color.white, Color.darkGray),
  };

  /**
   * A sensor checkbox whose state the user sets. Changed_Sensor reports it to the client as a
   * sensorChanged event. Unlike OutputSignal it has no thread.
   */
  class InputSignal
  {
    JCheckBox c;
    String    signalName;
    int       isRecursive = 0;
    boolean   currentState = false;

    public InputSignal(JCheckBox c, String signalName)
    {
      this.c = c;
      c.setToolTipText("The input Signal "+signalName+" is currently assiged to "+c.getText());
      this.signalName = signalName;
    }

    /**
     * Colours only; unlike OutputSignal, the on/off colours are fixed.
     */
    void switchTo0(boolean state)
    {
      isRecursive++;
      c.setSelected(state);
      c.setBackground(state?   Color.white:   Color.gray);
      c.setForeground(state? Color.black: Color.white);
      isRecursive--;
      currentState = state;
    }

    JCheckBox getJComponent() {return c;}
  }

  // InputSignals
  InputSignal chkSensors[] =
  {
    new InputSignal(new JCheckBox("couponSensor", false),       "DIGITALIN1"),
    new InputSignal(new JCheckBox("proximitySensor", false),    "DIGITALIN2"),
    new InputSignal(new JCheckBox("hardTag", false),            "DIGITALIN3"),
    new InputSignal(new JCheckBox("coverDoor", false),          "DIGITALIN4"),
    new InputSignal(new JCheckBox("frontDoor", false),          "DIGITALIN5"),
  };

  /**
   * Label and editable field pair. sendServiceabilityData reads the current text of both.
   */
  class ServiceabilityItem
  {
    JTextField value;
    JLabel     name;
    public ServiceabilityItem(String name, String value)
    {
      this.name  = new JLabel(name);
      this.value = new JTextField(value);
    }
  }

  // Serviceability items
  ServiceabilityItem serviceabilityItem[] =
  {
    new ServiceabilityItem("productName", "AC0 SEL V5 usb vid/pid  0x0AA7 / 0x0B03"),
    new ServiceabilityItem("serialNumber", "CX1234567"),
    new ServiceabilityItem("deviceFirmwareVersion", "V03.02"),
    new ServiceabilityItem("systemSerialNumber", "WN123456"),
    new ServiceabilityItem("firmwareVersionElec", "V01.05 elec"),
    new ServiceabilityItem("firmwareVersionMech", "V01.99 mech"),
    new ServiceabilityItem("USBProductName", "ACO SEL V5 "),
    new ServiceabilityItem("USBVendorName", "Acme Retail Systems"),
    new ServiceabilityItem("USBSerialNo", "S/N 10292929"),
  };

  JList           lstMessage  = new JList();
  /**
   * The vector behind lstMessage. The Clear button replaces it, and addListItem always reads this
   * field, so new rows go to the current vector.
   */
  Vector          lstMessageV = new Vector();
  /**
   * Splits each entry at its first colon and applies the characters before it as style codes, in
   * order. Later colour codes therefore win, and 'd' or 'l' adjust whatever colour is set so far.
   * For example, "2d:..." is a darker red and "1b+:..." is blue, bold, one point larger. Codes
   * override the selection colours too.
   */
  class clCellRenderer extends JLabel implements ListCellRenderer
  {
    private static final long serialVersionUID = 1L;

    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
      String  entry = (String) value;
      int     pos = entry.indexOf(':');
      byte[]  styleCodes = new byte[0];
      String  text = entry;
      // An entry with no colon, or one starting with a colon, has no codes and is shown whole.
      if (pos > 0)
      {
        styleCodes = entry.substring(0, pos).getBytes();
        text = entry.substring(pos+1);
      }
      setText(text);
      if (isSelected)
      {
        setBackground(list.getSelectionBackground());
        setForeground(list.getSelectionForeground());
      }
      else
      {
        setBackground(list.getBackground());
        setForeground(list.getForeground());
      }

      setEnabled(list.isEnabled());

      // The size starts from the list font, and each '+' or '-' shifts it by one point.
      int fontSize = list.getFont().getSize();
      String fontName = list.getFont().getName();
      setFont(list.getFont());

      setOpaque(true);

      boolean setFontFlag = false;
      int fontStyle = Font.PLAIN;
      for (int i=0; i<styleCodes.length; i++)
      {
        byte type = styleCodes[i];
        if      (type == '1')  setForeground(Color.blue);
        else if (type == '2')  setForeground(Color.red);
        else if (type == '3')  setForeground(Color.red.darker());
        else if (type == '4')  setForeground(new Color(0,130,0));
        else if (type == 'B')  setForeground(Color.blue);
        else if (type == 'Y')  setForeground(Color.yellow.darker());
        else if (type == 'M')  setForeground(Color.magenta.darker());
        else if (type == 'G')  setForeground(Color.green.darker());
        else if (type == 'C')  setForeground(Color.cyan.darker());
        else if (type == 'R')  setForeground(Color.red);
        else if (type == 'g')  setForeground(Color.gray);
        else if (type == 'd')  setForeground(getForeground().darker());
        else if (type == 'l')  setForeground(getForeground().brighter());
        else if (type == 'b')  {fontStyle |= Font.BOLD; setFontFlag = true; }
        else if (type == 'i')  {fontStyle |= Font.ITALIC; setFontFlag = true; }
        else if (type == '+') {fontSize++; setFontFlag = true; }
        else if (type == '-') {fontSize--; setFontFlag = true; }
      }
      // fontStyle is BOLD, ITALIC or both. Only these lead to a new font, so
      // '+' or '-' without 'b' or 'i' keeps the list font.
      if (setFontFlag)
      {
        if      (fontStyle == Font.BOLD) setFont( new Font(fontName, Font.BOLD, fontSize));
        else if (fontStyle == Font.ITALIC) setFont( new Font(fontName, Font.ITALIC, fontSize));
        else if (fontStyle == (Font.BOLD | Font.ITALIC)) setFont( new Font(fontName, Font.BOLD | Font.ITALIC, fontSize));
      }
      return this;
    }
  }



  // ==================
  // class variable
  JSplitPane        splMain1 = null;
  /**
   * outputStreamSync guards outputStream, which the socket thread assigns and closes while senders
   * on other threads write to it. inputStream is shared with the chkConnected listener, which
   * closes it.
   */
  Object            outputStreamSync = new Object();
  DataOutputStream  outputStream = null;
  DataInputStream   inputStream = null;

  // ==================
  // methods to override
  abstract void buildGUI();
  /**
   * Hooks a subclass may override. runSocketThread calls them after accepting and after closing a
   * connection.
   */
  public void disconnectDevice()
  {
    addListItem(1, "device disconnected");
  }
  public void connectDevice()
  {
    addListItem(1, "device connected");
  }
  /**
   * Receives each line read from the socket without its '\n', setlight lines included, as bytes
   * from String.getBytes.
   */
  abstract void receiveData(byte buffer[], int count);

  /**
   * Builds the log panel: the list with scroll bars, plus a top row holding Clear, Copy, the
   * connected checkbox and Exit. The caller places the returned panel.
   */
  JPanel buildBaseGUI()
  {
    JPanel p = new JPanel(new WeightGridLayoutS(10,3));

    lstMessage.setListData(lstMessageV);
    lstMessage.setCellRenderer(new clCellRenderer());
    // A prototype value lets the list size its cells from this one string instead of measuring
    // every entry. Its "1:" prefix goes through the same renderer.
    lstMessage.setPrototypeCellValue("1:Index 1234567890xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
    lstMessage.setFont( new Font("Courier New", Font.PLAIN, 14) );

    JPanel  pSum = new JPanel(new BorderLayout());
    pSum.add("Center", new JScrollPane(lstMessage,ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED));
    pSum.add("North",    p);
    p.add(btnListClear, "x=0 y=0 xs=2 ys=3 ia=3");
    btnListClear.setToolTipText("click here to remove all messages");
    btnListClear.addActionListener(new ActionListener()
    {
      // Replaces the vector instead of clearing it, then shows the empty one.
      public void actionPerformed(ActionEvent e) {lstMessageV=new Vector();lstMessage.setListData(lstMessageV);}
    });

    p.add(btnExit, "x=8 y=0 xs=2 ys=3");
    btnExit.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Runs off the event thread, so the one-second pause does not block the window and the
        // farewell row can be painted. btnExitDone then sends WINDOW_CLOSING, which
        // MyWindowAdapter answers by exiting.
        class ExitThread extends Thread
        {
          ACOSELSimulator b;
          public ExitThread(ACOSELSimulator b) {this.b = b;}
          public void run()
          {
            socketThreadEnd = true;
            ACOSELSimulator.this.addListItem('g', "exit pressed: bye bye");
            b.sleep(1000);
            ACOSELSimulator.this.btnExitDone();
          }
        }
        ExitThread t1 = new ExitThread(simInstance);
        t1.start();
      }
    });

    p.add( btnListCopy, "x=2 y=0 xs=2 ys=3");
    btnListCopy.setToolTipText("click here to copy list box content to clipboard");

    btnListCopy.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        Clipboard cl = Toolkit.getDefaultToolkit().getSystemClipboard();
        String s = "";
        // Copies entries as stored, style-code prefix and timestamp included, one per line.
        for (int i=0; i< lstMessageV.size(); i++) s += (String) lstMessageV.elementAt(i)+"\n";
        cl.setContents(new StringSelection(s), null);
      }
    });

    p.add(chkConnected, "x=4 y=0 xs=2 ys=3");
    chkConnected.setToolTipText("<html>Indicated if the device is connected "+
              "<br>Is set to true if the device is connected."+
              "<br>Is set to false if not; then no answers will b sent if read() had been called."+
              "<br>Interactively for USB devices only a disconnect situation can be simulated.");
    chkConnected.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        boolean isConnected = chkConnected.isSelected();
        // Checking the box with no client reverts it and sends nothing.
        if (isConnected && !socketConnected) {chkConnected.setSelected(false); return;}
        // Sends "C" or "c" to the client. Closing inputStream afterwards makes the socket thread's
        // blocked readByte throw, which runs its close path and clears the checkbox again.
        sendCommand(isConnected?"C":"c", "");

        // disturb read() by breaking the inputStream
        try {inputStream.close();}
        catch (IOException e1) {}

        addListItem(1, "send isConnected ="+isConnected);
      }
    });

    return pSum;
  }
  /**
   * Tooltips stay up until the mouse leaves, and they move between components with no delay.
   */
  public static void setTooltipTimeout()
  {
    ToolTipManager ttm = ToolTipManager.sharedInstance();
    ttm.setDismissDelay(Integer.MAX_VALUE);
    // The reshow delay is the amount of time that elapses before a 
    // tooltip that is already visible is quickly hidden then redisplayed
    // when the mouse is moved over another component
    ttm.setReshowDelay(0);
  }

  /**
   * The outer loop serves one client per pass. The ServerSocket is made once, with backlog 1, and
   * reused. An exception while opening or accepting ends the thread. For each client it sets the
   * connected state, reports every sensor, then reads lines until a read fails, after which it
   * closes the streams and goes back to accept.
   */
  public void runSocketThread()
  {
    addListItem('g', "Socket thread is started (listening  on port "+tcpPort+")."); 

    String          msg = "";
    ServerSocket    ss = null;
    Socket          connection  = null;
    int             connectionMax     = 1;
    DataInputStream ins  = null;

    while (!socketThreadEnd)
    {
      // create serversocket
      try {
        if (ss==null) ss = new ServerSocket(tcpPort, connectionMax);
        connection = ss.accept();
        addListItem('g', "socket connection found at port "+tcpPort+" !...");
        inputStream = ins = new DataInputStream(connection.getInputStream());
        synchronized (outputStreamSync) {
          outputStream = new DataOutputStream(connection.getOutputStream());
        }
      }
      catch (SecurityException se) {
          msg = "ERROR: Unable to open TCP/IP port " + tcpPort + ".  Security Exception: " + se.getMessage();
          log(msg);
          addListItem(2, msg);
          break;
      }
      catch (Exception ex) { msg = "ERROR: Unable to open TCP/IP port " + tcpPort + ".  Exception: " + ex.getMessage(); log (msg); addListItem(2, msg); break; }

      // These run before any line is read, so a new client first gets connectDevice and the sensor
      // events.
      socketConnected   = true;
      chkConnected.setSelected(true);
      connectDevice();

      boolean errorFound = false;

      int i;
      // Sends the current state of each sensor so a new client starts with the same values as the
      // window.
      for (i=0; i<chkSensors.length; i++) Changed_Sensor(chkSensors[i]);

      while (!errorFound)
      {
         String line = "";

        try
        {
          // Reads byte by byte up to '\n' with no charset decoding. A '\r' before the '\n' stays
          // in the line, but getWord trims it off. After a read error the partial line still goes
          // through the command handling below before the connection closes.
          while (true)
          {
            byte b = ins.readByte();
            if (b == '\n') break;
            line += (char) b;
          }
        }
        catch (IOException e)
        {
          addListItem(2, "error in reading from socket:"+e.getMessage());
          errorFound = true;
        }
        log("Command received:line='"+line.trim()+"'");

        String command = getWord(line, 0);

        // setlight command received
        if (command.equals("setlight"))
        {
          String signalName = getWord(line, 1);
          String what       = getWord(line, 2);
          log("setLight signalName="+signalName+", what="+what);
          // An empty result means the name is unknown. For CURR_SRC1..7 it holds two signals.
          OutputSignal oS[] = getOutputSignalByName(signalName);
          if ((oS == null) || (oS.length == 0))
          {
            addListItem('2',
              " errornous command 'setlight' received: lightname " + signalName + " not allowed!");
            sendAnswer("error : signal "+signalName+" not configured" + "\n");
          }
          else if (what.equals("on") || what.equals("off"))
          {
            for (i=0; i<oS.length; i++)
            {
              // DIGITAL ports invert the command. For example, "setlight DIGITALOUT1 on" gives
              // switchTo(true ^ true) = false, so the red box shows dark, while "setlight
              // CURR_SRC3 on" checks MeiCoinOut and portMei3.
              boolean inverted = oS[i].portName.startsWith("DIGITAL");
              boolean state    = what.equals("on");
              oS[i].switchTo(inverted ^ state);
            }
            sendAnswer("ok" + "\n");
          }
          else if (what.equals("flash"))
          {
            // Word 3 is the high (on) time and word 4 the low (off) time, both in ms. A missing or
            // unparsable word gives 500. For example, "setlight CURR_SRC2 flash 200 800" is on
            // for 200 ms and off for 800 ms.
            int highTime = ACOSELSimulator.string2Int(ACOSELSimulator.getWord(line, 3), 500);
            int lowTime = ACOSELSimulator.string2Int(ACOSELSimulator.getWord(line, 4), 500);
            for (i=0; i<oS.length; i++)
              oS[i].switchToggle(lowTime, highTime);
            sendAnswer("ok" + "\n");
          }
          else
          {
            addListItem('2',
              " errornous command 'setlight' received: lightname " + signalName + " not allowed!");
            sendAnswer("error : errornous command setlight found. " + "\n");
          }

          // After the reply, pole-light names also get a sensorChanged event echoing "on" or
          // "off". Flash and bad commands send no event.
          boolean found = false;
          for (i=0; i<chkPoleLight.length; i++)
          {
            if (signalName.equals(chkPoleLight[i].portName))
            { found = true;
              break;
            }
          }
          if (found && what.equals("on"))
          {
            sendEvent("sensorChanged " + signalName + " on" + "\n");
          }
          else if (found && what.equals("off"))
          {
            sendEvent("sensorChanged " + signalName + " off" + "\n");
          }
        }

        // The streams are set to null under the lock so later sends return 0. The break leaves
        // only the read loop, and the outer loop then waits for the next client unless
        // socketThreadEnd is set.
        if (errorFound)
        {
          addListItem('g', " closing socket connection");
          try
          {
            ins.close();
            inputStream = null;
            ins = null;
          }
          catch (IOException e) {} // ignore
          try
          {
            synchronized (outputStreamSync) {
              outputStream.close();
              outputStream = null;
            }
          }
          catch (IOException e) {} // ignore
          try {connection.close(); addListItem('g', " socket connection is now closed");}
          catch (IOException e) {} // ignore

          socketConnected = false;
          chkConnected.setSelected(false);

          disconnectDevice();
          break;
        }

        else
        {
          // Every line that reaches here, setlight lines included, is passed to receiveData.
          byte b[] = line.getBytes();
          receiveData(b, b.length);
        }
      }
    }

    try
    {
      // Reached only after the outer loop ends, through socketThreadEnd or an open or accept
      // error.
      if (ss != null) ss.close();
    }
    catch (IOException e) {}
    addListItem('g', "Socket thread is ended."); 
  }

  // ==================
  // Applet Methods
  // These methods might be called by some applet environment on the PC.
  
  public void init()    {log("init() called.");}
  /**
   * Applet lifecycle hooks only log. The simulator runs as a framed application through main.
   */
  public void start()   {log("start() called.");}
  public void stop()    {log("stop() called.");}
  public void destroy() {log("destroy() called.");}

  // ===================
  // static helpers

  public static int string2Int(String s, int defaultValue)
  {
    // A "0x" prefix parses as hex, otherwise as decimal. For example, "0x1F" gives 31, "42" gives
    // 42, and "abc" gives defaultValue.
    s = s.trim();
    int ret = defaultValue;
    try
    {
      if (s.startsWith("0x")) ret = Integer.parseInt(s.substring(2), 16);
      else                    ret = Integer.parseInt(s, 10);
    }
    catch (NumberFormatException e) {}
    return ret;
  }
  /**
   * An interrupt ends the sleep early, and its stack trace is printed.
   */
  public void sleep(int milliSeconds)
  {
    try
    {
      Thread.sleep(milliSeconds);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
  }

  /**
   * dispatchEvent delivers WINDOW_CLOSING to the frame's listeners, and MyWindowAdapter disposes
   * the frame and exits.
   */
  void btnExitDone()
  {
    if (FatherFrame != null)
        FatherFrame.dispatchEvent(new WindowEvent(FatherFrame, WindowEvent.WINDOW_CLOSING));
  }

  /**
   * Bytes above 32 appear as characters. Space, control bytes and bytes 128..255 (negative as Java
   * bytes) appear as \xNN. For example, {'A', ' ', 0x0D} gives "A\x20\x0d".
   */
  protected static String transformFromByteArray(byte b[], int offset, int len)
  {
    StringBuffer sb = new StringBuffer();
    if (b == null) return "<null>";
    for (int i=offset; i<offset+len; i++)
    {
      if (b[i] > 32) { //really a printable char
        sb.append((char) b[i]); }
      else {
        sb.append("\\x");  // hexa representation
        String s = Integer.toHexString(b[i] & 0xFF);
        if (s.length() == 1) sb.append("0");
        sb.append(s);
      }
    }
    return sb.toString();
  }

  public static String transformFromByteArray2(byte b[], int offset, int len) {return transformFromByteArray2(b, offset, len, true);}
  public static String transformFromByteArray2(byte b[])                      {return transformFromByteArray2(b, 0, b.length, true);}
  public static String transformFromByteArray2(byte b[], int len)             {return transformFromByteArray2(b, 0, len, true);}
  /**
   * Each byte becomes two lower-case hex digits, followed by a space when withSpace is true. For
   * example, {0x0A, 0xFF} gives "0a ff " with a trailing space.
   */
  public static String transformFromByteArray2(byte b[], int offset, int len, boolean withSpace)
  {
    StringBuffer sb = new StringBuffer();
    if (b == null) return "<null>";
    for (int i=offset; i<offset+len; i++)
    {
      int val = b[i] & 0xFF;

      // as hex
      String s = Integer.toHexString(val);
      if (s.length() == 1) sb.append("0");
      sb.append(s);
      if (withSpace) sb.append(" ");
    }
    return sb.toString();
  }

  /**
   * Needs simInstance set and a port argument, which string2Int parses, falling back to 32000 if
   * unparsable. The frame is packed, centred for 600x600 and sized, but stays hidden until
   * showFrame. The socket thread starts last, once the GUI exists.
   */
  public static void mainHelper(String Args[])
  {
    if (Args.length < 1)
    {
      log("");
      log("call JAVA SIMULATOR-ACOSEL <tcpip-portname> ");
      System.exit(1);
    }
    tcpPort = string2Int(Args[0],  32000);
    JFrame  frm = new JFrame(PRG_NAME+": "+simInstance.getClass().getName()+" "+SVN_REVISION);
    simInstance.FatherFrame = frm;
    class MyWindowAdapter extends WindowAdapter {
      JFrame frm;
      public MyWindowAdapter(JFrame frm) {this.frm = frm;};
      public void windowClosing(WindowEvent e) {frm.dispose(); System.exit(0);}
    }
    MyWindowAdapter l = new MyWindowAdapter(frm);
    frm.addWindowListener(l);
    simInstance.buildGUI();
    frm.getContentPane().add(simInstance);
    frm.pack();

    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    frm.setLocation((dim.width - 600)/2, (dim.height - 600)/2);
    frm.setSize(600,600);

    // start socket thread
    class SockThread extends Thread
    {
      ACOSELSimulator b;
      public SockThread(ACOSELSimulator b) {this.b = b;}
      /**
       * Runs the socket loop on this thread, so accept and reads never block the event thread.
       */
      public void run() {b.runSocketThread();}
    }
    SockThread t1 = new SockThread(simInstance);
    t1.start();
  }
  public void showFrame()
  {
    FatherFrame.setVisible(true);
  }
  /**
   * Centres the frame for the given size, then makes it visible.
   */
  public void showFrame(int SizeX, int SizeY)
  {
    Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
    FatherFrame.setLocation((dim.width - SizeX)/2, (dim.height - SizeY)/2);
    FatherFrame.setSize(SizeX,SizeY);
    FatherFrame.show();
  }

  /**
   * Refreshes the checkbox colours and reports the state, inverted for DIGITAL names. For example,
   * a checked couponSensor (DIGITALIN1) is sent as "sensorChanged DIGITALIN1 off". With no client
   * the event is dropped by sendDataIntern.
   */
  public void Changed_Sensor(InputSignal iS)
  {
    boolean state = iS.c.isSelected();
    iS.switchTo0(state);
    boolean inverted = iS.signalName.startsWith("DIGITAL");
    boolean newState = state ^ inverted;
    log("EVENT: ChangedSensor:"+iS.signalName+" is now "+newState);
    sendEvent("sensorChanged " + iS.signalName + " " + (newState ? "on" : "off") + "\n");
  }

  public static void main(String Args[])
  {
    // Assigned before mainHelper because mainHelper reads simInstance for the frame title and GUI.
    // receiveData here only logs the line in readable form.
    simInstance = new ACOSELSimulator()
    {
      void receiveData(byte b[], int len)
      {
        log("Data received len="+transformFromByteArray(b, 0, len));
      }
      void buildGUI()
      {
        JTabbedPane tPan = new JTabbedPane(JTabbedPane.TOP);
        // The log panel goes below the tabbed main panel in a vertical split.
        JPanel pBase = super.buildBaseGUI();

        // object main panel
        JPanel pMain = new JPanel(new WeightGridLayoutS(10, 10));
        JLabel l = new JLabel("<html><h1>"+
                              "** Special Electronic ACO Simulator **"
            ,JLabel.CENTER);
        pMain.add(l, "x=0 y=0 xs=10 ys=1 ia=1");
        pMain.add(tPan, "x=0 y=1 xs=10 ys=9 ia=1");

        JPanel p = new JPanel(new WeightGridLayoutS(10,8));
        tPan.add("Lights&Sensors", p);

        pBase.setMinimumSize(new Dimension(400,200));
        pMain.setMinimumSize(new Dimension(400,300));
        splMain1 = new JSplitPane(JSplitPane.VERTICAL_SPLIT, pMain, pBase);
        setLayout(new WeightGridLayoutS(1,1));
        add(splMain1);

        // add the MEIs
        p.add(new JLabel("<html><b><font size=+1 color=blue>MEIs"), "x=0 y=0 xs=2 ys=1");
        int i = 0;
        for (i=0; i<chkMEIs.length; i++)
          p.add(chkMEIs[i].getJComponent(), "x=0 y="+(1+i)+" xs=2 ys=1");

        p.add(new JLabel("<html><b><font size=+1 color=blue>MEI by num"), "x=5 y=0 xs=2 ys=1");
        JPanel pMei = new JPanel(new WeightGridLayoutS(1, chkMEIList.length));
        for (i=0; i<chkMEIList.length; i++)
          pMei.add(chkMEIList[i].getJComponent(), "x=0 y="+(0+i)+" xs=1 ys=1");
        p.add(pMei, "x=5 y=1 xs=2 ys=6");

        // add the PoleLight
        p.add(new JLabel("<html><b><font size=+1 color=blue>PoleLight"), "x=2 y=0 xs=3 ys=1");
        for (i=0; i<chkPoleLight.length; i++)
          p.add(chkPoleLight[i].getJComponent(), "x=2 y="+(1+i)+" xs=3 ys=1");

        // add the Sensors
        p.add(new JLabel("<html><b><font size=+1 color=green>InputSensors"), "x=7 y=0 xs=3 ys=1");
        for (i=0; i<chkSensors.length; i++)
        {
          p.add(chkSensors[i].getJComponent(), "x=7 y="+(1+i)+" xs=3 ys=1");
          // Sensors start shown as off. Each listener finds its InputSignal by comparing the event
          // source with each checkbox.
          chkSensors[i].switchTo0(false);
          chkSensors[i].getJComponent().addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
              for (int i=0; i<chkSensors.length; i++)
                if (chkSensors[i].c == e.getSource()) {Changed_Sensor(chkSensors[i]); break;}
            }
          });
        }

        p = new JPanel(new WeightGridLayoutS(3,10));
        tPan.add("Serviceability", p);
        for (i=0; i<serviceabilityItem.length; i++)
        {
          p.add(serviceabilityItem[i].name, "x=0 y="+i+" xs=1 ys=1");
          p.add(serviceabilityItem[i].value, "x=1 y="+i+" xs=2 ys=1");
        }

        JButton btnSend = new JButton("Send data to Device Service");
        // After the loop i equals the item count, so the button lands on the row below the last
        // item.
        p.add(btnSend, "x=0 y="+i+" xs=2 ys=1");
        btnSend.addActionListener( new ActionListener() {
          public void actionPerformed(ActionEvent e)
          {
            sendServiceabilityData();
          }
        });
      } // end buildGUI
    };
    mainHelper(Args);
    simInstance.addListItem(1, "started");
    simInstance.showFrame();
  } // end Main

  /**
   * send Serviceability Data to Device Service
   */
  public void sendServiceabilityData()
  {
    // Spaces become '_' so that name and value each stay one space-separated word, e.g. "V01.05
    // elec" is sent as "V01.05_elec".
    for (int i=0; i<serviceabilityItem.length; i++)
    {
      String n = serviceabilityItem[i].name.getText().replace(' ','_');
      String v = serviceabilityItem[i].value.getText().replace(' ','_');
      sendEvent("serviceabilityChanged "+n+" "+v+"\n");
    }
  }

  /**
   * Returns the word at index, or "" when there are fewer words. A tab separates only when no
   * space is left in the remaining text. For example, getWord("setlight CURR_SRC2 flash 200", 3)
   * gives "200".
   */
  public static String getWord(String line, int index)
  {
    while (true)
    {
      line = line.trim();
      int pos = line.indexOf(' ');
      if (pos < 0) pos = line.indexOf('\t');
      if (pos < 0)
      {
        if (index == 0) return line;
        else            return "";
      }
      String val = line.substring(0, pos).trim();
      if (index == 0) return val;
      index--;
      line = line.substring(pos);
    }
  }

  /**
   * Collects matches from chkMEIs, chkMEIList and chkPoleLight in that order. An unknown name
   * gives an empty array rather than null.
   */
  OutputSignal[] getOutputSignalByName(String portName)
  {
     int i;
     Vector v = new Vector();
     for (i=0; i<chkMEIs.length; i++)        if (portName.equals(chkMEIs[i].portName))      v.add(chkMEIs[i]);
     for (i=0; i<chkMEIList.length; i++)     if (portName.equals(chkMEIList[i].portName))   v.add(chkMEIList[i]);
     for (i=0; i<chkPoleLight.length; i++)   if (portName.equals(chkPoleLight[i].portName)) v.add(chkPoleLight[i]);
     OutputSignal o[] = new OutputSignal[v.size()];
     if (o.length > 0) v.copyInto(o);
     return o;
  }

  /**
   * True once main has assigned simInstance.
   */
  public static boolean isRunning()
  {
    return (simInstance != null);
  }
}
