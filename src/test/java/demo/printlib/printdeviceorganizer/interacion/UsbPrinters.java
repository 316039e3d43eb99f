/*
 * Does for the tests what the system would. attach points PrintModuleAdapter at the Robolectric
 * application, builds a printer-class device and registers it with the shadowed UsbManager, with
 * or without permission. answer then imitates the system's reply to a permission request, so code
 * that waits for that broadcast can go on.
 */
package demo.printlib.printdeviceorganizer.interacion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import demo.printlib.printdeviceorganizer.command.PrintModuleAdapter;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part: hands the app's Context to the library and attaches a printer with one
 * interface holding a bulk IN and a bulk OUT endpoint; answers a permission request as the system
 * does.
 */
public class UsbPrinters {
    public static UsbDevice attach(int vendorId, int productId, boolean hasPermission) {
        // The Context is set on every attach, so library code that reads mContext finds it even
        // when attach is the first call.
        PrintModuleAdapter.mContext = RuntimeEnvironment.getApplication();
        UsbInterface intf = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_PRINTER, 1, 2);
        // The high bit of 0x81 marks an IN endpoint, and 0x01 is OUT. ShadowUsbPrinter routes bulk
        // transfers by that direction.
        intf.setEndpoints(new Parcelable[] {
            new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
            new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, null, 0, 0);
        config.setInterfaces(new Parcelable[] {intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/" + productId, vendorId, productId,
                0, 0, 0, null, null, "1.0", new UsbConfiguration[] {config}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        // hasPermission decides what UsbManager.hasPermission reports for this device until answer
        // grants it.
        shadowOf(PrintModuleAdapter.mContext.getSystemService(UsbManager.class))
                .addOrUpdateUsbDevice(device, hasPermission);
        return device;
    }

    public static void answer(UsbDevice device, boolean granted) {
        Context context = PrintModuleAdapter.mContext;
        if (granted) {
            // The grant is recorded before the broadcast, so a receiver that checks hasPermission
            // sees it.
            context.getSystemService(UsbManager.class).grantPermission(device);
        }
        context.sendBroadcast(new Intent(UsbPermission.ACTION_USB_PERMISSION)
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Idling the main looper delivers the broadcast and any handler messages before answer
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
