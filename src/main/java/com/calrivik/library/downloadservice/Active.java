/*
 * Pairs a download spec with a numeric id and an initially empty sample queue.
 */
package com.calrivik.library.downloadservice;

import kotlin.collections.ArrayDeque;

public final class Active {
    public final DownloadSpec spec;
    public final long id;
    
    /**
     * Raw, untyped deque, created fresh for each instance.
     */
    public final ArrayDeque samples;

    public Active(DownloadSpec spec, long id) {
        this.spec = spec;
        this.id = id;
        this.samples = new ArrayDeque();
    }

    public final String getFileName() { return spec.fileName; }
}
