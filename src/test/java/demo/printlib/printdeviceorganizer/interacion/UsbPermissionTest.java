/*
 * Checks that a UsbPermission request ends by reading the system's answer. A denial leaves
 * GetResult false and sends nothing. A grant sets it true and posts USB_MSG_RESULT once to the
 * given handler. Each request runs on its own thread, which is joined before the answer is
 * broadcast.
 */
package demo.printlib.printdeviceorganizer.interacion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import demo.printlib.printdeviceorganizer.command.PrintModuleAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UsbPermissionTest {
    @Test
    public void onlyAGrantSetsTheResultAndSendsTheMessage() throws Exception {
        UsbDevice device = UsbPrinters.attach(0x0416, 0x5011, false);
        List<Integer> messages = new ArrayList<>();
        // The handler runs on the main looper, which UsbPrinters.answer idles, so messages are
        // collected before the asserts.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        UsbPermission denied = ask(device, handler);
        UsbPrinters.answer(device, false);
        assertFalse(denied.GetResult());
        assertTrue(messages.isEmpty());

        UsbPermission granted = ask(device, handler);
        UsbPrinters.answer(device, true);
        assertTrue(granted.GetResult());
        // Exactly one entry also shows that the earlier denied request sends nothing when the
        // later grant is broadcast.
        assertEquals(List.of(UsbPermission.USB_MSG_RESULT), messages);
    }

    private static UsbPermission ask(UsbDevice device, Handler handler) throws Exception {
        UsbPermission permission = new UsbPermission(device,
                PrintModuleAdapter.mContext.getSystemService(UsbManager.class), handler);
        permission.start();
        permission.join();
        return permission;
    }
}
