/*
 * Sorts scored pairs highest score first, ignoring the item: 0.9 precedes 0.4.
 */
package com.zenvatix.jetbrains

/** Descending comparator for (item, score) pairs. */
internal class ClosestByScoreComparator : Comparator<Pair<*, Double>> {
    override fun compare(a: Pair<*, Double>, b: Pair<*, Double>): Int = compareValues(b.second, a.second)
}
