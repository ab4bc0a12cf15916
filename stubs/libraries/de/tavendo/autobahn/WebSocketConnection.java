// Stand-in for the autobahn WebSocket client (de.tavendo.autobahn), which is not served in the form this app calls: hands on to OkHttp's WebSocket.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

public class WebSocketConnection {
    private static final OkHttpClient CLIENT = new OkHttpClient();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile WebSocket webSocket;
    private volatile WebSocketListener current; // the listener of the latest connect()
    private volatile boolean connected;

    public WebSocketConnection() {
    }

    /**
     * Autobahn throws WebSocketException for a scheme other than ws or wss, and when the
     * connection is already open. This stub also accepts http and https URIs. A second connect
     * opens another socket without closing the first, and only the newest one then sets webSocket
     * and connected.
     */
    public void connect(String wsUri, final WebSocketHandler handler) throws WebSocketException {
        Request request;
        try {
            // OkHttp turns ws:// and wss:// into http:// and https://, and rejects anything else
            request = new Request.Builder().url(wsUri).build();
        } catch (IllegalArgumentException | NullPointerException e) {
            throw new WebSocketException("Cannot connect to " + wsUri, e);
        }
        connected = false;
        WebSocketListener listener = new WebSocketListener() {
            private final AtomicBoolean closed = new AtomicBoolean();

            @Override
            public void onOpen(WebSocket socket, Response response) {
                if (current == this) {
                    webSocket = socket;
                    connected = true;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onOpen();
                    }
                });
            }

            @Override
            public void onMessage(WebSocket socket, final String text) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onTextMessage(text);
                    }
                });
            }

            @Override
            public void onMessage(WebSocket socket, ByteString bytes) {
                final byte[] payload = bytes.toByteArray();
                post(new Runnable() {
                    @Override
                    public void run() {
                        handler.onBinaryMessage(payload);
                    }
                });
            }

            @Override
            public void onClosing(WebSocket socket, int code, String reason) {
                socket.close(1000, null); // answer the peer's close frame
                closed(code, reason);
            }

            @Override
            public void onClosed(WebSocket socket, int code, String reason) {
                closed(code, reason);
            }

            @Override
            public void onFailure(WebSocket socket, Throwable t, Response response) {
                closed(1006, String.valueOf(t)); // 1006: closed without a close frame
            }

            // The code passed to onClose is the WebSocket close status, such as 1000 or 1006, not
            // one of autobahn's own close-reason constants.
            private void closed(final int code, final String reason) {
                if (current == this) {
                    connected = false;
                }
                if (closed.compareAndSet(false, true)) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onClose(code, reason);
                        }
                    });
                }
            }
        };
        current = listener;
        webSocket = CLIENT.newWebSocket(request, listener);
    }

    public boolean isConnected() {
        return connected;
    }

    public void sendTextMessage(String payload) {
        WebSocket socket = webSocket;
        if (socket != null) {
            socket.send(payload);
        }
    }

    public void disconnect() {
        WebSocket socket = webSocket;
        connected = false;
        if (socket != null) {
            socket.close(1000, null);
        }
    }

    private void post(Runnable runnable) {
        mainHandler.post(runnable);
    }
}
