/*
 * Declares what every printer port keeps: open by name, write a byte range, read into a buffer,
 * close and report its connection. Subclasses share mPortOpened.
 */
package demo.printlib.printdeviceorganizer.interacion;

/**
 * The port type of the library: one printer port that is opened, written, read and closed.
 */
public abstract class PortObjects {
    protected boolean mPortOpened = false;

    public abstract boolean IsConnected();

    public abstract int OpenPort(String port);

    public abstract int ClosePort();

    public abstract int WriteToPort(byte[] btBuffer, int statrt, int length);

    public abstract int ReadFromPort(byte[] btRead, int length);

    public abstract int ReadFromPort(byte[] btRead);
}
