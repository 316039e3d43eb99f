/*
 * Decides by a fixed table whether a USB device is a printer the library accepts.
 */
package demo.printlib.printdeviceorganizer.interacion;

/**
 * The USB printers the library drives, by vendor and product ID.
 */
public class PrintDeviceLists {
    private static final int[][] USB_PRINTERS = {
        // vendor ID, product ID
        {0x0416, 0x5011},
        {0x04B8, 0x0202},
        {0x0FE6, 0x811E},
    };

    public static boolean getValidUSB(int vendorId, int productId) {
        // A linear scan that matches only when both IDs equal one row, so 0x0416 with 0x0202 is
        // refused.
        for (int[] printer : USB_PRINTERS) {
            if (printer[0] == vendorId && printer[1] == productId) {
                return true;
            }
        }
        return false;
    }
}
