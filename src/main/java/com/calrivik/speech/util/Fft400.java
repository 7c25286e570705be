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
    private static final Fft400$Companion Companion = new Fft400$Companion();

    /**
     * Twiddles are exp(-2πik/N) for N = 400 and N = 25, since 400 = 16 × 25. For example,
     * twRe[100] = cos(-π/2) = 0 and twIm[100] = -1.
     */
    public Fft400() {
        int i = 0;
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
        while (i < 25) {
            sin25[i] = Math.sin(((-6.283185307179586d) * i) / 25.0d);
            i++;
        }
        this.t2Im = sin25;
        // Scratch buffers are allocated once: 400 for a stage and 16 for a column.
        this.stageRe = new double[400];
        this.stageIm = new double[400];
        this.colRe = new double[16];
        this.colIm = new double[16];
    }
}
