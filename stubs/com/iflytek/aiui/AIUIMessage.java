/*
 * Stand-in for the iFlytek AIUI SDK's message (see AIUIAgent): what the app sends to the agent.
 */
package com.iflytek.aiui;

public class AIUIMessage {

    final int msgType;

    public AIUIMessage(int msgType, int arg1, int arg2, String params, byte[] data) {
        this.msgType = msgType;
    }
}
