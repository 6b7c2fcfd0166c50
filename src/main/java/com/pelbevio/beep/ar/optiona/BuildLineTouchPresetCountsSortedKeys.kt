package com.pelbevio.beep.ar.optiona

/**
 * Read-friendly preset order: presets in [namedOrder] first (case-insensitive),
 * unknown preset keys after (alphabetical).
 */
private class BuildLineTouchPresetCountsSortedKeys(
    private val namedOrder: List<String>
) : (String, String) -> Int {
    override fun invoke(a: String, b: String): Int {
        val ia = namedOrder.indexOfFirst { it.equals(a, ignoreCase = true) }
        val ib = namedOrder.indexOfFirst { it.equals(b, ignoreCase = true) }
        // Named presets keep their list position and unknown ones come after, case-sensitively
        // alphabetical. With [fast, slow], the order is slow, fast, zz.
        return when {
            ia >= 0 && ib >= 0 -> ia.compareTo(ib)
            ia < 0 && ib >= 0 -> 1
            ia >= 0 && ib < 0 -> -1
            else -> a.compareTo(b)
        }
    }
}
