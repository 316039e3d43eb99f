/*
 * Drives USBPort through the device and UsbManager that UsbPrinters sets up and ShadowUsbPrinter
 * records, checking return codes and the bytes sent. Each new connection clears the shadow's
 * shared lists, so the asserts on mReceived, mClaimed and mReplies see only the last port opened.
 * openPrinter is the usual start: an accepted printer with permission, opened with code 1.
 */
package demo.printlib.printdeviceorganizer.interacion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.os.Environment;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class USBPortTest {
    private static final int VENDOR = 0x0416, PRODUCT = 0x5011;
    private static final String USB_HOST = "<feature name=\"android.hardware.usb.host\"/>";

    private USBPort openPrinter() {
        UsbPrinters.attach(VENDOR, PRODUCT, true);
        USBPort port = new USBPort();
        assertEquals(1, port.OpenPort("USB"));
        return port;
    }

    @Test
    public void checkSysConfigAddsTheUsbHostFeatureOnce() throws Exception {
        File dir = new File(Environment.getRootDirectory(), "etc/permissions");
        File file = new File(dir, "handheld_core_hardware.xml");
        dir.mkdirs();
        file.delete();
        new File(dir, "tablet_core_hardware.xml").delete();
        // Both the handheld and tablet files are deleted, and the expected code is then 2.
        assertEquals(2, new USBPort().checkSysConfig());

        Files.writeString(file.toPath(),
                "<permissions>\n    <feature name=\"android.hardware.touchscreen\"/>\n</permissions>\n");
        // Given a file without the USB host feature, the call is expected to insert it before the
        // closing permissions tag and return 1. A further call then finds it and returns 0.
        assertEquals(1, new USBPort().checkSysConfig());
        String text = Files.readString(file.toPath());
        assertTrue(text.indexOf(USB_HOST) > 0 && text.indexOf(USB_HOST) < text.indexOf("</permissions>"));
        assertEquals(0, new USBPort().checkSysConfig());
    }

    @Test
    public void openPortOpensOnlyAnAcceptedPrinter() {
        // An unknown vendor and product pair is refused with 0 even though permission is granted.
        UsbPrinters.attach(0x1234, 0x0001, true);
        USBPort port = new USBPort();
        assertEquals(0, port.OpenPort("USB"));
        assertFalse(port.IsConnected());

        // An accepted pair is refused too when its only configuration has no interfaces.
        UsbPrinters.attach(VENDOR, PRODUCT, true).getConfiguration(0).setInterfaces(new Parcelable[0]);
        assertEquals(0, port.OpenPort("USB"));
        assertFalse(port.IsConnected());

        assertTrue(openPrinter().IsConnected());
        // Exactly one interface stays claimed on the opened connection.
        assertEquals(1, ShadowUsbPrinter.mClaimed.size());
    }

    @Test
    public void openPortAsksForPermissionAndOpensOnceGranted() {
        UsbDevice device = UsbPrinters.attach(VENDOR, PRODUCT, false);
        USBPort port = new USBPort();
        // Without permission OpenPort returns 0. After the grant broadcast the test expects the
        // success toast and then a working OpenPort.
        assertEquals(0, port.OpenPort("USB"));
        assertFalse(port.IsConnected());

        UsbPrinters.answer(device, true);
        assertEquals("启动USB连接，连接成功", ShadowToast.getTextOfLatestToast());
        assertEquals(1, port.OpenPort("USB"));
    }

    @Test
    public void closePortReleasesAndClosesTheConnection() {
        USBPort port = openPrinter();
        // Closing is expected to return 1, release the claimed interface, close the connection and
        // clear the connected state.
        assertEquals(1, port.ClosePort());
        assertTrue(ShadowUsbPrinter.mClaimed.isEmpty());
        assertTrue(ShadowUsbPrinter.mClosed);
        assertFalse(port.IsConnected());
    }

    @Test
    public void writeToPortSendsTheRangeInPacketsOfFifty() {
        USBPort port = openPrinter();
        byte[] buf = new byte[140];
        for (int i = 0; i < buf.length; i++) {
            buf[i] = (byte) i;
        }
        // The expected return is 130, the start plus the length (10 + 120). Bytes 10 to 129 go out
        // in packets of 50, 50 and 20.
        assertEquals(130, port.WriteToPort(buf, 10, 120));
        assertEquals(3, ShadowUsbPrinter.mReceived.size());
        assertArrayEquals(Arrays.copyOfRange(buf, 10, 60), ShadowUsbPrinter.mReceived.get(0));
        assertArrayEquals(Arrays.copyOfRange(buf, 60, 110), ShadowUsbPrinter.mReceived.get(1));
        assertArrayEquals(Arrays.copyOfRange(buf, 110, 130), ShadowUsbPrinter.mReceived.get(2));
    }

    @Test
    public void readFromPortGathersRepliesOrCopiesOne() {
        USBPort port = openPrinter();
        ShadowUsbPrinter.mReplies.add(new byte[] {1, 2});
        ShadowUsbPrinter.mReplies.add(new byte[] {3, 4, 5, 6});
        byte[] buf = new byte[5];
        // Five bytes are gathered across replies: 1 and 2 from the first, then 3, 4 and 5 from the
        // second. Its trailing 6 does not fit and is dropped, because the shadow has already taken
        // that reply from the queue.
        assertEquals(5, port.ReadFromPort(buf, 5));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, buf);

        ShadowUsbPrinter.mReplies.add(new byte[] {9});
        byte[] one = new byte[4];
        assertEquals(1, port.ReadFromPort(one));
        assertEquals(9, one[0]);
        // Once the queue is empty the shadow returns -1, and the test expects a negative count.
        assertTrue(port.ReadFromPort(one) < 0);
    }
}
