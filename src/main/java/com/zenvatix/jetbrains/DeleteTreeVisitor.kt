/*
 * Removes a directory tree when passed to a file walk: each file is deleted as it is visited, and
 * a directory only after its entries are gone.
 */
package com.zenvatix.jetbrains

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes

/** Depth-first delete: files first, then each directory once its contents are gone. */
internal class DeleteTreeVisitor : SimpleFileVisitor<Path>() {
    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
        Files.delete(file)
        return FileVisitResult.CONTINUE
    }

    override fun postVisitDirectory(d: Path, exc: IOException?): FileVisitResult {
        // A directory whose listing failed is rethrown, aborting the walk instead of deleting it.
        if (exc != null) throw exc
        Files.delete(d)
        return FileVisitResult.CONTINUE
    }
}
