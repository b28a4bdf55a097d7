/*
 * Reads, writes and clears one token through a swappable Backend. The default PasswordSafeBackend
 * keeps it under a single fixed credential entry. get, set and clear all go through the volatile
 * backend field, so assigning a new backend redirects every later call from any thread. Backend
 * exceptions are swallowed, so callers only ever see a token or null. An empty string is treated
 * as absent in both directions.
 */
package com.zenvatix.jetbrains

import com.intellij.credentialStore.CredentialAttributes
import com.intellij.credentialStore.generateServiceName
import com.intellij.ide.passwordSafe.PasswordSafe

/**
 * Persists the ZenvaTix token via IntelliJ's [PasswordSafe] under service
 * `ZenvaTix:token`.
 *
 * The persistence is hidden behind [Backend] so the logic is unit-testable
 * without the IntelliJ Platform or a real keychain. Production code uses [PasswordSafeBackend].
 */
object TokenStore {

    /** Keychain CRUD surface. The production impl is [PasswordSafeBackend]. */
    interface Backend {
        fun read(): String?
        fun write(token: String)
        fun remove()
    }

    /** Real keychain backend backed by IntelliJ [PasswordSafe]. */
    internal class PasswordSafeBackend : Backend {
        /**
         * The attributes are built on first use, not at construction, and every call then reuses
         * the same entry.
         */
        private val attributes by lazy {
            CredentialAttributes(generateServiceName("ZenvaTix", "token"))
        }

        override fun read(): String? = PasswordSafe.instance.getPassword(attributes)

        override fun write(token: String) {
            PasswordSafe.instance.setPassword(attributes, token)
        }

        override fun remove() {
            // Removal is done by writing null to the entry.
            PasswordSafe.instance.setPassword(attributes, null)
        }
    }

    /** Active backend. Production default; replaceable in tests. */
    @Volatile
    internal var backend: Backend = PasswordSafeBackend()

    /** Returns the stored token, or null when none is saved (or retrieval fails). */
    fun get(): String? = try {
        // An empty stored value is reported as null, which matches set never writing an empty
        // token.
        backend.read()?.takeIf { it.isNotEmpty() }
    } catch (_: Exception) {
        // A keychain failure is not fatal — treat as "no token saved".
        null
    }

    /** Stores (or, when empty, clears) the token. */
    @Suppress("TooGenericExceptionCaught") // A failed keychain write must never crash the IDE.
    fun set(token: String?) {
        // Null or empty input deletes the entry instead of storing an empty string.
        if (token.isNullOrEmpty()) { clear(); return }
        // The caller gets no signal that the write failed.
        try { backend.write(token) } catch (_: Exception) {}
    }

    @Suppress("TooGenericExceptionCaught") // A failed keychain clear must never crash the IDE.
    fun clear() { try { backend.remove() } catch (_: Exception) {} }
}
