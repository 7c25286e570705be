/*
 * Resumable frame for ResultKt.trace: label records where trace suspended, and the saved fields
 * keep its tracer, lambda, strings, metadata handles and ints alive across the suspension.
 */
package androidx.datastore.core

import androidx.tracing.EventMetadataCloseable
import androidx.tracing.Tracer
import kotlin.ResultKt
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl
import kotlin.coroutines.jvm.internal.SuspendLambda

class TraceContinuation(completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var label: Int = 0
    var savedInt0: Int = 0
    var savedInt1: Int = 0
    var savedLambda3: SuspendLambda? = null
    var savedMetadata10: EventMetadataCloseable? = null
    var savedMetadata9: EventMetadataCloseable? = null
    var savedString5: String? = null
    var savedString6: String? = null
    var savedTracer4: Tracer? = null
    var result: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // The sign bit marks this call as a resumption, so trace can tell it apart from a fresh
        // call.
        this.label = this.label or Int.MIN_VALUE
        return ResultKt.trace(null, null, null, this)
    }
}
