package com.wn.retail.sim;

import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.DIRECTIO_CMD_GATE_OPEN;
import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.GET_SERVICEABILITY_DATA;
import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.GET_STATE;
import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.POLELIGHT_RED_OFF;
import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.POLELIGHT_RED_ON;
import static com.wn.retail.jpos113.IWNSpecialElectronicACOConst.SWITCH_LOGICAL_LIGHT;
import static com.wn.retail.jpos113.SelTestSupport.assertJposError;
import static com.wn.retail.jpos113.SelTestSupport.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.wn.retail.jpos113.SelTestSupport.RecordingToneIndicator;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import jpos.JposConst;
import jpos.JposException;

/**
 * The service on the simulator link against the real simulator, started in this JVM. The SEL access
 * is static and takes the simulator host of the first connect, so the whole class uses one port;
 * the test that needs the simulator down runs first and starts it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ACOSELSimulatorTest
{
  static int port;
  static String name;
  static ACOSELSimulator sim;

  private final RecordingToneIndicator ti = new RecordingToneIndicator();

  @BeforeAll
  static void entryOnFreePort() throws Exception
  {
    try (ServerSocket s = new ServerSocket(0)) {port = s.getLocalPort();}
    name = entry("ACOSEL_SIM", "ACOSEL_SIM_TEST", "simulatorHostname", "localhost:" + port);
  }

  @AfterEach
  void close() throws Exception
  {
    if (ti.getState() != JposConst.JPOS_S_CLOSED) ti.close();
  }

  @Test
  @Order(1)
  void claimFailsWhileSimulatorIsDownAndWorksOnceItRuns() throws Exception
  {
    assertNull(sim, "this test must run before the simulator is started");
    ti.open(name);
    assertJposError(JposConst.JPOS_E_FAILURE, () -> ti.claim(1000));
    assertFalse(ti.getClaimed());
    startSimulator();
    claimEnable();
    assertRed(POLELIGHT_RED_ON, true);
  }

  /**
   * 30 and 31 drive portRedLight active low (ON passes false), the entry inverts it ('-DIGITALOUT1'),
   * and the access layer and the simulator each invert DIGITAL ports: RED_ON selects the checkbox.
   */
  @Test
  void poleLightCommandsSetTheRedCheckbox() throws Exception
  {
    openClaimEnable();
    assertRed(POLELIGHT_RED_ON, true);
    assertRed(POLELIGHT_RED_OFF, false);
  }

  @Test
  void switchLogicalLightFlashesCurrSrc1() throws Exception
  {
    openClaimEnable();
    ti.directIO(SWITCH_LOGICAL_LIGHT, new int[1], new String[] {"portMei1=flash:300:700"});
    ACOSELSimulator.OutputSignal[] meis = sim.getOutputSignalByName("CURR_SRC1");
    assertEquals(2, meis.length);
    for (ACOSELSimulator.OutputSignal mei : meis)
    {
      assertEquals(300, mei.onTime, mei.c.getText() + " on time");
      assertEquals(700, mei.offTime, mei.c.getText() + " off time");
      assertNotNull(mei.t, mei.c.getText() + " flash thread");
    }
    ti.directIO(SWITCH_LOGICAL_LIGHT, new int[1], new String[] {"portMei1=off"});
    assertNull(sim.chkMEIList[0].t, "flashing stopped");
  }

  /**
   * A selected couponSensor (DIGITALIN1) is sent as "off", read back as on by the access layer and
   * inverted by the entry ('-DIGITALIN1'): the service reports an item (data 1) with bit 0x10 of
   * status byte 0 set.
   */
  @Test
  void couponSensorCheckboxReachesTheService() throws Exception
  {
    openClaimEnable();
    JCheckBox coupon = sim.chkSensors[0].c;
    assertEquals("couponSensor", coupon.getText());
    // on connect the simulator sends the cleared checkbox: no item, bit cleared. Its event may come
    // before claim() clears the event queue, so only the bit is checked.
    assertFalse(couponBit(), "GET_STATE byte 0 bit 0x10 after connecting");
    ti.clearEvents();
    SwingUtilities.invokeAndWait(coupon::doClick);
    ti.awaitDirectIO(91, e -> e.getData() == 1);
    assertTrue(couponBit(), "GET_STATE byte 0 bit 0x10 after selecting");
    ti.clearEvents();
    SwingUtilities.invokeAndWait(coupon::doClick);
    ti.awaitDirectIO(91, e -> e.getData() == 0);
    assertFalse(couponBit(), "GET_STATE byte 0 bit 0x10 after clearing");
  }

  @Test
  void unknownPortFailsOnlyItsOwnCommand() throws Exception
  {
    openClaimEnable();
    // 210 (gate) drives portGate = DIGITALOUT5, which the simulator does not know
    JposException e = assertJposError(JposConst.JPOS_E_FAILURE, () -> ti.directIO(DIRECTIO_CMD_GATE_OPEN, new int[1], null));
    assertTrue(e.getMessage().contains("DIGITALOUT5 not configured"), e.getMessage());
    assertRed(POLELIGHT_RED_ON, true);
  }

  @Test
  void sendServiceabilityDataChangesTheProductName() throws Exception
  {
    openClaimEnable();
    String expected = "\nPRODUCT_NAME=Test SEL 42\n";
    assertFalse(serviceability().contains(expected), serviceability());
    assertEquals("productName", sim.serviceabilityItem[0].name.getText());
    JButton send = button(sim, "Send data to Device Service");
    assertNotNull(send);
    SwingUtilities.invokeAndWait(() -> {
      sim.serviceabilityItem[0].value.setText("Test SEL 42");
      send.doClick();
    });
    eventually("10002 reports the new product name", () -> serviceability().contains(expected));
  }

  @Test
  void loggedMessagesAddNoScrollListeners() throws Exception
  {
    startSimulator();
    DefaultBoundedRangeModel m = (DefaultBoundedRangeModel)
        ((JScrollPane) sim.lstMessage.getParent().getParent()).getVerticalScrollBar().getModel();
    sim.addListItem('g', "first");
    int listeners = m.getChangeListeners().length;
    sim.addListItem('g', "second");
    sim.addListItem('g', "third");
    assertEquals(listeners, m.getChangeListeners().length);
  }

  // ------------------------------------------------------------------ helpers

  /** starts the simulator once for the class and waits until it accepts connections */
  static synchronized void startSimulator() throws Exception
  {
    if (sim != null) return;
    SwingUtilities.invokeAndWait(() -> ACOSELSimulator.main(new String[] {"" + port}));
    sim = ACOSELSimulator.simInstance;
    // a probe: the simulator serves it, reads its end of stream and accepts the next client
    long end = System.currentTimeMillis() + 5000;
    while (true)
    {
      try (Socket probe = new Socket("localhost", port)) {break;}
      catch (IOException e)
      {
        if (System.currentTimeMillis() > end) throw e;
        Thread.sleep(50);
      }
    }
    eventually("simulator serves the probe", () -> served() == 1);
  }

  /** the number of clients the simulator has connected, after it set up their streams */
  static int served()
  {
    int n = 0;
    for (Object item : sim.lstMessageV.toArray()) if (item.toString().endsWith(":device connected")) n++;
    return n;
  }

  void openClaimEnable() throws Exception
  {
    startSimulator();
    ti.open(name);
    claimEnable();
  }

  /** claims and enables, then waits until the simulator has accepted this connection */
  void claimEnable() throws Exception
  {
    int before = served();
    ti.claim(1000);
    ti.setDeviceEnabled(true);
    eventually("simulator accepts the service", () -> served() == before + 1);
  }

  /** sets the red checkbox to the opposite, runs the command and checks the checkbox */
  void assertRed(int command, boolean selected) throws Exception
  {
    ACOSELSimulator.OutputSignal red = sim.chkPoleLight[0];
    assertEquals("DIGITALOUT1", red.portName);
    SwingUtilities.invokeAndWait(() -> red.switchTo(!selected));
    ti.directIO(command, new int[1], null);
    assertEquals(selected, red.c.isSelected(), "red pole light checkbox after directIO " + command);
  }

  boolean couponBit() throws JposException
  {
    byte[] state = new byte[48];
    ti.directIO(GET_STATE, new int[1], state);
    return (state[0] & 0x10) != 0;
  }

  String serviceability() throws JposException
  {
    String[] s = new String[1];
    ti.directIO(GET_SERVICEABILITY_DATA, new int[1], s);
    return s[0];
  }

  static JButton button(Container c, String text)
  {
    for (Component child : c.getComponents())
    {
      if (child instanceof JButton && text.equals(((JButton) child).getText())) return (JButton) child;
      if (child instanceof Container)
      {
        JButton b = button((Container) child, text);
        if (b != null) return b;
      }
    }
    return null;
  }

  interface Check {boolean ok() throws Exception;}

  static void eventually(String what, Check check) throws Exception
  {
    long end = System.currentTimeMillis() + 3000;
    while (!check.ok())
    {
      if (System.currentTimeMillis() > end) fail("timed out: " + what);
      Thread.sleep(20);
    }
  }
}
