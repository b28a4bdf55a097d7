/*
 * Stand-in for the IntelliJ Platform's PasswordSafe: passwords kept in a file of the stand-in's
 * configuration folder (readable by its owner only), so a sign-in survives a restart.
 */
package com.intellij.ide.passwordSafe

import com.intellij.credentialStore.CredentialAttributes
import ide.standin.ConfigDir
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.util.Properties

class PasswordSafe private constructor() {
    private fun file() = ConfigDir.path().resolve("passwords.properties")

    private fun load(): Properties = Properties().also { p ->
        val f = file()
        if (Files.exists(f)) Files.newInputStream(f).use { p.load(it) }
    }

    @Synchronized
    fun getPassword(attributes: CredentialAttributes): String? = load().getProperty(attributes.serviceName)

    /** A null password removes the entry. */
    @Synchronized
    fun setPassword(attributes: CredentialAttributes, password: String?) {
        val p = load()
        if (password == null) p.remove(attributes.serviceName) else p.setProperty(attributes.serviceName, password)
        val f = file()
        if (!Files.exists(f)) {
            Files.createFile(f)
            runCatching { Files.setPosixFilePermissions(f, PosixFilePermissions.fromString("rw-------")) }
        }
        Files.newOutputStream(f).use { p.store(it, "stand-in IDE password store") }
    }

    companion object {
        @JvmStatic
        val instance = PasswordSafe()
    }
}
