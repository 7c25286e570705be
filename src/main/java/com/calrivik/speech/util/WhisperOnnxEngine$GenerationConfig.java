package com.calrivik.speech.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The token ids that decoding needs, from a Hugging Face Whisper generation_config.json.
 */
public final class WhisperOnnxEngine$GenerationConfig {
    public final int eos;
    /** Language tokens such as "<|en|>" to their ids. */
    public final Map<String, Integer> langToId;
    /** Most tokens a decoded sequence holds, prompt included. */
    public final int maxLength;
    public final int noTimestamps;
    public final int startOfTranscript;
    public final int transcribe;

    WhisperOnnxEngine$GenerationConfig(int startOfTranscript, int transcribe, int noTimestamps, int eos, int maxLength, Map<String, Integer> langToId) {
        this.startOfTranscript = startOfTranscript;
        this.transcribe = transcribe;
        this.noTimestamps = noTimestamps;
        this.eos = eos;
        this.maxLength = maxLength;
        this.langToId = langToId;
    }

    /** max_length defaults to 448 when absent. */
    static WhisperOnnxEngine$GenerationConfig parse(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONObject languages = root.getJSONObject("lang_to_id");
        Map<String, Integer> langToId = new HashMap<>();
        for (Iterator<String> keys = languages.keys(); keys.hasNext(); ) {
            String key = keys.next();
            langToId.put(key, languages.getInt(key));
        }
        return new WhisperOnnxEngine$GenerationConfig(root.getInt("decoder_start_token_id"), root.getJSONObject("task_to_id").getInt("transcribe"), root.getInt("no_timestamps_token_id"), root.getInt("eos_token_id"), root.optInt("max_length", 448), langToId);
    }
}
