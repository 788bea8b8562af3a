/*
 * Robolectric tests of the AiuiHelp singleton driving AIUIAgent. setUp initialises the helper and
 * registers a callback that collects onResult texts and onTTSEvent texts in two lists, which each
 * test then checks. The first test also swaps the helper's private agent, by reflection, for one
 * that logs each event type before passing it to the helper's own listener.
 */
package com.weldanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.iflytek.aiui.AIUIAgent;
import com.iflytek.aiui.AIUIListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AiuiHelpTest {

    /**
     * The helper is shared across tests, but JUnit 4 makes a new instance per test, so both lists
     * start empty each time.
     */
    private final AiuiHelp help = AiuiHelp.getInstance();
    private final List<String> results = new ArrayList<>();
    private final List<String> played = new ArrayList<>();

    @Before
    public void setUp() {
        help.init(RuntimeEnvironment.getApplication());
        help.setCallBack(new AiuiHelp.onAiuiResult() {
            @Override
            public void onResult(String text) {
                results.add(text);
            }

            @Override
            public void onTTSEvent(String text) {
                played.add(text);
            }
        });
    }

    @Test
    public void recordingHandsOnTheUnderstoodSentenceOnly() {
        // The agent delivers two results for one recording, the dictated text and its
        // understanding; a size of 1 expects only one of them to reach onResult.
        AIUIAgent.hear("打开空调");
        help.startAiuiRecord();
        help.stopAiuiRecord();
        assertEquals(1, results.size());
        assertTrue(results.get(0), results.get(0).contains("打开空调"));

        // The agent now works: a second recording sends no wake-up (which the agent answers with a state event).
        List<Integer> events = new ArrayList<>();
        // The helper's own listener is read so the wrapping agent can still forward every event to
        // it.
        AIUIListener listener = ReflectionHelpers.getField(help, "mAIUIListener");
        // The params must parse as JSON, or createAgent returns null.
        ReflectionHelpers.setField(help, "mAIUIAgent", AIUIAgent.createAgent(null, "{}", event -> {
            events.add(event.eventType);
            listener.onEvent(event);
        }));
        help.startAiuiRecord();
        help.stopAiuiRecord();
        // [1, 1] is the two result events (type 1) of one recording; a wake-up would have added a
        // state event, type 3.
        assertEquals(Arrays.asList(1, 1), events);
    }

    @Test
    public void speakingReportsThePlayStates() {
        help.speak("你好");
        // One speak yields a TTS start and a TTS completion event, reported as these two texts in
        // that order.
        assertEquals(Arrays.asList("开始播放", "播放完成"), played);
    }

    @Test
    public void withoutCallbackResultsAndPlayStatesAreDropped() {
        help.setCallBack(null);
        help.startAiuiRecord();
        help.stopAiuiRecord();
        help.speak("你好");
        // setUp's callback was replaced by null, so neither list can grow.
        assertTrue(results.isEmpty() && played.isEmpty());
    }
}
