/*
 * Stand-in for the iFlytek AIUI SDK's agent, which no registry serves. It has no microphone, cloud
 * recogniser or speech synthesis: it answers each message with the events the real agent sends, and
 * what it "hears" is the sentence last handed to hear(), which only tests and the example call.
 */
package com.iflytek.aiui;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class AIUIAgent {

    private static final int EVENT_RESULT = 1, EVENT_STATE = 3, EVENT_TTS = 15;
    private static final int STATE_WORKING = 3, TTS_STARTED = 1, TTS_COMPLETED = 5;
    private static String heard = "";

    private final AIUIListener listener;
    private boolean listening;

    private AIUIAgent(AIUIListener listener) {
        this.listener = listener;
    }

    /** Null when params is not the JSON of a settings file. */
    public static AIUIAgent createAgent(Context context, String params, AIUIListener listener) {
        try {
            new JSONObject(params);
        } catch (JSONException e) {
            return null;
        }
        return new AIUIAgent(listener);
    }

    /** The sentence the agent hears while it records. */
    public static void hear(String sentence) {
        heard = sentence;
    }

    public void sendMessage(AIUIMessage message) {
        switch (message.msgType) {
            case 7: // wake-up
                listener.onEvent(new AIUIEvent(EVENT_STATE, STATE_WORKING, "", new Bundle()));
                break;
            case 22: // start recording
                listening = true;
                break;
            case 23: // stop recording: the dictated text, then its understanding
                if (listening) {
                    listening = false;
                    result("iat");
                    result("nlp");
                }
                break;
            case 27: // speak
                listener.onEvent(new AIUIEvent(EVENT_TTS, TTS_STARTED, "", new Bundle()));
                listener.onEvent(new AIUIEvent(EVENT_TTS, TTS_COMPLETED, "", new Bundle()));
                break;
            default:
                break;
        }
    }

    private void result(String sub) {
        try {
            Bundle data = new Bundle();
            JSONObject content = new JSONObject().put("intent", new JSONObject().put("text", heard));
            data.putByteArray("0", content.toString().getBytes(StandardCharsets.UTF_8));
            JSONObject info = new JSONObject().put("data", new JSONArray().put(new JSONObject()
                    .put("params", new JSONObject().put("sub", sub))
                    .put("content", new JSONArray().put(new JSONObject().put("cnt_id", "0")))));
            listener.onEvent(new AIUIEvent(EVENT_RESULT, 0, info.toString(), data));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
