/*
 * Runs one ToneIndicator through the JavaPOS order open, claim, enable, then sound and a red pole
 * light pulse, then close, and prints each event its listeners receive. The enableGenericUsage
 * property of the logical name's entry chooses between two forms of the pole light command. With a
 * second argument, a SeliButtonJdd is then driven directly through claim, enable, disable, release
 * and close, with a listener printing its input and status. The process ends with System.exit.
 */
package com.wn.retail.example;

import com.alvozo.jdd.SelWorld;
import com.wn.retail.jpos113.IWNSpecialElectronicACOConst;
import com.wn.retail.jpos113.OSServiceConfiguration;
import com.wn.retail.jpos113.dcal.DCALEventListener;
import com.wn.retail.jpos113.dcal.SeliButtonJdd;

import java.util.Arrays;

import jpos.JposConst;
import jpos.ToneIndicator;
import jpos.loader.JposServiceLoader;

/**
 * The host's part, and no more: as an application over jpos.ToneIndicator it opens the logical name given
 * as first argument, sounds once and switches the red pole light on and off, printing the events it gets;
 * given a Keylock logical name as second argument, it then plays the Keylock service that uses
 * SeliButtonJdd, with a key put on the J/DD stand-in's reader.
 */
public class SpecialElectronicExample {

   public static void main(String[] args) throws Exception {
      // At least one argument is required; with none this throws ArrayIndexOutOfBoundsException.
      String logicalName = args[0];
      // A missing property gives String.valueOf the text "null", so generic is then false.
      boolean generic = "true".equalsIgnoreCase(String.valueOf(JposServiceLoader.getManager().getEntryRegistry()
            .getJposEntry(logicalName).getPropertyValue("enableGenericUsage")));

      ToneIndicator ti = new ToneIndicator();
      // Listeners are added before open, so no event raised from open onwards is missed.
      ti.addDirectIOListener(e -> System.out.println("DirectIOEvent " + e.getEventNumber() + ", data="
            + e.getData() + ", object=" + e.getObject()));
      ti.addStatusUpdateListener(e -> System.out.println("StatusUpdateEvent " + e.getStatus()));
      ti.addOutputCompleteListener(e -> System.out.println("OutputCompleteEvent, OutputID=" + e.getOutputID()));

      ti.open(logicalName);
      System.out.println("opened: " + ti.getDeviceServiceDescription());
      ti.claim(1000);
      ti.setPowerNotify(JposConst.JPOS_PN_ENABLED);
      ti.setDeviceEnabled(true);

      ti.setTone1Pitch(440);
      ti.setTone1Duration(200);
      ti.setTone2Pitch(880);
      ti.setTone2Duration(200);
      // In async mode sound returns at once, and completion is reported later as an
      // OutputCompleteEvent carrying the OutputID printed below.
      ti.setAsyncMode(true);
      ti.sound(1, 100);
      System.out.println("sound queued, OutputID=" + ti.getOutputID());

      if (generic) {
         // Generic mode names the port and its value as text; the other branch uses fixed command
         // codes with a null object.
         ti.directIO(IWNSpecialElectronicACOConst.DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM, new int[1], "PoleLightRed=ON");
         System.out.println("red pole light on");
         Thread.sleep(500);
         ti.directIO(IWNSpecialElectronicACOConst.DIRECT_IO_COMMAND_SWITCH_OUTPUT_PORTS_UDM, new int[1], "PoleLightRed=OFF");
      } else {
         ti.directIO(IWNSpecialElectronicACOConst.POLELIGHT_RED_ON, new int[1], null);
         System.out.println("red pole light on");
         Thread.sleep(500);
         ti.directIO(IWNSpecialElectronicACOConst.POLELIGHT_RED_OFF, new int[1], null);
      }
      System.out.println("red pole light off");
      // Leaves time for the queued events to be printed before close.
      Thread.sleep(1000);
      ti.close();
      System.out.println("closed");

      if (args.length > 1) {
         // OSServiceConfiguration throws IllegalArgumentException if no Keylock entry with that
         // logical name exists.
         SeliButtonJdd keylock = new SeliButtonJdd(null, new OSServiceConfiguration("service.Keylock." + args[1]));
         keylock.addEventListener(new DCALEventListener() {
            public void inputAvailable(byte[] data, int length) {
               // copyOf cuts the buffer to the length valid bytes, so only those are printed.
               System.out.println("key: " + Arrays.toString(Arrays.copyOf(data, length)));
            }

            public void statusUpdateOccurred(int status) {
               System.out.println("keylock status: " + status);
            }
         });
         // The key is placed before claim and enable; the one-second sleep below is the window in
         // which the listener may print it.
         SelWorld.putKey(new byte[] { 0x01, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66, 0x77 });
         keylock.claim();
         keylock.enable();
         Thread.sleep(1000);
         keylock.disable();
         keylock.release();
         keylock.close();
      }
      // Ends the JVM even if service threads are still running.
      System.exit(0);
   }
}
