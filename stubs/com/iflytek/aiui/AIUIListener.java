/*
 * Stand-in for the iFlytek AIUI SDK's listener (see AIUIAgent): receives the agent's events.
 */
package com.iflytek.aiui;

public interface AIUIListener {

    void onEvent(AIUIEvent event);
}
