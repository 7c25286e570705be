package com.calrivik.ncnn;

public final class R {

    private R() {
    }
}
