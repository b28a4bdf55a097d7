/*
 * Orders paths by final name only, case-sensitively: "B.txt" sorts before "a.txt".
 */
package com.zenvatix.jetbrains

import java.nio.file.Path

/** Orders paths by file name. */
internal class FileNameComparator : Comparator<Path> {
    override fun compare(a: Path, b: Path): Int = compareValues(a.fileName.toString(), b.fileName.toString())
}
