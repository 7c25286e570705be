/*
 * Reports which voices have data, as keys of the form iso3-iso3Country, and then finishes at once
 * with no UI. Installed registry voices fill the available list, and other unextracted registry
 * voices fill the unavailable list. When no voice is installed, the single eng-USA legacy model
 * decides the result. The result code is 1 when any key is available and 0 otherwise.
 */
package com.calrivik.speech.tts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.calrivik.speech.util.PiperModel;
import com.calrivik.speech.util.PiperVoiceDef;
import com.calrivik.speech.util.PiperVoiceRegistry;

import java.util.ArrayList;
import java.util.List;

public final class CheckVoiceDataActivity extends Activity {
    private static final Companion Companion = new Companion();
    private static final String EXTRA_AVAILABLE_VOICES = "availableVoices";
    private static final String EXTRA_UNAVAILABLE_VOICES = "unavailableVoices";

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ArrayList<String> available = new ArrayList<>();
        ArrayList<String> unavailable = new ArrayList<>();
        try {
            // A failure in the migration or in any registry call goes to the catch fallback below.
            PiperVoiceRegistry.INSTANCE.migrateLegacyIfNeeded(this);
            List<PiperVoiceDef> installedDefs = PiperVoiceRegistry.installedDefs(this);
            if (!installedDefs.isEmpty()) {
                for (PiperVoiceDef voice : installedDefs) {
                    String key = voice.iso3 + "-" + voice.iso3Country;
                    // Keys are deduplicated, so two installed eng-USA voices give a single entry.
                    if (!available.contains(key)) {
                        available.add(key);
                    }
                }
                for (PiperVoiceDef voice : PiperVoiceRegistry.ALL) {
                    String key = voice.iso3 + "-" + voice.iso3Country;
                    // A key already listed as available is never also reported as unavailable.
                    if (!available.contains(key) && !unavailable.contains(key) && !PiperVoiceRegistry.isExtracted(this, voice)) {
                        unavailable.add(key);
                    }
                }
            } else if (PiperModel.isExtracted(this)) {
                available.add("eng-USA");
            } else {
                unavailable.add("eng-USA");
                for (PiperVoiceDef voice : PiperVoiceRegistry.ALL) {
                    String key = voice.iso3 + "-" + voice.iso3Country;
                    // Voices whose code is "en" are left out; each other distinct key is listed
                    // once, after eng-USA.
                    if (!voice.code.equals("en") && !unavailable.contains(key) && !available.contains(key)) {
                        unavailable.add(key);
                    }
                }
            }
        } catch (Throwable ignored) {
            // Entries added before the throw stay in both lists, and this fallback appends to
            // them.
            if (PiperModel.isExtracted(this)) {
                available.add("eng-USA");
            } else {
                unavailable.add("eng-USA");
            }
        }
        Intent intent = new Intent();
        intent.putStringArrayListExtra(EXTRA_AVAILABLE_VOICES, available);
        intent.putStringArrayListExtra(EXTRA_UNAVAILABLE_VOICES, unavailable);
        setResult(available.isEmpty() ? 0 : 1, intent);
        finish();
    }

    public static final class Companion {
    }
}
