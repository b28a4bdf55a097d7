/*
 * Stand-in for the appliance: its sign-in. Users, passwords, roles, directories, features and
 * second-factor secrets come from the users file. Access tokens are JWTs (HS256) whose payload
 * carries user_id, sub, role and exp, signed with a secret kept in the data folder so tokens
 * outlive a restart. The second factor is TOTP (RFC 6238: HMAC-SHA1, 30 s, 6 digits); the current
 * code is printed to the console, standing in for the authenticator app.
 */
package com.zenvatix.appliance

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class Auth(usersFile: Path, dataDir: Path, private val log: (String) -> Unit) {
    /** The whole users file: users, domains, models, token_ttl_s. */
    val conf: JsonObject = parse(Files.readString(usersFile))?.asJsonObject
        ?: throw IllegalArgumentException("$usersFile is not a JSON object")
    private val users: List<JsonObject> = (conf.arr("users") ?: JsonArray()).filter { it.isJsonObject }.map { it.asJsonObject }
    val ttlSeconds: Long = conf.long("token_ttl_s") ?: 3600
    private val secret: ByteArray = dataDir.resolve("jwt.secret").let { f ->
        if (Files.exists(f)) Base64.getDecoder().decode(Files.readString(f).trim())
        else ByteArray(32).also { SecureRandom().nextBytes(it); Files.writeString(f, Base64.getEncoder().encodeToString(it)) }
    }
    /** Recovery codes already spent (kept while this process runs). */
    private val spent = HashSet<String>()

    fun user(name: String?): JsonObject? = users.firstOrNull { it.str("username") == name }

    /** `POST /api/auth/login`: status and answer. */
    fun login(b: JsonObject): Pair<Int, JsonObject> {
        val u = user(b.str("username"))
        val domain = b.str("domain")?.takeIf { it.isNotEmpty() }
        if (u == null || u.str("password") != b.str("password") || u.str("domain") != domain) {
            log("login refused for ${b.str("username")}${domain?.let { " @ $it" } ?: ""}")
            return 401 to jo("detail" to "Wrong username or password.")
        }
        val name = u.str("username")!!
        if (u.bool("enrol") == true) {
            log("login: $name has no second factor set up yet — told to enrol")
            return 200 to jo("mfa_required" to true, "enrol" to true, "mfa_token" to sign(name, "mfa", 300),
                "username" to name, "detail" to "Set up a second sign-in factor first.")
        }
        if (u.str("totp_secret") != null) {
            log("login: $name owes a second factor — current code ${code(u)}")
            return 200 to jo("mfa_required" to true, "mfa_token" to sign(name, "mfa", 300), "username" to name,
                "detail" to "Enter the code from your authenticator app.")
        }
        log("login: $name signed in (${role(u)})")
        return 200 to jo("access_token" to sign(name, "access", ttlSeconds), "role" to role(u))
    }

    /** `POST /api/auth/mfa/verify`. */
    fun verifyMfa(b: JsonObject): Pair<Int, JsonObject> {
        val u = user(verify(b.str("mfa_token"), "mfa")?.str("sub"))
            ?: return 401 to jo("detail" to "The sign-in step has expired; sign in again.")
        val given = (b.str("code") ?: "").replace(" ", "")
        val now = System.currentTimeMillis() / 30000
        val ok = (-1..1).any { totp(u.str("totp_secret") ?: "", now + it) == given } ||
            (given in u.arr("recovery_codes").strings() && synchronized(spent) { spent.add(u.str("username") + ":" + given) })
        if (!ok) {
            log("second factor refused for ${u.str("username")} — current code ${code(u)}")
            return 401 to jo("detail" to "That code is not right.")
        }
        return 200 to jo("access_token" to sign(u.str("username")!!, "access", ttlSeconds), "role" to role(u))
    }

    /** `POST /api/auth/refresh {token}`: a fresh token for a valid one. */
    fun refresh(b: JsonObject): Pair<Int, JsonObject> {
        val p = verify(b.str("token"), "access") ?: return 401 to jo("detail" to "The token is expired or unknown.")
        return 200 to jo("access_token" to sign(p.str("sub")!!, "access", ttlSeconds))
    }

    /** The current TOTP code of [u], or null when it has no second factor. */
    fun code(u: JsonObject?): String? = u?.str("totp_secret")?.let { totp(it, System.currentTimeMillis() / 30000) }

    fun role(u: JsonObject?): String = u.str("role") ?: "user"

    private fun sign(name: String, typ: String, ttl: Long): String {
        val now = System.currentTimeMillis() / 1000
        val head = b64(jo("alg" to "HS256", "typ" to "JWT").toString().toByteArray())
        val body = b64(jo("user_id" to name, "sub" to name, "role" to role(user(name)), "typ" to typ,
            "iat" to now, "exp" to now + ttl).toString().toByteArray())
        return "$head.$body.${b64(hmac("HmacSHA256", secret, "$head.$body".toByteArray()))}"
    }

    /** The payload of a token this stand-in signed, of type [typ], not expired; else null. */
    fun verify(token: String?, typ: String = "access"): JsonObject? {
        val s = (token ?: "").split('.')
        if (s.size != 3) return null
        val want = b64(hmac("HmacSHA256", secret, "${s[0]}.${s[1]}".toByteArray()))
        if (!MessageDigest.isEqual(want.toByteArray(), s[2].toByteArray())) return null
        val p = try { parse(String(Base64.getUrlDecoder().decode(s[1])))?.asJsonObject } catch (_: Exception) { null }
        if (p.str("typ") != typ || (p.long("exp") ?: 0) < System.currentTimeMillis() / 1000) return null
        return p?.takeIf { user(it.str("sub")) != null }
    }

    companion object {
        private fun b64(b: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

        private fun hmac(alg: String, key: ByteArray, data: ByteArray): ByteArray =
            Mac.getInstance(alg).apply { init(SecretKeySpec(key, alg)) }.doFinal(data)

        /** RFC 6238 code of a base32 [secret] at 30-second step [step]. */
        fun totp(secret: String, step: Long): String {
            val h = hmac("HmacSHA1", base32(secret), ByteBuffer.allocate(8).putLong(step).array())
            val o = h[h.size - 1].toInt() and 0xf
            val bin = ((h[o].toInt() and 0x7f) shl 24) or ((h[o + 1].toInt() and 0xff) shl 16) or
                ((h[o + 2].toInt() and 0xff) shl 8) or (h[o + 3].toInt() and 0xff)
            return (bin % 1_000_000).toString().padStart(6, '0')
        }

        private fun base32(s: String): ByteArray {
            val out = java.io.ByteArrayOutputStream()
            var buf = 0; var bits = 0
            for (c in s.uppercase().filter { it != '=' && it != ' ' }) {
                buf = (buf shl 5) or "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c).also { require(it >= 0) { "bad base32" } }
                bits += 5
                if (bits >= 8) { bits -= 8; out.write((buf shr bits) and 0xff) }
            }
            return out.toByteArray()
        }
    }
}
