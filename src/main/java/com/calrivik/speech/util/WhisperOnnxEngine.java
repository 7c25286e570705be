package com.calrivik.speech.util;

import ai.onnxruntime.OnnxTensor;
import ai.onnxruntime.OrtEnvironment;
import ai.onnxruntime.OrtException;
import ai.onnxruntime.OrtSession;

import android.content.Context;
import android.util.Log;

import com.calrivik.library.downloadservice.ModelDownloadItem;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.LongBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Whisper as exported by Hugging Face to ONNX (encoder_model.onnx, decoder_model.onnx without
 * past key values), with its generation_config.json, vocab.json and added_tokens.json.
 */
public final class WhisperOnnxEngine {
    /** Shape of a scalar tensor. */
    public static final long[] EMPTY_SHAPE = new long[0];

    /**
     * The model files, relative to the download base address and to the files folder alike.
     * No checksums are known.
     */
    public static final List<ModelDownloadItem> MODEL_FILES = Collections.unmodifiableList(Arrays.asList(
            item("encoder_model.onnx", "Whisper encoder"),
            item("decoder_model.onnx", "Whisper decoder"),
            item("generation_config.json", "Whisper generation config"),
            item("vocab.json", "Whisper vocabulary"),
            item("added_tokens.json", "Whisper special tokens")));

    private final Context appContext;
    public GenerationConfig config;
    public OrtSession decoder;
    public OrtSession encoder;
    public WhisperTokenizer tokenizer;

    public WhisperOnnxEngine(Context appContext) {
        this.appContext = appContext;
    }

    private static ModelDownloadItem item(String name, String description) {
        return new ModelDownloadItem("whisper/" + name, "whisper/" + name, description, null);
    }

    public static File modelDir(Context context) {
        return new File(context.getFilesDir(), "whisper");
    }

    /**
     * Loads the model once. False while any file is missing (nothing is kept, so a later call can
     * succeed) or when loading fails, which is logged.
     */
    public synchronized boolean ensure() {
        if (this.decoder != null) {
            return true;
        }
        for (ModelDownloadItem item : MODEL_FILES) {
            if (!new File(this.appContext.getFilesDir(), item.getFileName()).isFile()) {
                return false;
            }
        }
        File dir = modelDir(this.appContext);
        OrtSession loadedEncoder = null;
        try {
            GenerationConfig loadedConfig = GenerationConfig.parse(readText(new File(dir, "generation_config.json")));
            WhisperTokenizer loadedTokenizer = new WhisperTokenizer(readText(new File(dir, "vocab.json")), readText(new File(dir, "added_tokens.json")));
            OrtEnvironment env = OrtEnvironment.getEnvironment();
            loadedEncoder = env.createSession(new File(dir, "encoder_model.onnx").getPath());
            OrtSession loadedDecoder = env.createSession(new File(dir, "decoder_model.onnx").getPath());
            this.encoder = loadedEncoder;
            this.config = loadedConfig;
            this.tokenizer = loadedTokenizer;
            // Set last: a decoder means everything is loaded.
            this.decoder = loadedDecoder;
            return true;
        } catch (Exception e) {
            Log.e("WhisperOnnxEngine", "loading the model failed", e);
            if (loadedEncoder != null) {
                try {
                    loadedEncoder.close();
                } catch (OrtException ignored) {
                }
            }
            return false;
        }
    }

    private static String readText(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Runs the encoder on [1, 80, 3000] features; the caller closes the returned tensor. */
    public OnnxTensor encode(float[] mel) throws OrtException {
        OrtEnvironment env = OrtEnvironment.getEnvironment();
        try (OnnxTensor input = OnnxTensor.createTensor(env, FloatBuffer.wrap(mel), new long[]{1, 80, 3000});
             OrtSession.Result result = this.encoder.run(Collections.singletonMap("input_features", input))) {
            OnnxTensor hidden = (OnnxTensor) result.get("last_hidden_state").get();
            // Copied, since closing the result frees its outputs.
            return OnnxTensor.createTensor(env, hidden.getFloatBuffer(), hidden.getInfo().getShape());
        }
    }

    /**
     * The token of languageCode ("en" for "<|en|>") when the model knows it, else the language
     * token that the decoder rates highest after start-of-transcript.
     */
    public int resolveLanguage(OrtSession decoder, GenerationConfig cfg, OnnxTensor encoded, String languageCode) throws OrtException {
        Integer given = languageCode == null ? null : cfg.langToId.get("<|" + languageCode + "|>");
        if (given != null) {
            return given;
        }
        float[] logits = lastLogits(decoder, encoded, new long[]{cfg.startOfTranscript});
        int best = -1;
        for (int id : cfg.langToId.values()) {
            if (best < 0 || logits[id] > logits[best]) {
                best = id;
            }
        }
        return best;
    }

    /**
     * Appends the highest-rated token until end-of-text or cfg.maxLength tokens in all; returns
     * the tokens after the prompt.
     */
    public int[] greedyDecode(OrtSession decoder, GenerationConfig cfg, OnnxTensor encoded, int[] prompt) throws OrtException {
        long[] tokens = new long[Math.max(cfg.maxLength, prompt.length)];
        int count = 0;
        for (int id : prompt) {
            tokens[count++] = id;
        }
        while (count < cfg.maxLength) {
            float[] logits = lastLogits(decoder, encoded, Arrays.copyOf(tokens, count));
            int next = 0;
            for (int id = 1; id < logits.length; id++) {
                if (logits[id] > logits[next]) {
                    next = id;
                }
            }
            if (next == cfg.eos) {
                break;
            }
            tokens[count++] = next;
        }
        int[] generated = new int[count - prompt.length];
        for (int i = 0; i < generated.length; i++) {
            generated[i] = (int) tokens[prompt.length + i];
        }
        return generated;
    }

    /** The decoder's logits for the token after ids. */
    private static float[] lastLogits(OrtSession decoder, OnnxTensor encoded, long[] ids) throws OrtException {
        try (OnnxTensor input = OnnxTensor.createTensor(OrtEnvironment.getEnvironment(), LongBuffer.wrap(ids), new long[]{1, ids.length})) {
            Map<String, OnnxTensor> inputs = new HashMap<>();
            inputs.put("input_ids", input);
            inputs.put("encoder_hidden_states", encoded);
            try (OrtSession.Result result = decoder.run(inputs, Collections.singleton("logits"))) {
                OnnxTensor logits = (OnnxTensor) result.get("logits").get();
                float[] last = new float[(int) logits.getInfo().getShape()[2]];
                FloatBuffer all = logits.getFloatBuffer();
                all.position((ids.length - 1) * last.length);
                all.get(last);
                return last;
            }
        }
    }

    /**
     * The token ids that decoding needs, from a Hugging Face Whisper generation_config.json.
     */
    public static final class GenerationConfig {
        public final int eos;
        /** Language tokens such as "<|en|>" to their ids. */
        public final Map<String, Integer> langToId;
        /** Most tokens a decoded sequence holds, prompt included. */
        public final int maxLength;
        public final int noTimestamps;
        public final int startOfTranscript;
        public final int transcribe;

        GenerationConfig(int startOfTranscript, int transcribe, int noTimestamps, int eos, int maxLength, Map<String, Integer> langToId) {
            this.startOfTranscript = startOfTranscript;
            this.transcribe = transcribe;
            this.noTimestamps = noTimestamps;
            this.eos = eos;
            this.maxLength = maxLength;
            this.langToId = langToId;
        }

        /** max_length defaults to 448 when absent. */
        static GenerationConfig parse(String json) throws JSONException {
            JSONObject root = new JSONObject(json);
            JSONObject languages = root.getJSONObject("lang_to_id");
            Map<String, Integer> langToId = new HashMap<>();
            for (Iterator<String> keys = languages.keys(); keys.hasNext(); ) {
                String key = keys.next();
                langToId.put(key, languages.getInt(key));
            }
            return new GenerationConfig(root.getInt("decoder_start_token_id"), root.getJSONObject("task_to_id").getInt("transcribe"), root.getInt("no_timestamps_token_id"), root.getInt("eos_token_id"), root.optInt("max_length", 448), langToId);
        }
    }
}
