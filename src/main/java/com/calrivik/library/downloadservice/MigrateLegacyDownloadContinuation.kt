/*
 * Resumable frame for migrateLegacyDownload, keeping only a label and one saved Throwable;
 * invokeSuspend saves the result, flags re-entry in label and calls migrateLegacyDownload again.
 */
package com.calrivik.library.downloadservice

import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class MigrateLegacyDownloadContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var label: Int = 0
    var savedThrowable6: Throwable? = null
    var result: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return migrateLegacyDownload(null, null, null, null, this)
    }
}
