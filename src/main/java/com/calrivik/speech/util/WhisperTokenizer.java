package com.calrivik.speech.util;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns Whisper token ids back into text (GPT-2 byte-level BPE), from the contents of vocab.json
 * and added_tokens.json.
 */
public final class WhisperTokenizer {
    /** Inverse of GPT-2's bytes_to_unicode: the byte each character stands for, or -1. */
    private static final int[] BYTE_OF_CHAR = new int[256 + 68];
    private final Set<Integer> special = new HashSet<>();
    private final Map<Integer, String> tokens = new HashMap<>();

    static {
        Arrays.fill(BYTE_OF_CHAR, -1);
        int shifted = 0;
        for (int b = 0; b < 256; b++) {
            // Printable bytes stand for themselves, the other 68 for 256, 257, ... in byte order.
            boolean printable = (b >= '!' && b <= '~') || (b >= 0xA1 && b <= 0xAC) || (b >= 0xAE && b <= 0xFF);
            BYTE_OF_CHAR[printable ? b : 256 + shifted++] = b;
        }
    }

    public WhisperTokenizer(String vocabJson, String addedTokensJson) throws JSONException {
        JSONObject vocab = new JSONObject(vocabJson);
        for (Iterator<String> keys = vocab.keys(); keys.hasNext(); ) {
            String token = keys.next();
            this.tokens.put(vocab.getInt(token), token);
        }
        JSONObject added = new JSONObject(addedTokensJson);
        for (Iterator<String> keys = added.keys(); keys.hasNext(); ) {
            String token = keys.next();
            this.tokens.put(added.getInt(token), token);
            this.special.add(added.getInt(token));
        }
    }

    /** Leaves out unknown ids, added tokens and tokens like "<|en|>"; the text is trimmed. */
    public String decode(int[] ids) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int id : ids) {
            String token = this.tokens.get(id);
            if (token == null || this.special.contains(id) || (token.startsWith("<|") && token.endsWith("|>"))) {
                continue;
            }
            for (int i = 0; i < token.length(); i++) {
                char c = token.charAt(i);
                int b = c < BYTE_OF_CHAR.length ? BYTE_OF_CHAR[c] : -1;
                if (b >= 0) {
                    bytes.write(b);
                } else {
                    // Not from the byte table: kept as it is.
                    byte[] utf8 = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                    bytes.write(utf8, 0, utf8.length);
                }
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
    }
}
