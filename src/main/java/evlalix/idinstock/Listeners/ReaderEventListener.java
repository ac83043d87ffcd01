/*
 * Argument-free start and end callbacks for connecting and disconnecting a reader.
 */
package evlalix.idinstock.Listeners;

public interface ReaderEventListener {
    void onConnectReaderStarted();
    void onConnectReaderEnded();
    void onDisconnectReaderStarted();
    void onDisconnectReaderEnded();
}
