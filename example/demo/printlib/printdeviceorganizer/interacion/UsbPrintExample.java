/*
 * Prints one line on an accepted USB printer through USBPort: open, write, read one status byte,
 * then close, printing each return code. The bytes the printer got are then read back from
 * ShadowUsbPrinter.mReceived, which keeps each packet that a bulk transfer sent.
 */
package demo.printlib.printdeviceorganizer.interacion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/**
 * An app printing a line on a USB printer, run with: mvn -q test -Dtest=UsbPrintExample
 * The host's part attaches the stand-in printer (stubs/), with permission granted, and hands the
 * app's Context to PrintModuleAdapter.mContext; the rest is what an app calls.
 */
@RunWith(RobolectricTestRunner.class)
public class UsbPrintExample {
    @Test
    public void printALine() {
        // The 0x0416 and 0x5011 pair is in PrintDeviceLists, so OpenPort accepts this device.
        UsbPrinters.attach(0x0416, 0x5011, true);

        USBPort port = new USBPort();
        System.out.println("OpenPort: " + port.OpenPort("USB"));
        byte[] line = "Hello, printer\n".getBytes(StandardCharsets.US_ASCII);
        System.out.println("WriteToPort: " + port.WriteToPort(line, 0, line.length));
        // The reply is queued before ReadFromPort, because a read with nothing queued gets -1.
        ShadowUsbPrinter.mReplies.add(new byte[] {0x12}); // the printer's status reply
        byte[] status = new byte[1];
        System.out.println("ReadFromPort: " + port.ReadFromPort(status) + ", status 0x" + Integer.toHexString(status[0]));
        System.out.println("ClosePort: " + port.ClosePort());
        // Each entry is one packet. This short line fits in a single packet.
        for (byte[] packet : ShadowUsbPrinter.mReceived) {
            System.out.print("printer received: " + new String(packet, StandardCharsets.US_ASCII));
        }
    }
}
