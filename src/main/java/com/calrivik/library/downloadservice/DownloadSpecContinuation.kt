/*
 * Resumable frame for downloadSpec: label holds the resume point, and the saved fields keep the
 * store, spec, two files and three ints across suspensions. invokeSuspend records the result, sets
 * label's sign bit to mark re-entry and calls downloadSpec again with this object.
 */
package com.calrivik.library.downloadservice

import com.calrivik.library.util.DataStoreUtils
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class DownloadSpecContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var label: Int = 0
    var savedFile3: File? = null
    var savedFile4: File? = null
    var savedInt0: Int = 0
    var savedInt1: Int = 0
    var savedInt2: Int = 0
    var savedSpec2: DownloadSpec? = null
    var savedStore0: DataStoreUtils? = null
    var result: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return downloadSpec(null, null, null, this)
    }
}
