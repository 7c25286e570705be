/*
 * Computes a 400-point complex DFT in place by splitting it as 25 × 16, using exp(-2πik/N) tables
 * for N = 400 and N = 25 and scratch arrays allocated once. The first pass of transform reads all
 * input into stageRe/stageIm. The second pass gathers one column at a time into colRe/colIm and
 * writes results over the input. The work is 16·25·25 + 25·16·16 = 16,400 complex multiply-adds,
 * against 160,000 for a direct DFT.
 */
package com.calrivik.speech.util;

public final class Fft400 {
    public final double[] colIm;
    public final double[] colRe;
    public final double[] stageIm;
    public final double[] stageRe;
    public final double[] t2Im;
    public final double[] t2Re;
    public final double[] twIm;
    public final double[] twRe;
    private static final Companion Companion = new Companion();

    public Fft400() {
        // twRe/twIm hold exp(-2πik/400) for k = 0..399; both the inter-stage twiddles and the
        // 16-point pass index this table.
        double[] cos400 = new double[400];
        for (int k = 0; k < 400; k++) {
            cos400[k] = Math.cos(((-6.283185307179586d) * k) / 400.0d);
        }
        this.twRe = cos400;
        double[] sin400 = new double[400];
        for (int k = 0; k < 400; k++) {
            sin400[k] = Math.sin(((-6.283185307179586d) * k) / 400.0d);
        }
        this.twIm = sin400;
        double[] cos25 = new double[25];
        for (int k = 0; k < 25; k++) {
            cos25[k] = Math.cos(((-6.283185307179586d) * k) / 25.0d);
        }
        this.t2Re = cos25;
        double[] sin25 = new double[25];
        for (int k = 0; k < 25; k++) {
            sin25[k] = Math.sin(((-6.283185307179586d) * k) / 25.0d);
        }
        this.t2Im = sin25;
        this.stageRe = new double[400];
        this.stageIm = new double[400];
        this.colRe = new double[16];
        this.colIm = new double[16];
    }

    /**
     * Transforms re and im (400 each) in place: with n = 16·n1 + n2 and k = k1 + 25·k2, a 25-point
     * DFT over n1 for each n2, the twiddles exp(-2πi·n2·k1/400), then a 16-point DFT over n2 for
     * each k1. Not thread-safe, since the scratch buffers are shared.
     */
    public void transform(double[] re, double[] im) {
        // re and im need at least 400 entries: shorter arrays throw
        // ArrayIndexOutOfBoundsException, and entries past index 399 are never touched.
        for (int n2 = 0; n2 < 16; n2++) {
            for (int k1 = 0; k1 < 25; k1++) {
                double sumRe = 0.0d;
                double sumIm = 0.0d;
                for (int n1 = 0; n1 < 25; n1++) {
                    // The 25-point kernel repeats every 25 steps, so the exponent is reduced mod
                    // 25; for example, n1 = 7 and k1 = 9 give 63 mod 25 = 13.
                    int t = (n1 * k1) % 25;
                    double xRe = re[(16 * n1) + n2];
                    double xIm = im[(16 * n1) + n2];
                    sumRe += (xRe * this.t2Re[t]) - (xIm * this.t2Im[t]);
                    sumIm += (xRe * this.t2Im[t]) + (xIm * this.t2Re[t]);
                }
                // No reduction is needed here, since n2·k1 is at most 15·24 = 360, which lies
                // inside the 400-entry table.
                int w = n2 * k1;
                // Each value is (sumRe + i·sumIm)(twRe + i·twIm), stored at row n2, column k1.
                this.stageRe[(n2 * 25) + k1] = (sumRe * this.twRe[w]) - (sumIm * this.twIm[w]);
                this.stageIm[(n2 * 25) + k1] = (sumRe * this.twIm[w]) + (sumIm * this.twRe[w]);
            }
        }
        for (int k1 = 0; k1 < 25; k1++) {
            for (int n2 = 0; n2 < 16; n2++) {
                this.colRe[n2] = this.stageRe[(n2 * 25) + k1];
                this.colIm[n2] = this.stageIm[(n2 * 25) + k1];
            }
            for (int k2 = 0; k2 < 16; k2++) {
                double sumRe = 0.0d;
                double sumIm = 0.0d;
                for (int n2 = 0; n2 < 16; n2++) {
                    // exp(-2πi·n2·k2/16) is the 400-point twiddle at 25·(n2·k2 mod 16).
                    int w = 25 * ((n2 * k2) % 16);
                    sumRe += (this.colRe[n2] * this.twRe[w]) - (this.colIm[n2] * this.twIm[w]);
                    sumIm += (this.colRe[n2] * this.twIm[w]) + (this.colIm[n2] * this.twRe[w]);
                }
                // Overwriting the input is safe because the first pass has already read every
                // input entry; the index k1 + 25·k2 places output bin k at index k.
                re[k1 + (25 * k2)] = sumRe;
                im[k1 + (25 * k2)] = sumIm;
            }
        }
    }

    public static final class Companion {
    }
}
