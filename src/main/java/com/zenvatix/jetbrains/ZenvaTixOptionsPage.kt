/*
 * Holds the plugin's application-wide settings and persists them through the platform's state
 * component, so every project sees the same values. Volatile backing fields hold the live values.
 * Setters and loadState pass input through the companion's write rules, while getters and getState
 * apply its read rules, so the saved State snapshot is normalized. The platform calls getState to
 * save and loadState after reading the XML file, and callers reach the single instance through
 * getInstance. The Option constants only describe entries for a settings screen and hold no
 * values.
 */
package com.zenvatix.jetbrains

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage

/**
 * Persisted plugin settings, backed by the platform's state service.
 *
 * Everything is GLOBAL: read/written at application (`ZenvaTixOptionsPage`) scope, so the same
 * values apply in every project.
 *
 * The **testable core** — [baseUrlRead]/[baseUrlWrite], [approvalModeOf]/[approvalModeWire], the
 * pinned-key-id write rule, and the max-iterations read clamp — is companion functions with no
 * platform dependency, so values round-trip identically across reloads. Security settings:
 * [enforceCapabilityTokens] / [allowUnsignedDev] / [pinnedKeyId].
 */
@Service(Service.Level.APP)
@State(name = "ZenvaTixSettings", storages = [Storage("zenvatix.xml")])
class ZenvaTixOptionsPage : PersistentStateComponent<ZenvaTixOptionsPage.State> {

    /** One settings entry: its category group, display name and description. */
    class Option(val category: String, val displayName: String, val description: String)

    /**
     * Kept already trimmed by setBaseUrl and loadState; a blank value never arrives through them
     * because baseUrlWrite swaps it for the default.
     */
    @Volatile var baseUrl: String = DEFAULT_BASE_URL
        /**
         * baseUrlRead only guards against blank, and the write path never stores blank, so this
         * normally returns the field exactly as stored.
         */
        get() = baseUrlRead(field)
        // Trims the input, so '  x  ' becomes 'x'; an empty or whitespace-only value resets to the
        // default.
        set(value) { field = baseUrlWrite(value) }
    @Volatile var defaultApprovalMode: ZenvaTixApprovalMode = ZenvaTixApprovalMode.Ask
    /**
     * Stored unclamped: the range is applied only on read, so an out-of-range value set here stays
     * in the field until getState saves the clamped value.
     */
    @Volatile var maxIterations: Int = DEFAULT_MAX_ITERATIONS
        /** Max agent reasoning steps per request (whole-run ceiling; each tool call = 1). Clamped to
         *  [MIN_MAX_ITERATIONS, MAX_MAX_ITERATIONS] on read. */
        // No clamping on write: 100 is stored as 100 and reads back as 40, while 0 reads back as 1.
        get() = maxIterationsRead(field)

    /** The default approval mode as its wire value (`"auto"` / `"ask"`). */
    val defaultApprovalModeWire: String get() = approvalModeWire(defaultApprovalMode)

    /** The base URL with any trailing slashes stripped. */
    val normalizedBaseUrl: String get() = trimTrailingSlash(baseUrl)

    /** Gate for per-tool capability tokens on DELEGATED machine tools. Default on; verified offline. */
    @Volatile var enforceCapabilityTokens: Boolean = true

    /**
     * **Escape hatch**: run delegated tools WITHOUT a capability token when the backend has no
     * signing key (dev/unsigned boxes). Default OFF. Dev ONLY; leave off in production.
     */
    @Volatile var allowUnsignedDev: Boolean = false

    /**
     * Optional **out-of-band pin** of the box signing `key_id` (empty = none → trust-on-first-use).
     * When set, a fetched key whose `key_id` differs is refused, defeating key substitution.
     */
    @Volatile var pinnedKeyId: String = ""
        /**
         * Surrounding whitespace is dropped, so a pasted id with a trailing space still compares
         * equal; all-whitespace input becomes empty.
         */
        set(value) { field = pinnedKeyIdWrite(value) }

    /**
     * Builds a fresh snapshot for the platform to serialize. Base URL and iterations go through
     * their read rules, so a stored 55 is saved as 40. The approval mode is saved as its enum
     * name, not as the lowercase wire value.
     */
    override fun getState(): State {
        val s = State()
        s.baseUrl = baseUrl
        s.defaultApprovalMode = defaultApprovalMode.name
        s.maxIterations = maxIterations
        s.enforceCapabilityTokens = enforceCapabilityTokens
        s.allowUnsignedDev = allowUnsignedDev
        s.pinnedKeyId = pinnedKeyId
        return s
    }

    /**
     * Restores from deserialized XML, where string fields may be null or hand-edited. Each value
     * goes through the same write rule as its setter, and an unrecognized approval mode name
     * becomes Ask. Iterations are taken as they are and clamped later on read.
     */
    override fun loadState(state: State) {
        baseUrl = baseUrlWrite(state.baseUrl)
        defaultApprovalMode = approvalModeOf(state.defaultApprovalMode)
        maxIterations = state.maxIterations
        enforceCapabilityTokens = state.enforceCapabilityTokens
        allowUnsignedDev = state.allowUnsignedDev
        pinnedKeyId = pinnedKeyIdWrite(state.pinnedKeyId)
    }

    /** Flat persisted shape. */
    class State {
        /**
         * The strings are nullable, and loadState's rules accept null for each of them; these
         * defaults apply when no value is set.
         */
        var baseUrl: String? = DEFAULT_BASE_URL
        var defaultApprovalMode: String? = ZenvaTixApprovalMode.Ask.name
        var maxIterations: Int = DEFAULT_MAX_ITERATIONS
        var enforceCapabilityTokens: Boolean = true
        var allowUnsignedDev: Boolean = false
        var pinnedKeyId: String? = ""
    }

    companion object {
        const val CATEGORY_CONNECTION: String = "Connection"
        const val CATEGORY_SECURITY: String = "Security"

        const val DEFAULT_BASE_URL: String = "http://localhost:7000"
        const val DEFAULT_MAX_ITERATIONS = 30

        /**
         * Bounds used by maxIterationsRead; MAX_MAX_ITERATIONS also appears in
         * MAX_ITERATIONS_OPTION's text.
         */
        const val MIN_MAX_ITERATIONS = 1

        const val MAX_MAX_ITERATIONS = 40

        /**
         * The descriptions embed constants through string templates, so changing a default or a
         * bound also changes the displayed text.
         */
        val BASE_URL_OPTION = Option(
            CATEGORY_CONNECTION,
            "Backend URL",
            "Base URL of the AgenticAI backend (default $DEFAULT_BASE_URL). The agent's run_shell runs on THIS backend host, so for it to inspect/QA your open project the backend must run on the SAME machine as the project (use http://localhost:<port> when co-located).",
        )
        val DEFAULT_APPROVAL_MODE_OPTION = Option(
            CATEGORY_CONNECTION,
            "Default approval mode",
            "Ask: Asks before every edit and command. Auto: Auto can edit files and run commands inside your current project without asking. Changes outside the project, high-risk actions, and actions that require confirmation under your organization's policy will still ask for approval. Requests to check, review or verify are treated as read-only unless you explicitly ask ZenvaTix to make changes.",
        )
        val MAX_ITERATIONS_OPTION = Option(
            CATEGORY_CONNECTION,
            "Max iterations",
            "Maximum agent reasoning steps per request (whole-run ceiling; each tool call consumes one). Low values can run out on reading/analysis before the agent edits the code. Default $DEFAULT_MAX_ITERATIONS, max $MAX_MAX_ITERATIONS.",
        )

        val ENFORCE_CAPABILITY_TOKENS_OPTION = Option(
            CATEGORY_SECURITY,
            "Enforce capability tokens",
            "Verify the backend-signed capability token before running each DELEGATED machine tool (Phase 3, Pillar 3). The token authorizes exactly one tool + args for this run; a missing/invalid/out-of-scope token is refused. Verified offline with the box PUBLIC key. Backward-compatible: an older backend that sends no tokens runs as before.",
        )
        val ALLOW_UNSIGNED_DEV_OPTION = Option(
            CATEGORY_SECURITY,
            "Allow unsigned (dev)",
            "Allow delegated tools to run when the backend has NO signing key (unsigned/dev box). Leave OFF in production — an unsigned server cannot prove least-privilege.",
        )
        val PINNED_KEY_ID_OPTION = Option(
            CATEGORY_SECURITY,
            "Pinned key ID",
            "Optional out-of-band pin: the box signing key_id you expect. If set, the client refuses to use a fetched key whose key_id differs (defeats key substitution in strict deployments). Leave empty for trust-on-first-use (dev).",
        )

        /**
         * Returns the application-level service; it is one instance per application, shared by
         * every caller and thread.
         */
        fun getInstance(): ZenvaTixOptionsPage =
            ApplicationManager.getApplication().getService(ZenvaTixOptionsPage::class.java)

        /** A blank or missing stored URL reads as the default. */
        fun baseUrlRead(kept: String?): String =
            if (kept.isNullOrBlank()) DEFAULT_BASE_URL else kept

        /** A blank or missing URL is stored as the default; anything else trimmed. */
        fun baseUrlWrite(value: String?): String =
            if (value.isNullOrBlank()) DEFAULT_BASE_URL else value.trim()

        /**
         * Clamps into the inclusive range 1..40: 0 or a negative value gives 1, 41 gives 40, and
         * 30 stays 30.
         */
        fun maxIterationsRead(kept: Int): Int =
            if (kept < MIN_MAX_ITERATIONS) MIN_MAX_ITERATIONS
            else if (kept > MAX_MAX_ITERATIONS) MAX_MAX_ITERATIONS
            else kept

        /**
         * Null becomes empty, so loadState accepts an absent entry and treats it as no pin.
         */
        fun pinnedKeyIdWrite(value: String?): String = (value ?: "").trim()

        /**
         * Only Auto yields "auto"; every other entry yields "ask".
         */
        fun approvalModeWire(mode: ZenvaTixApprovalMode): String =
            if (mode == ZenvaTixApprovalMode.Auto) "auto" else "ask"

        /**
         * Strips every trailing slash, not just one: a base ending in two slashes loses both, and
         * a base with none is returned unchanged.
         */
        fun trimTrailingSlash(baseUrl: String): String = baseUrl.trimEnd('/')

        /** Case-insensitive lookup by enum name; unknown or missing falls back to Ask. */
        fun approvalModeOf(name: String?): ZenvaTixApprovalMode =
            ZenvaTixApprovalMode.entries.firstOrNull { it.name.equals(name?.trim(), ignoreCase = true) }
                ?: ZenvaTixApprovalMode.Ask
    }

}
