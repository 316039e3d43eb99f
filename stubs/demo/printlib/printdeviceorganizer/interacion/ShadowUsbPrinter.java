package demo.printlib.printdeviceorganizer.interacion;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Stand-in for a USB printer at the far end of a UsbDeviceConnection: a Robolectric shadow of that
 * class, in place of Robolectric's own (robolectric.properties). It keeps each packet that a bulk
 * transfer sends to an OUT endpoint, and answers a bulk transfer from an IN endpoint with the next
 * reply its caller queued, or -1 when none is queued. There is one printer on the cable: a new
 * connection reaches it with nothing received, no reply queued and no interface claimed.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowUsbPrinter {
    public static final List<byte[]> mReceived = new ArrayList<>();
    public static final Deque<byte[]> mReplies = new ArrayDeque<>();
    public static final List<UsbInterface> mClaimed = new ArrayList<>();
    public static boolean mClosed;

    public ShadowUsbPrinter() {
        mReceived.clear();
        mReplies.clear();
        mClaimed.clear();
        mClosed = false;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        // Here claiming always succeeds and ignores force, even for an interface already claimed.
        // On Android a claim can fail and return false.
        return mClaimed.add(intf);
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface intf) {
        return mClaimed.remove(intf);
    }

    @Implementation
    protected void close() {
        mClosed = true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            mReceived.add(Arrays.copyOf(buffer, length));
            return length;
        }
        // The timeout is ignored: with nothing queued this returns -1 at once, where Android waits
        // for the device up to the timeout.
        byte[] reply = mReplies.poll();
        if (reply == null) {
            return -1;
        }
        int count = Math.min(reply.length, length);
        System.arraycopy(reply, 0, buffer, 0, count);
        return count;
    }
}
