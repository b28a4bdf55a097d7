/*
 * Stand-in for the appliance: its box key and the capability tokens it signs for each client-tool
 * call. The RSA key is made on first start and kept in the data folder, so a restarted stand-in
 * signs with the key the plug-in already fetched. A token is the canonical JSON of the cap object
 * (keys by code point, no spaces, non-ASCII as \u escapes, whole numbers) signed with RSASSA-PSS
 * (SHA-256, MGF1 SHA-256, 32-byte salt), base64url.
 */
package com.zenvatix.appliance

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.PSSParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.UUID

class Caps(dataDir: Path, val signing: Boolean) {
    private val keys: KeyPair = loadOrMake(dataDir.resolve("box_key.json"))
    val keyId: String = "box-" + hex(sha256(keys.public.encoded)).take(12)

    /** The SPKI public key as PEM. */
    val publicPem: String = "-----BEGIN PUBLIC KEY-----\n" +
        Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(keys.public.encoded) +
        "\n-----END PUBLIC KEY-----\n"

    /** The `GET /agent/box_pubkey` answer. */
    fun boxKey(): JsonObject = jo("signing" to signing, "key_id" to keyId, "public_pem" to publicPem)

    /** Adds cap + cap_sig (or cap_unsigned) to one call of round [requestId]. */
    fun sign(call: JsonObject, requestId: String) {
        if (!signing) { call.addProperty("cap_unsigned", true); return }
        val now = System.currentTimeMillis() / 1000
        val cap = jo(
            "v" to 1, "typ" to "zenvatix.cap", "key_id" to keyId, "tool" to call.str("name"),
            "args_hash" to "sha256:" + hex(sha256(canonical(call.obj("arguments") ?: JsonObject()).toByteArray())),
            "request_id" to requestId, "call_id" to call.str("id"), "iat" to now, "exp" to now + 900,
            "nonce" to UUID.randomUUID().toString(),
        )
        val s = Signature.getInstance("RSASSA-PSS")
        s.setParameter(PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1))
        s.initSign(keys.private)
        s.update(canonical(cap).toByteArray(Charsets.UTF_8))
        call.add("cap", cap)
        call.addProperty("cap_sig", Base64.getUrlEncoder().withoutPadding().encodeToString(s.sign()))
    }

    companion object {
        fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
        fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

        /** Canonical JSON: sorted keys (by code point), no whitespace, ASCII only, whole numbers. */
        fun canonical(x: JsonElement?): String = when {
            x == null || x.isJsonNull -> "null"
            x.isJsonObject -> x.asJsonObject.keySet().sortedWith { a, b -> cmp(a, b) }
                .joinToString(",", "{", "}") { esc(it) + ":" + canonical(x.asJsonObject.get(it)) }
            x.isJsonArray -> x.asJsonArray.joinToString(",", "[", "]") { canonical(it) }
            x.asJsonPrimitive.isBoolean -> x.asBoolean.toString()
            x.asJsonPrimitive.isNumber -> x.asBigDecimal.toBigIntegerExact().toString()
            else -> esc(x.asString)
        }

        private fun cmp(a: String, b: String): Int {
            val x = a.codePoints().toArray(); val y = b.codePoints().toArray()
            for (i in 0 until minOf(x.size, y.size)) if (x[i] != y[i]) return x[i] - y[i]
            return x.size - y.size
        }

        private fun esc(s: String): String = buildString {
            append('"')
            for (c in s) when {
                c == '"' -> append("\\\"")
                c == '\\' -> append("\\\\")
                c == '\b' -> append("\\b")
                c == '\t' -> append("\\t")
                c == '\n' -> append("\\n")
                c == '\u000c' -> append("\\f")
                c == '\r' -> append("\\r")
                c.code < 0x20 || c.code >= 0x7F -> append("\\u%04x".format(c.code))
                else -> append(c)
            }
            append('"')
        }

        private fun loadOrMake(file: Path): KeyPair {
            val kf = KeyFactory.getInstance("RSA")
            parse(if (Files.exists(file)) Files.readString(file) else null)?.asJsonObject?.let { o ->
                val d = Base64.getDecoder()
                return KeyPair(kf.generatePublic(X509EncodedKeySpec(d.decode(o.str("public")))),
                    kf.generatePrivate(PKCS8EncodedKeySpec(d.decode(o.str("private")))))
            }
            val kp = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
            val e = Base64.getEncoder()
            Files.createDirectories(file.parent)
            Files.writeString(file, jo("public" to e.encodeToString(kp.public.encoded),
                "private" to e.encodeToString(kp.private.encoded)).toString())
            return kp
        }
    }
}
