/*
 * Orders paths by their last name element alone, so /y/a precedes /x/b regardless of parent.
 */
package com.zenvatix.jetbrains

import java.nio.file.Path

/** Orders paths by file name. */
internal class SecondFileNameComparator : Comparator<Path> {
    override fun compare(a: Path, b: Path): Int = compareValues(a.fileName.toString(), b.fileName.toString())
}
