/*
 * Holds finalizeDownload's resume point, store and spec across suspensions; invokeSuspend saves
 * the result, flags label as resumed and re-enters finalizeDownload with this object.
 */
package com.calrivik.library.downloadservice

import com.calrivik.library.util.DataStoreUtils
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class FinalizeDownloadContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var label: Int = 0
    var savedSpec1: DownloadSpec? = null
    var savedStore0: DataStoreUtils? = null
    var result: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return finalizeDownload(null, null, null, null, this)
    }
}
