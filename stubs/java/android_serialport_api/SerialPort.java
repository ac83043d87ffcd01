// Stand-in for the serial-port library (android_serialport_api.SerialPort): opens the device file it
// is given for reading and writing, so a tty, a pseudo-terminal or a named pipe carries the bytes.
// The control lines are kept as set: CTS follows RTS, as through a loopback plug.
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;

public class SerialPort {

    private final RandomAccessFile mFile;
    private final FileInputStream mInput;
    private final FileOutputStream mOutput;
    private boolean mRts = false;

    public SerialPort(File device, int baudRate, int flags) throws SecurityException, IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("Cannot use " + device);
        }
        // Read and write at once: opening a named pipe this way does not wait for a peer
        mFile = new RandomAccessFile(device, "rw");
        mInput = new FileInputStream(mFile.getFD());
        mOutput = new FileOutputStream(mFile.getFD());
    }

    public InputStream getInputStream() {
        return mInput;
    }

    public OutputStream getOutputStream() {
        return mOutput;
    }

    public void close() {
        try {
            mFile.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setRts(boolean set) {
        mRts = set;
    }

    public boolean getCts() {
        return mRts;
    }

    public void setXonXoff(boolean enabled) {
    }

    public void setHardwareFlowControl(boolean enabled) {
    }
}
