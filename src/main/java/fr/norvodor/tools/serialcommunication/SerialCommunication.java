package fr.norvodor.tools.serialcommunication;

/**
 * A serial link: a port opened by name, bytes sent and received, and its control lines.
 */
public interface SerialCommunication {

    /**
     * @return 0 when opened, a negative error code otherwise
     */
    int openCom(String port, int baudRate);

    void closeCom();

    /**
     * @return number of bytes sent, a negative error code otherwise
     */
    int sendCom(byte[] data, int length);

    /**
     * @return number of bytes received into buf, -3 on timeout, another negative code on error
     */
    int receiveCom(int timeoutMs, int length, byte[] buf);

    void setRts(boolean set);

    boolean getCts();

    void flush();

    boolean isOpened();

    String[] listDevices();

    /**
     * @return number of received bytes waiting to be read, negative on error
     */
    int getQueueStatus();

    void setXonXoff(boolean enabled);

    void setHardwareFlowControl(boolean enabled);

    void setOnBindServiceListener(OnBindServiceListener listener);

    boolean setLatency(byte ms);

    byte getLatency();
}
