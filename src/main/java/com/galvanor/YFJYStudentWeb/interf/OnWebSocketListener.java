/*
 * Callbacks that pass a command string to JavaScript and report connection or error codes.
 */
package com.galvanor.YFJYStudentWeb.interf;

public interface OnWebSocketListener {
        void sendCommandToJs(String input);

        void isConnect(int code);

        void connectError(int code);
    }
