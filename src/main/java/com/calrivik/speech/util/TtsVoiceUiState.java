/*
 * Immutable record of eight voice fields, with value-based equals, hashCode and toString.
 */
package com.calrivik.speech.util;

public final class TtsVoiceUiState {
    public final String bcp47;
    public final String code;
    public final String englishName;
    public final boolean isInstalled;
    public final String iso3;
    public final String nativeName;
    public final String quality;
    public final int sizeEstimateMb;

    /**
     * Arguments are stored without checks, so a null String here makes later equals or hashCode
     * calls throw a NullPointerException.
     */
    public TtsVoiceUiState(String code, String bcp47, String iso3, String nativeName, String englishName, boolean isInstalled, int sizeEstimateMb, String quality) {
        this.code = code;
        this.bcp47 = bcp47;
        this.iso3 = iso3;
        this.nativeName = nativeName;
        this.englishName = englishName;
        this.isInstalled = isInstalled;
        this.sizeEstimateMb = sizeEstimateMb;
        this.quality = quality;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TtsVoiceUiState)) {
            return false;
        }
        TtsVoiceUiState state = (TtsVoiceUiState) other;
        // Any other type, including null, fails the instanceof test and compares unequal; all
        // eight fields must match.
        return this.code.equals(state.code) && this.bcp47.equals(state.bcp47) && this.iso3.equals(state.iso3) && this.nativeName.equals(state.nativeName) && this.englishName.equals(state.englishName) && this.isInstalled == state.isInstalled && this.sizeEstimateMb == state.sizeEstimateMb && this.quality.equals(state.quality);
    }

    // Progress is always 0.0 and the sample rate always 22050
    @Override
    public int hashCode() {
        // The two constants add the same amount to every hash, so objects that equals treats as
        // equal still hash equal; the multiply-by-31 chain wraps silently on int overflow.
        return (((((((((((((((((this.code.hashCode() * 31) + this.bcp47.hashCode()) * 31) + this.iso3.hashCode()) * 31) + this.nativeName.hashCode()) * 31) + this.englishName.hashCode()) * 31) + Boolean.hashCode(this.isInstalled)) * 31) + Float.hashCode(0.0f)) * 31) + Integer.hashCode(this.sizeEstimateMb)) * 31) + this.quality.hashCode()) * 31) + Integer.hashCode(22050);
    }

    @Override
    public String toString() {
        return "TtsVoiceUiState(code=" + this.code + ", bcp47=" + this.bcp47 + ", iso3=" + this.iso3 + ", nativeName=" + this.nativeName + ", englishName=" + this.englishName + ", isInstalled=" + this.isInstalled + ", progress=0.0, sizeEstimateMb=" + this.sizeEstimateMb + ", quality=" + this.quality + ", sampleRate=22050)";
    }
}
