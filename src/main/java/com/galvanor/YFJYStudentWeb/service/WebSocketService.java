/*
 * Discovers a classroom server on the local network, then keeps a WebSocket connection to it for
 * the bound client. When a client binds, the service resolves the device IP and starts a TCP
 * listener thread. It then starts a UDP broadcast thread that repeats a JSON greeting until the
 * volatile start flag is cleared. When a peer connects over TCP and sends enough text, the
 * listener clears the flag, which stops the broadcast, and opens the WebSocket. Connection state,
 * incoming text and errors go to the OnWebSocketListener set through the instance that the binder
 * returns.
 */
package com.galvanor.YFJYStudentWeb.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.galvanor.YFJYStudentWeb.activity.ClassInteractActivity;
import com.galvanor.YFJYStudentWeb.interf.OnWebSocketListener;
import com.galvanor.YFJYStudentWeb.util.DataUtils;
import com.galvanor.YFJYStudentWeb.util.LogUtils;
import com.galvanor.YFJYStudentWeb.util.MacAddressUtils;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class WebSocketService extends Service {
    private final String TAG_WEB_SOCKET = "WebSocketService";
    /**
     * One connection serves the whole service life; the binder's sendContent and onDestroy both
     * check it before use.
     */
    private final WebSocketConnection mConnection = new WebSocketConnection();
    private final IBinder mBinder = new WebSocketClientBinder();

    private static final String TAG_CAST = "WifiBroadcastActivity";
    private static final String TAG_RECEIVE = "TcpReceive";
    public static final int DEFAULT_PORT = 43708; // 广播的服务器接口
    /**
     * Caps only the initial buffer; setData in BroadCastUdp swaps in the JSON bytes, so longer
     * payloads are sent whole.
     */
    private static final int MAX_DATA_PACKET_LENGTH = 40; // 数据包长度
    public static String UDP_URL = "255.255.255.255"; // 广播地址
    public static final String DEFAULT_CONTENT = "Can not get IP address"; // 默认未连接网络内容
    private static final int SERVER_SOCKET_PORT = 5307; // TCP服务器端口
    private static final int SERVER_SOCKET_TIME_OUT = 10000; // 服务器socket服务器连接超时时间

    /**
     * Default host, path, class id and student id for the WebSocket URL; TcpReceive passes these
     * statics to initWebSocket once discovery succeeds.
     */
    public static String wsHost = "203.0.113.4:8082";
    public static String postFix = "/eims/websocket/classroomInteraction/student";
    public static int cid = 4;
    public static int uid = 137;
    private String address; // 显示地址信息
    private BroadCastUdp udpCast;
    private String serverIp = "";
    private int serverPort = 0;
    /**
     * Written by the TCP thread and onDestroy but read by the broadcast thread, so volatile makes
     * a cleared flag visible to the broadcast loop.
     */
    private volatile boolean start = true;
    private byte buffer[] = new byte[MAX_DATA_PACKET_LENGTH];
    private Socket socket = null;
    private ServerSocket ss = null;
    private TcpReceive rec;
    private BufferedReader in = null;
    private OnWebSocketListener onWebSocketListener;
    private Handler mHandler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtils.d(TAG_WEB_SOCKET, "Service onStartCommand - ");
        // START_STICKY lets the system recreate the service after it is killed; discovery does not
        // start here, only in onBind.
        return START_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        LogUtils.d(TAG_WEB_SOCKET, "WebSocketService onBind - ");
        // Each bind starts a fresh listener and broadcaster before the binder is returned.
        startLocalUdp();
        return mBinder;
    }

    /**
     * Overwrites serverIp and serverPort only when a localIp extra is present; the port falls back
     * to 0 if its extra is missing.
     */
    private void getIntentData(Intent intent) {

        Log.d(TAG_WEB_SOCKET, "WebSocketService getIntentData - ");

        if (intent != null) {
            if (null != intent.getStringExtra("localIp")) {
                serverIp = intent.getStringExtra("localIp");
                serverPort = intent.getIntExtra("localPort", 0);
            }
        }

        Log.d(TAG_WEB_SOCKET, "serverIp - " + serverIp + " - serverPort - " + serverPort);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG_WEB_SOCKET, "WebSocketService Create - ");
    }

    public void startLocalUdp() {
        // The IP is looked up once and cached; a null result becomes DEFAULT_CONTENT, so the JSON
        // always carries some address text.
        if (address == null) {
            address = MacAddressUtils.getIpAddress(this);
        }

        if (address == null) {
            address = DEFAULT_CONTENT;
        }

        Log.d(TAG_CAST, "address - " + address);

        enterSocket();
    }

    private void enterSocket() {
        // The flag must be true before either thread starts, or both loops would exit at once.
        start = true;
        receiveThread();
        // Fixed id sent in the broadcast JSON; it differs from the uid used later in the WebSocket
        // URL.
        int studentId = 139;

        String json = DataUtils.getSendJsonData(studentId + "", address);

        Log.d(TAG_RECEIVE, "enterSocket - json - " + json);

        sendUdp(json);

    }

    private void sendUdp(String json) {
        udpCast = new BroadCastUdp(json);
        udpCast.start();
    }

    /**
     * Reuses one TcpReceive runnable but starts a new thread for it on every call.
     */
    private void receiveThread() {
        if (rec == null) {
            rec = new TcpReceive();
        }
        new Thread(rec).start();
    }

    /**
     * 设置onWebSocketListener,在外边调用
     */
    public void setOnWebSocketListener(OnWebSocketListener onWebSocketListener) {
        this.onWebSocketListener = onWebSocketListener;
    }

    public class WebSocketClientBinder extends Binder {
        /**
         * 获取当前Service的实例
         */
        public WebSocketService getService() {
            LogUtils.i(TAG_WEB_SOCKET, "SosWebSocketClientBinder getService - ");
            return WebSocketService.this;
        }

        /**
         * 让webSocket发送信息
         */
        public void sendContent(final String content) {
            LogUtils.i(TAG_WEB_SOCKET, "SosWebSocketClientBinder sendContent - " + content);
            // Text sent while the connection is not open is dropped without notice.
            if (mConnection.isConnected()) {
                mConnection.sendTextMessage(content);
            }
        }
    }

    private void outSocket(String str) {
        start = false;
        // With start already false, the thread started here finds its loop condition false and
        // returns at once.
        receiveThread();
        ioStreamClose();
    }

    private class TcpReceive implements Runnable {
        @Override
        public void run() {

            // Each pass binds a new ServerSocket and waits up to SERVER_SOCKET_TIME_OUT for one
            // peer. A reply that is too short leaves start true, so the loop binds and waits
            // again.
            while (start) {

                Log.d(TAG_RECEIVE, "TcpReceive while ... ");

                try {


                    Log.d(TAG_RECEIVE, "ServerSocket ---- ");

                    // 步骤1：创建ServerSocket对象，绑定本地端口
                    ss = new ServerSocket(SERVER_SOCKET_PORT);
                    ss.setSoTimeout(SERVER_SOCKET_TIME_OUT);
                    // 步骤2：调用accept()方法开始监听，等待客户端连接
                    socket = ss.accept();

                    Log.d(TAG_RECEIVE, "ServerSocket - connect - ");

                    if (socket != null) {
                        // 步骤3：获取输入流，并读取客户端信息
                        in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        String line;
                        StringBuilder sb = new StringBuilder();
                        // The peer's host address prefixes the text, and readLine drops line
                        // breaks, so the check below can measure the payload alone.
                        sb.append(socket.getInetAddress().getHostAddress());

                        while ((line = in.readLine()) != null) {
                            sb.append(line);
                        }

                        Log.d(TAG_RECEIVE, "connect :" + sb.toString());

                        String ipString = sb.toString().trim();

                        int ipLength = ipString.length();

                        Log.d(TAG_RECEIVE, "ipString.length - " + ipLength);
                        Log.d(TAG_RECEIVE, "ipString.content - " + ipString);

                        // Example: an 11-character host address sets the bar at 12, so the trimmed
                        // text needs at least 2 payload characters; a reply of "1" gives length 12
                        // and is ignored.
                        if (ipLength > socket.getInetAddress().getHostAddress().length() + 1) { // 除去开头的对方地址，收到了内容

                            outSocket("has receive ip");

                            Log.d(TAG_RECEIVE, "when ipLength above 1, has receive ip");
                            // 结束socket---> UDP组播停止，启动WebSocket连接

                            initWebSocket(wsHost, postFix, cid, uid);

                            // outSocket has already stopped the broadcast; the WebSocket connect
                            // is made from this background thread.
                            break; // 中断while循环，退出接收methoid
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Log.d(TAG_RECEIVE, "IOException:" + e);

                    // A busy port fails at once, so sleeping the full timeout makes the listener
                    // learn of the failure after the same delay as a real timeout.
                    if (e instanceof BindException) { // 端口被占用：等满超时时间，再同超时一样告知界面并停止
                        try {
                            Thread.sleep(SERVER_SOCKET_TIME_OUT);
                        } catch (InterruptedException ignored) {
                        }
                    }
                    // Other exceptions, such as the SocketException that accept throws when
                    // onDestroy closes ss, skip the listener callbacks; the loop then ends only if
                    // start is false.
                    if (e instanceof SocketTimeoutException || e instanceof BindException) {
                        if(onWebSocketListener!=null){
                            onWebSocketListener.isConnect(0);
                            onWebSocketListener.connectError(ClassInteractActivity.STATUS_UDP);
                        }
                        outSocket("connect time out");
                    }

                } finally {
                    // Runs after every pass, including the one that breaks out, so each new
                    // ServerSocket can bind the same port.
                    ioStreamClose();
                }
            }
        }
    }

    // 关闭IO流
    private void ioStreamClose() {
        // Fields are not reset after closing, so later calls may close already-closed streams
        // again.
        try {
            // 关闭IO资源
            if (in != null) {
                in.close();
            }
            if (socket != null) { // 如果socket一直超时的话，这个socket是空的，这里判断一下，不空着关闭
                socket.close();
            }
            if (ss != null) {
                ss.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.d(TAG_RECEIVE, "ioStreamClose - Exception " + e);
        }
    }

    @Override
    public void onDestroy() {

        // Clearing the flag ends the broadcast loop; closing ss below unblocks a pending accept.
        start = false; // 停止UDP广播和TCP等待
        ioStreamClose();

        if (mConnection.isConnected()) {
            mConnection.disconnect();
        }

        super.onDestroy();
        LogUtils.d(TAG_WEB_SOCKET, "WebSocketService Destroy - ");
    }

    public void initWebSocket(String webSocketHost, String postFix, int classId, int studentId) {

        // Example: with classId 4 and studentId 137 the URL ends in "?class=4&studentId=137" after
        // the host and postFix.
        final String wsUrl = "ws://" + webSocketHost + postFix + "?class=" + classId + "&studentId=" + studentId;

        Log.d(TAG_WEB_SOCKET, wsUrl);

        try {
            // Callbacks run on the library's handler; they only log and forward events when a
            // listener is set.
            mConnection.connect(wsUrl, new WebSocketHandler() {
                @Override
                public void onOpen() {
                    LogUtils.i(TAG_WEB_SOCKET, "onOpen - ");
                    if(null != onWebSocketListener){
                        onWebSocketListener.isConnect(1);
                    }
                }

                @Override
                public void onTextMessage(String text) {
                    LogUtils.i(TAG_WEB_SOCKET, "onTextMessage - text - " + text);
                    if(null != onWebSocketListener){
                        onWebSocketListener.sendCommandToJs(text);
                    }
                }

                @Override
                public void onClose(int code, String reason) {
                    LogUtils.i(TAG_WEB_SOCKET, "onClose - code - " + code + " - reason - " + reason);
                    if(null != onWebSocketListener){
                        onWebSocketListener.isConnect(0);
                        // A close reports state 0 and STATUS_WEBSOCKET, so the screen's retry
                        // reconnects the WebSocket instead of repeating UDP discovery.
                        onWebSocketListener.connectError(ClassInteractActivity.STATUS_WEBSOCKET); // 错误页的重试重新连接WebSocket
                    }
                }

                @Override
                public void onRawTextMessage(byte[] payload) {
                    LogUtils.i(TAG_WEB_SOCKET, "onRawTextMessage - size - " + payload.length);
                }

                @Override
                public void onBinaryMessage(byte[] payload) {
                    LogUtils.i(TAG_WEB_SOCKET, "onBinaryMessage - size - " + payload.length);
                }
            });
        } catch (WebSocketException e) {
            LogUtils.d(TAG_WEB_SOCKET, "WebSocketException - " + e.toString());
            // A failed connect call reports only the error, with no isConnect call, unlike
            // onClose.
            if(null != onWebSocketListener){
                onWebSocketListener.connectError(ClassInteractActivity.STATUS_WEBSOCKET);
            }
        }
    }

    /**
     * Only logs; no notification is built.
     */
    private void showNotification(String content) {
        LogUtils.i(TAG_WEB_SOCKET, "showNotification -");
    }

    /**
     * 广播信息
     */
    public class BroadCastUdp extends Thread {
        private DatagramSocket udpSocket;  //定义DatagramSocket 是用来发送和接受数据包的
        private String dataString;                //传递的字符串

        public BroadCastUdp(String dataString) {
            this.dataString = dataString;
        }

        public void setDataString(String dataString) {
            this.dataString = dataString;
        }

        @Override
        public void run() {
            DatagramPacket dataPacket = null; // 发送的数据包
            try {
                // Binding the broadcast port can fail; udpSocket then stays null and the send loop
                // below is skipped.
                udpSocket = new DatagramSocket(DEFAULT_PORT);

                dataPacket = new DatagramPacket(buffer, MAX_DATA_PACKET_LENGTH);
                // getBytes uses the platform default charset, and the packet length follows the
                // byte count, not the string length.
                byte[] data = dataString.getBytes(); // 要发送的数据
                dataPacket.setData(data); // 设置要发送的数据
                dataPacket.setLength(data.length); // 设置要发送的数据的长度
                dataPacket.setPort(DEFAULT_PORT); // 设置要连接的服务器接口
                InetAddress broadcastAddr = InetAddress.getByName(UDP_URL); // 使用广播形式的ip地址
                dataPacket.setAddress(broadcastAddr);
            } catch (Exception e) {
                Log.e(TAG_CAST, e.toString());
            }
            // A send error is logged and the loop keeps going, so broadcasting stops only when
            // start is cleared.
            while (start && udpSocket != null) { // 端口绑定失败时不发送
                try {
                    if (dataPacket == null) {
                        dataPacket = new DatagramPacket(buffer, MAX_DATA_PACKET_LENGTH);
                    }
                    udpSocket.send(dataPacket);
                    // About 100 broadcasts a second until start is cleared.
                    sleep(10);
                } catch (Exception e) {
                    Log.e(TAG_CAST, e.toString());
                }
            }
            // Frees the broadcast port so a later bind can reuse it.
            if (udpSocket != null) {
                udpSocket.close();
            }
        }
    }
}
