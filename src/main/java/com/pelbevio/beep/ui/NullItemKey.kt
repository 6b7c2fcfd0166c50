/*
 * Key function that ignores its item and always returns null.
 */
package com.pelbevio.beep.ui

object NullItemKey : (Any?) -> Any? {

    override fun invoke(@Suppress("UNUSED_PARAMETER") item: Any?): Any? {
        return null
    }
}
