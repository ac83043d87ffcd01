// Stand-in for the device's serial service: it opens the port in its own process, here with the
// framework's DirectSerialCommunication over the serial-port stand-in.
package fr.norvodor.service.serial;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import fr.norvodor.tools.cpcdirectserialcommunication.DirectSerialCommunication;

public class SerialCommunicationService extends Service {

    private final DirectSerialCommunication mPort = new DirectSerialCommunication();

    private final ISerialCommunicationService.Stub mBinder = new ISerialCommunicationService.Stub() {
        @Override
        public int openCom(String port, int baudRate) {
            return mPort.openCom(port, baudRate);
        }

        @Override
        public void closeCom() {
            mPort.closeCom();
        }

        @Override
        public int sendCom(byte[] data, int length) {
            return mPort.sendCom(data, length);
        }

        @Override
        public int receiveCom(int timeoutMs, int length, byte[] buf) {
            return mPort.receiveCom(timeoutMs, length, buf);
        }

        @Override
        public void setRts(boolean set) {
            mPort.setRts(set);
        }

        @Override
        public boolean getCts() {
            return mPort.getCts();
        }

        @Override
        public byte getLatency() {
            return mPort.getLatency();
        }

        @Override
        public boolean setLatency(byte ms) {
            return mPort.setLatency(ms);
        }

        @Override
        public void flush() {
            mPort.flush();
        }

        @Override
        public boolean isOpened() {
            return mPort.isOpened();
        }

        @Override
        public String[] listDevices() {
            return mPort.listDevices();
        }

        @Override
        public int getQueueStatus() {
            return mPort.getQueueStatus();
        }

        @Override
        public void setXonXoff(boolean enabled) {
            mPort.setXonXoff(enabled);
        }

        @Override
        public void setHardwareFlowControl(boolean enabled) {
            mPort.setHardwareFlowControl(enabled);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        mPort.closeCom();
        super.onDestroy();
    }
}
