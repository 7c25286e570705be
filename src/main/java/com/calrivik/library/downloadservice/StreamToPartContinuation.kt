/*
 * Keeps streamToPart's local state alive across suspensions: the store, the spec, the target file,
 * the HTTP connection, the input and output streams with their Closeable handles, a byte buffer, a
 * queue, two LongRef counters and several ints and longs. label holds the resume point;
 * invokeSuspend stores the result, sets label's sign bit to mark re-entry and calls streamToPart
 * with this object so it continues from that point.
 */
package com.calrivik.library.downloadservice

import com.calrivik.library.util.DataStoreUtils
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import kotlin.collections.ArrayDeque
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.jvm.internal.Ref

class StreamToPartContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var label: Int = 0
    var savedBuffer12: ByteArray? = null
    var savedCloseable10: Closeable? = null
    var savedCloseable8: Closeable? = null
    var savedConnection4: HttpURLConnection? = null
    var savedFile2: File? = null
    var savedInt0: Int = 0
    var savedInt1: Int = 0
    var savedLong0: Long = 0
    var savedLong1: Long = 0
    var savedLong2: Long = 0
    var savedOutput9: FileOutputStream? = null
    var savedQueue5: ArrayDeque<*>? = null
    var savedRef6: Ref.LongRef? = null
    var savedRef7: Ref.LongRef? = null
    var savedSpec1: DownloadSpec? = null
    var savedStore0: DataStoreUtils? = null
    var savedStream11: InputStream? = null
    var result: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return streamToPart(null, null, null, this)
    }
}
