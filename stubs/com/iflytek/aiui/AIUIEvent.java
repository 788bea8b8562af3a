/*
 * Stand-in for the iFlytek AIUI SDK's event (see AIUIAgent): the fields AiuiHelp reads.
 */
package com.iflytek.aiui;

import android.os.Bundle;

public class AIUIEvent {

    public int eventType;
    public int arg1;
    public String info;
    public Bundle data;

    AIUIEvent(int eventType, int arg1, String info, Bundle data) {
        this.eventType = eventType;
        this.arg1 = arg1;
        this.info = info;
        this.data = data;
    }
}
