package com.weldanor.app;

import com.iflytek.aiui.AIUIAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example of AiuiHelp's calls (see README): records while the AIUI stand-in hears -Dheard, then
 * speaks -Dspoken, and prints what the callback gets.
 */
@RunWith(RobolectricTestRunner.class)
public class AiuiExample {

    @Test
    public void run() {
        AiuiHelp help = AiuiHelp.getInstance();
        help.init(RuntimeEnvironment.getApplication());
        help.setCallBack(new AiuiHelp.onAiuiResult() {
            @Override
            public void onResult(String text) {
                System.out.println("onResult: " + text);
            }

            @Override
            public void onTTSEvent(String text) {
                System.out.println("onTTSEvent: " + text);
            }
        });
        AIUIAgent.hear(System.getProperty("heard", "打开空调"));
        help.startAiuiRecord();
        help.stopAiuiRecord();
        help.speak(System.getProperty("spoken", "好的，空调已打开"));
    }
}
