// Stand-in for the autobahn WebSocket client (de.tavendo.autobahn), which is not served in the form this app calls: the callbacks, all no-ops to override, run on the main thread.
package de.tavendo.autobahn;

public class WebSocketHandler {

    public void onOpen() {
    }

    public void onClose(int code, String reason) {
    }

    public void onTextMessage(String payload) {
    }

    public void onRawTextMessage(byte[] payload) {
    }

    public void onBinaryMessage(byte[] payload) {
    }
}
