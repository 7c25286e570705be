/*
 * Turns 16-bit PCM into Whisper's normalized log-mel matrix. Each windowed frame goes through
 * Fft400 in place, and its power spectrum is weighted by a filterbank built once at class load.
 * The logs are then clamped against the loudest value of the whole clip.
 */
package com.calrivik.speech.util;

/**
 * Whisper's input features: 80 log-mel bands × 3000 frames of 30 s of 16 kHz audio.
 */
public final class LogMel {
    private static final int SAMPLES = 480000;
    private static final int FRAMES = 3000;
    private static final int MELS = 80;
    private static final int BINS = 201;
    private static final double[][] FILTERS = melFilters();

    private LogMel() {
    }

    /**
     * pcm is cut or padded with zeros to 30 s and reflect-padded by 200 on both sides; frames of
     * 400 with a periodic Hann window, hop 160, the last frame dropped. Row-major [80][3000].
     */
    public static float[] logMel(short[] pcm) {
        double[] audio = new double[SAMPLES];
        // Samples are scaled to [-1, 1); audio past 30 s is ignored and a shorter clip keeps
        // trailing zeros.
        for (int i = 0; i < Math.min(pcm.length, SAMPLES); i++) {
            audio[i] = pcm[i] / 32768.0d;
        }
        double[] window = new double[400];
        for (int i = 0; i < 400; i++) {
            // Dividing by 400 rather than 399 makes the window periodic.
            window[i] = 0.5d - (0.5d * Math.cos((6.283185307179586d * i) / 400.0d));
        }
        Fft400 fft = new Fft400();
        double[] re = new double[400];
        double[] im = new double[400];
        float[] out = new float[MELS * FRAMES];
        double max = Double.NEGATIVE_INFINITY;
        for (int t = 0; t < FRAMES; t++) {
            for (int i = 0; i < 400; i++) {
                // Mirrors at both ends without repeating the edge sample: t=0, i=0 gives -200,
                // read as 200; t=2999, i=399 gives 480039, read as 479959.
                int j = ((t * 160) + i) - 200;
                if (j < 0) {
                    j = -j;
                } else if (j >= SAMPLES) {
                    j = (2 * (SAMPLES - 1)) - j;
                }
                re[i] = audio[j] * window[i];
                im[i] = 0.0d;
            }
            fft.transform(re, im);
            for (int m = 0; m < MELS; m++) {
                double sum = 0.0d;
                // The 201 bins are the non-negative frequencies of a 400-point transform, 40 Hz
                // apart at 16 kHz.
                for (int k = 0; k < BINS; k++) {
                    sum += FILTERS[m][k] * ((re[k] * re[k]) + (im[k] * im[k]));
                }
                // The floor keeps silence finite at -10.
                double value = Math.log10(Math.max(sum, 1.0E-10d));
                out[(m * FRAMES) + t] = (float) value;
                max = Math.max(max, value);
            }
        }
        for (int i = 0; i < out.length; i++) {
            // Values more than 8 below the maximum are raised to it, then shifted and scaled: with
            // a maximum of 2, the range -6..2 maps to -0.5..1.5.
            out[i] = (float) ((Math.max(out[i], max - 8.0d) + 4.0d) / 4.0d);
        }
        return out;
    }

    /** Slaney-style mel filterbank (librosa's mel with htk=False, norm='slaney'), 0 to 8000 Hz. */
    private static double[][] melFilters() {
        double[] hz = new double[MELS + 2];
        double maxMel = hzToMel(8000.0d);
        for (int i = 0; i < hz.length; i++) {
            // 82 edges evenly spaced in mel; filter m spans edges m to m+2 and peaks at m+1.
            hz[i] = melToHz((maxMel * i) / (MELS + 1));
        }
        double[][] filters = new double[MELS][BINS];
        for (int m = 0; m < MELS; m++) {
            // Dividing by the filter's width in Hz gives each triangle equal area.
            double norm = 2.0d / (hz[m + 2] - hz[m]);
            for (int k = 0; k < BINS; k++) {
                double f = k * 40.0d;
                double lower = (f - hz[m]) / (hz[m + 1] - hz[m]);
                double upper = (hz[m + 2] - f) / (hz[m + 2] - hz[m + 1]);
                filters[m][k] = Math.max(0.0d, Math.min(lower, upper)) * norm;
            }
        }
        return filters;
    }

    // Linear below 1000 Hz (200/3 Hz per mel), logarithmic above.
    private static double hzToMel(double hz) {
        // 1000 Hz maps to 15 mel on both branches, so the scale is continuous.
        return hz < 1000.0d ? (hz * 3.0d) / 200.0d : 15.0d + (Math.log(hz / 1000.0d) / (Math.log(6.4d) / 27.0d));
    }

    private static double melToHz(double mel) {
        return mel < 15.0d ? (mel * 200.0d) / 3.0d : 1000.0d * Math.exp((Math.log(6.4d) / 27.0d) * (mel - 15.0d));
    }
}
