/*
 * Wraps one AIUI agent for the app. init reads a config file from assets and creates the agent
 * with a listener. startAiuiRecord and stopAiuiRecord send the messages that begin and end audio
 * capture, and speak sends text with voice settings for synthesis. The listener handles agent
 * events: type 1 is parsed by getData, type 3 updates the stored state that startAiuiRecord
 * checks, and type 15 becomes a playback status text. Results and status texts go to the one
 * callback set by setCallBack. init must run before the record and speak methods, which use the
 * agent without a null check.
 */
package com.weldanor.app;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.iflytek.aiui.AIUIAgent;
import com.iflytek.aiui.AIUIEvent;
import com.iflytek.aiui.AIUIListener;
import com.iflytek.aiui.AIUIMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.apache.cordova.LOG;
import org.json.JSONObject;

public class AiuiHelp {
    /**
     * Voice name and volume go into the speak parameter string as given; setTtsSpeaker and
     * setTtsVolume replace them for later calls.
     */
    private String ttsSpeaker = "x_chongchong";
    private String ttsVolume = "50";
    private String TAG = "aiui";
    private AIUIAgent mAIUIAgent;
    private Context context;
    private onAiuiResult mAiuiResult;
    /**
     * Last arg1 seen on an event of type 3; it stays 0 until the first such event, and
     * startAiuiRecord compares it with 3.
     */
    private int mAIUIState;

    /**
     * Created eagerly with no Context or agent; both are set only by init.
     */
    private static final AiuiHelp ourInstance = new AiuiHelp();

    private AiuiHelp() {
    }

    public static AiuiHelp getInstance() {
        return ourInstance;
    }

    /**
     * Stores the latest Context on every call but creates the agent only once, so later calls
     * don't reread the config or rebuild the agent.
     */
    public void init(Context context) {
        this.context = context;
        if (null == mAIUIAgent) {
            String params = getAIUIParams();
            mAIUIAgent = AIUIAgent.createAgent(context, params, mAIUIListener);
        }

    }

    /**
     * Switches on the event type; unlisted types fall to default and are ignored. Error events log
     * the code in arg1 and the detail text in info.
     */
    private AIUIListener mAIUIListener = new AIUIListener() {

        @Override
        public void onEvent(AIUIEvent event) {
            switch (event.eventType) {

                case 1:
                    getData(event);

                    break;

                case 2:
                    Log.i(TAG, "on event: " + event.eventType);
                    Log.e(TAG, "错误: " + event.arg1 + "\n" + event.info);

                    break;

                case 3:

                    // Only stored here; startAiuiRecord reads it to decide whether to send its
                    // extra message first.
                    mAIUIState = event.arg1;

                    break;

                case 4:
                    LOG.i(TAG, "on event: " + event.eventType);
                    break;

                case 11:
                    Log.i(TAG, "on event: " + event.eventType);
                    break;

                case 12:
                    Log.i(TAG, "on event: " + event.eventType);
                    break;

                // 语音播放状态
                case 15:
                    // arg1 picks the playback phase; values other than 1, 2, 3 and 5 send nothing
                    // to the callback.
                    switch (event.arg1) {
                        case 1:
                            showTtsStat("开始播放");
                            break;
                        case 2:
                            showTtsStat("暂停播放");
                            break;
                        case 3:
                            showTtsStat("恢复播放");
                            break;
                        case 5:
                            showTtsStat("播放完成");
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Returns the whole asset as one string, decoded with the platform default charset; if opening
     * or reading fails, the empty string is passed to createAgent.
     */
    private String getAIUIParams() {

        String params = "";
        AssetManager assetManager = context.getResources().getAssets();
        try {
            InputStream ins = assetManager.open("cfg/aiui_phone.cfg");
            byte[] buffer = new byte[ins.available()];
            ins.read(buffer);
            ins.close();
            params = new String(buffer);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return params;

    }

    /**
     * Reads info as JSON: the first entry of data, its params object, and the first entry of its
     * content. The cnt_id value is the key under which event.data holds the payload bytes, decoded
     * as UTF-8 JSON. Only when params.sub is nlp or tpp is the intent forwarded to onResult and
     * returned; any other shape, and any parse error, gives the empty string, which the listener
     * ignores.
     */
    private String getData(AIUIEvent event) {

        try {
            JSONObject bizParamJson = new JSONObject(event.info);
            JSONObject data = bizParamJson.getJSONArray("data").getJSONObject(0);
            JSONObject params = data.getJSONObject("params");
            JSONObject content = data.getJSONArray("content").getJSONObject(0);
            if (content.has("cnt_id")) {
                String cnt_id = content.getString("cnt_id");
                JSONObject cntJson = new JSONObject(new String(event.data.getByteArray(cnt_id), "utf-8"));

                String sub = params.optString("sub");

                if ("nlp".equals(sub) || "tpp".equals(sub)) {
                    String intent = cntJson.optString("intent");
                    android.util.Log.d(TAG, "getdata" + intent);
                    System.out.println("结果：" + intent);
                    // optString gives an empty string when intent is absent, so the callback can
                    // receive empty text.
                    onResult(intent);

                    return intent;
                }

            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Drops the status silently while no callback is set.
     */
    private void showTtsStat(String msg) {

        if (mAiuiResult != null) {
            mAiuiResult.onTTSEvent(msg);
        }


    }


    /**
     * Replaces any earlier callback; only one receiver exists at a time.
     */
    public void setCallBack(onAiuiResult callBack) {
        this.mAiuiResult = callBack;
    }

    private void onResult(String result) {
        if (mAiuiResult != null) {
            mAiuiResult.onResult(result);
        }
    }

    /**
     * Sends a type 7 message first unless the last recorded state is 3, then asks the agent to
     * start taking audio at 16000 Hz.
     */
    public void startAiuiRecord() {

        if (3 != this.mAIUIState) {
            AIUIMessage wakeupMsg = new AIUIMessage(7, 0, 0, "", null);
            mAIUIAgent.sendMessage(wakeupMsg);
        }

        AIUIMessage startMsg = new AIUIMessage(22, 0, 0, "sample_rate=16000,data_type=audio", null);
        mAIUIAgent.sendMessage(startMsg);

    }

    public void stopAiuiRecord() {

        // Carries no parameters and, unlike start, ignores the recorded state.
        AIUIMessage stopMsg = new AIUIMessage(23, 0, 0, null, null);
        System.out.println("结束录音：" + stopMsg);
        mAIUIAgent.sendMessage(stopMsg);
    }

    /**
     * If encoding fails, data stays an empty array and the message is still sent.
     */
    public void speak(String text) {
        byte[] data = new byte[0];
        try {
            data = text.getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        StringBuffer stringBuffer = new StringBuffer();
        // With the defaults this builds vcn=x_chongchong,speed=50,pitch=50,volume=50; speed and
        // pitch are fixed at 50.
        stringBuffer.append("vcn=" + ttsSpeaker);
        stringBuffer.append(",speed=" + 50);
        stringBuffer.append(",pitch=" + 50);
        stringBuffer.append(",volume=" + ttsVolume);

        AIUIMessage write = new AIUIMessage(27, 1, 0, stringBuffer.toString(), data);
        mAIUIAgent.sendMessage(write);

    }

    public void setTtsSpeaker(String speaker) {

        ttsSpeaker = speaker;
    }

    public void setTtsVolume(String volume) {

        ttsVolume = volume;

    }

    /**
     * onResult receives the intent text from getData; onTTSEvent receives one of the four playback
     * status strings.
     */
    public interface onAiuiResult {

        /**
         * 接收aiui的回调语音结果
         *
         * @param text 语音文字
         */
        void onResult(String text);

        /**
         * 接收语音播放状态
         */
        void onTTSEvent(String text);

    }

}
