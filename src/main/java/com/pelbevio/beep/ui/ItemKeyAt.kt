package com.pelbevio.beep.ui

/**
 * Turns a list index into its item's key. An out-of-range index throws.
 */
class ItemKeyAt(
    private val key: Function1<Any?, Any>,
    private val items: List<Any?>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
