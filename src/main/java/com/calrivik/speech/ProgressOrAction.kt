/*
 * Wraps a function as a no-argument callable: kind 0 runs it and returns Unit, and any other kind
 * returns its numeric result clamped to 0..1.
 */
package com.calrivik.speech

internal class ProgressOrAction(
    private val function: () -> Any?,
    private val kind: Byte
) : Function0<Any?> {
    override fun invoke(): Any? {
        when (kind.toInt()) {
            0 -> {
                function()
                return Unit
            }
            else -> {
                // Clamp the supplied value into 0..1
                var floatValue = (function() as Number).toFloat()
                // For example, -0.2 becomes 0.0 here, and 1.4 skips this step and comes back as
                // 1.0.
                if (floatValue < 0.0f) {
                    floatValue = 0.0f
                }
                return if (floatValue > 1.0f) 1.0f else floatValue
            }
        }
    }
}
