/*
 * Orders strings longest first; equal lengths compare as zero, so stable sorts keep their order.
 */
package com.zenvatix.jetbrains

/** Orders strings longest first. */
internal class LengthDescendingComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(b.length, a.length)
}
