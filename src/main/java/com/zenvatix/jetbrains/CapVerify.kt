/*
 * Checks whether a signed capability JSON object grants one specific tool call, returning a
 * CapResult with a reason code instead of throwing. verify first checks version and key id, then
 * checks an RSA-PSS signature over a canonical encoding of the whole object, and only after that
 * compares tool, argument hash, request and call ids, time window and nonce against the caller's
 * parameters. The canonical encoder (enc, encStr, compareByCodePoint) must give byte-identical
 * output on both sides, and argsHash reuses it. The public key comes from a PEM SPKI parsed by a
 * small DER reader, and the signature math runs on BigInteger. The caller's seenNonces collection
 * is mutated.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.math.BigDecimal
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

/**
 * Verifies a signed capability object: RSA-PSS signature over its canonical JSON,
 * then tool, args, scope, time window and nonce checks.
 */
object CapVerify {
    /**
     * Checks run in a fixed order and the first failing check's reason is returned. Any exception
     * inside the signature block (bad PEM, bad base64, a fractional number in cap) becomes
     * "bad_signature"; anything thrown later becomes "error".
     */
    fun verify(cap: JsonObject?, capSig: String?, p: CapVerifyParams?): CapResult {
        try {
            if (cap == null || capSig.isNullOrEmpty() || p == null) return fail("malformed")
            // v must be numeric: 1 or 1.0 pass through tryLong, while the string "1" yields null
            // and fails.
            if (tryLong(cap.get("v")) != 1L || asString(cap.get("typ")) != "zenvatix.cap") {
                return fail("bad_version")
            }
            // key_id is compared only when the caller supplies a non-empty keyId; otherwise any
            // key_id, or none, is accepted.
            if (!p.keyId.isNullOrEmpty() && asString(cap.get("key_id")) != p.keyId) return fail("key_id_mismatch")

            val validSig = try {
                val key = parseSpkiPem(p.pubPem)
                val sig = decodeBase64(capSig)
                // The whole cap is encoded, so every field, including ones not checked below, is
                // covered by the signature.
                val canon = canonicalBytes(cap)
                rsaPssVerify(key, canon, sig)
            } catch (e: Throwable) {
                false
            }
            if (!validSig) return fail("bad_signature")

            if (asString(cap.get("tool")) != p.tool) return fail("tool_mismatch")
            // The hash is recomputed from p.args with the same encoder, so key order and
            // whitespace in args do not matter, and 2 and 2.0 both encode as "2".
            if (asString(cap.get("args_hash")) != argsHash(p.args)) return fail("args_mismatch")
            // asString yields null for a missing field, which equals the param only when the param
            // is also null.
            if (asString(cap.get("request_id")) != p.requestId ||
                asString(cap.get("call_id")) != p.callId
            ) {
                return fail("scope_mismatch")
            }
            // Whole seconds since the epoch, to match iat and exp.
            val now = Math.floorDiv(System.currentTimeMillis(), 1000L)
            val iat = tryLong(cap.get("iat"))
            val exp = tryLong(cap.get("exp"))
            // iat gets 60 seconds of skew: iat=1000 is accepted from now=940. exp is inclusive:
            // now==exp still passes. A missing iat or exp skips its check.
            if (iat != null && now < iat - 60) return fail("not_yet_valid")
            if (exp != null && now > exp) return fail("expired")

            // The nonce is recorded only after every other check passes, so a rejected cap never
            // consumes its nonce. Replay detection relies on the caller passing the same
            // collection across calls.
            val seen = p.seenNonces
            if (seen != null) {
                // A cap without a nonce is recorded as the empty one, so a second such cap is a replay.
                val nonce = asString(cap.get("nonce")) ?: ""
                if (seen.contains(nonce)) return fail("replayed_nonce")
                seen.add(nonce)
            }
            return CapResult(true, "ok")
        } catch (e: Throwable) {
            return fail("error")
        }
    }

    private fun fail(reason: String): CapResult = CapResult(false, reason)

    /** Canonical JSON encoding as UTF-8 bytes. */
    internal fun canonicalBytes(obj: JsonElement?): ByteArray = enc(obj).toByteArray(Charsets.UTF_8)

    /** "sha256:" + hex(SHA-256(canonicalBytes(args))). */
    internal fun argsHash(args: JsonElement?): String {
        // Example: null args encode as "null" and {} as "{}" before hashing; the digest is written
        // as 64 lowercase hex digits.
        val md = MessageDigest.getInstance("SHA-256")
        val d = md.digest(canonicalBytes(args))
        return "sha256:" + toHex(d)
    }

    /**
     * Recursive encoder with no whitespace; its output is exactly the signed byte string. Example:
     * {"b":1,"a":[true,"x"]} becomes {"a":[true,"x"],"b":1}.
     */
    private fun enc(x: JsonElement?): String {
        if (x == null || x.isJsonNull) return "null"
        if (x.isJsonPrimitive) {
            val pr = x.asJsonPrimitive
            // Booleans are handled before the string fallback below.
            if (pr.isBoolean) return if (pr.asBoolean) "true" else "false"
            // Examples: Integer 3 gives "3", Double 3.0 gives "3", 2.5 throws. Numbers parsed by
            // Gson arrive as LazilyParsedNumber, so 12345678901234567890 takes the text path in
            // isInteger and stays exact.
            if (pr.isNumber) {
                // Integral values are encoded exactly; other numbers must be finite and whole.
                if (isInteger(pr)) return integerOf(pr).toString()
                val d = pr.asNumber.toDouble()
                if (d.isNaN() || d.isInfinite()) throw IllegalStateException("non-finite number")
                if (d != Math.floor(d)) throw IllegalStateException("float leaf not allowed")
                return d.toLong().toString()
            }
            // JsonPrimitive isString
            return encStr(pr.asString)
        }
        if (x.isJsonArray) {
            val sb = StringBuilder("[")
            var first = true
            for (e in x.asJsonArray) {
                if (!first) sb.append(',')
                first = false
                sb.append(enc(e))
            }
            sb.append(']')
            return sb.toString()
        }
        // Keys are sorted by code point rather than String.compareTo, and are escaped with the
        // same rules as values.
        if (x.isJsonObject) {
            val obj = x.asJsonObject
            val keys = obj.keySet().toMutableList()
            keys.sortWith { a, b -> compareByCodePoint(a, b) }
            val sb = StringBuilder("{")
            var first = true
            for (k in keys) {
                if (!first) sb.append(',')
                first = false
                sb.append(encStr(k))
                sb.append(':')
                sb.append(enc(obj.get(k)))
            }
            sb.append('}')
            return sb.toString()
        }
        throw IllegalStateException("unsupported type ${x.javaClass.simpleName}")
    }

    /** JSON string escaping; everything outside printable ASCII is written as \u escapes. */
    private fun encStr(s: String): String {
        // A valid surrogate pair is first combined into one code point and then written as two
        // escapes, while a lone surrogate is written as its own single escape.
        val sb = StringBuilder(s.length + 2)
        sb.append('"')
        var i = 0
        while (i < s.length) {
            val c = s[i]
            var cp: Int
            if (c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) {
                cp = Character.toCodePoint(c, s[i + 1])
                i += 2
            } else {
                cp = c.code
                i++
            }
            when {
                cp == 0x22 -> sb.append("\\\"")
                cp == 0x5C -> sb.append("\\\\")
                cp < 0x20 -> when (cp) {
                    0x08 -> sb.append("\\b")
                    0x09 -> sb.append("\\t")
                    0x0A -> sb.append("\\n")
                    0x0C -> sb.append("\\f")
                    0x0D -> sb.append("\\r")
                    else -> sb.append("\\u").append(hex4(cp))
                }
                cp < 0x7F -> sb.append(cp.toChar())
                cp > 0xFFFF -> {
                    val u = cp - 0x10000
                    val hi = 0xD800 + (u shr 10)
                    val lo = 0xDC00 + (u and 0x3FF)
                    sb.append("\\u").append(hex4(hi))
                    sb.append("\\u").append(hex4(lo))
                }
                else -> sb.append("\\u").append(hex4(cp))
            }
        }
        sb.append('"')
        return sb.toString()
    }

    /** Code-point ordering. Java String ordering is UTF-16
     *  code-unit — wrong for non-BMP — so decode to code points first. */
    private fun compareByCodePoint(a: String, b: String): Int {
        // Example: U+FF61 sorts before U+1F600 here, although its UTF-16 unit 0xFF61 is greater
        // than the pair's first unit 0xD83D. When one key is a prefix of the other, the shorter
        // key sorts first.
        val ap = toCodePoints(a)
        val bp = toCodePoints(b)
        val n = minOf(ap.size, bp.size)
        for (i in 0 until n) {
            val d = ap[i] - bp[i]
            if (d != 0) return d
        }
        return ap.size - bp.size
    }

    /**
     * Uses the same pairing rule as encStr, so a lone surrogate is compared by its own unit value.
     */
    private fun toCodePoints(s: String): IntArray {
        val out = ArrayList<Int>(s.length)
        var i = 0
        while (i < s.length) {
            val c = s[i]
            if (c.isHighSurrogate() && i + 1 < s.length && s[i + 1].isLowSurrogate()) {
                out.add(Character.toCodePoint(c, s[i + 1]))
                i += 2
            } else {
                out.add(c.code)
                i++
            }
        }
        val arr = IntArray(out.size)
        for (k in out.indices) arr[k] = out[k]
        return arr
    }

    /**
     * RSASSA-PSS verification with SHA-256 and MGF1-SHA-256,
     * computed directly on java.math.BigInteger.
     */
    private fun rsaPssVerify(key: RsaPublicKey, message: ByteArray, signature: ByteArray): Boolean {
        // k is the modulus length in bytes: a 2048-bit n gives k=256, and the signature must be
        // exactly 256 bytes.
        val modBits = bitLength(key.n)
        val k = (modBits + 7) / 8
        if (signature.size != k) return false
        val s = osToIp(signature)
        // Reject signature representative >= n.
        if (s.compareTo(key.n) >= 0) return false
        // m = s^e mod n
        val m = s.modPow(key.e, key.n)
        // For 2048 bits, emBits=2047 and emLen=256, so one top bit of em must be zero.
        val emBits = modBits - 1
        val emLen = (emBits + 7) / 8
        // Left-pads m to emLen bytes, dropping any sign byte from BigInteger.
        val em = ipToOs(m, emLen)
        return emsaPssVerify(message, em, emBits)
    }

    /** EMSA-PSS-VERIFY (RFC 8017 §9.1.2) with SHA-256 and MGF1-SHA-256;
     *  the salt length is taken from the decoded block. */
    private fun emsaPssVerify(message: ByteArray, em: ByteArray, emBits: Int): Boolean {
        // em is maskedDB || H || 0xbc. For emLen=256, dbLen=223, H occupies bytes 223..254 and the
        // trailer is byte 255.
        val hLen = 32
        val emLen = em.size
        val mHash = MessageDigest.getInstance("SHA-256").digest(message) // mHash = Hash(M)
        if (emLen < hLen + 2) return false
        if ((em[emLen - 1].toInt() and 0xff) != 0xbc) return false // trailer byte 0xbc
        val dbLen = emLen - hLen - 1
        val maskedDB = ByteArray(dbLen)
        System.arraycopy(em, 0, maskedDB, 0, dbLen)
        val h = ByteArray(hLen)
        System.arraycopy(em, dbLen, h, 0, hLen)

        // zeroBits=1 gives topMask 0x80, so the highest bit of maskedDB must already be clear.
        val zeroBits = 8 * emLen - emBits
        if (zeroBits > 0) {
            val topMask = (0xff shl (8 - zeroBits)) and 0xff
            if ((maskedDB[0].toInt() and topMask) != 0) return false
        }

        // DB is recovered by XORing maskedDB with MGF1(H), then the forced-zero top bits are
        // cleared.
        val dbMask = mgf1(h, dbLen)
        val db = ByteArray(dbLen)
        for (i in 0 until dbLen) db[i] = ((maskedDB[i].toInt()) xor (dbMask[i].toInt())).toByte()
        if (zeroBits > 0) {
            db[0] = (db[0].toInt() and (0xff shr zeroBits)).toByte()
        }
        // DB is zero padding, then 0x01, then the salt, so any salt length, including zero, is
        // accepted. With a 32-byte salt in a 223-byte DB, 0x01 sits at index 190 and the salt at
        // 191..222.
        var j = 0
        while (j < dbLen && db[j].toInt() == 0) j++
        if (j >= dbLen || db[j].toInt() != 0x01) return false
        val saltStart = j + 1
        val sLen = dbLen - saltStart
        val salt = ByteArray(sLen)
        System.arraycopy(db, saltStart, salt, 0, sLen)
        // M' = 0x00*8 || mHash || salt.
        val mPrime = ByteArray(8 + hLen + sLen)
        System.arraycopy(mHash, 0, mPrime, 8, hLen)
        System.arraycopy(salt, 0, mPrime, 8 + hLen, sLen)
        val hPrime = MessageDigest.getInstance("SHA-256").digest(mPrime)
        // A match of H' with the signed H proves that both the message hash and the salt were
        // signed.
        return fixedTimeEquals(h, hPrime)
    }

    /** MGF1 with SHA-256. Builds seed||counter in a reusable buffer (input updated per round). */
    private fun mgf1(seed: ByteArray, maskLen: Int): ByteArray {
        // The counter is appended as four big-endian bytes, and digest() resets the digest, so one
        // instance serves every round. Example: maskLen 223 takes counters 0..6, and the last
        // block contributes 31 bytes.
        val hLen = 32
        val mask = ByteArray(maskLen)
        var outPos = 0
        var counter = 0
        val sha = MessageDigest.getInstance("SHA-256")
        val input = ByteArray(seed.size + 4)
        System.arraycopy(seed, 0, input, 0, seed.size)
        while (outPos < maskLen) {
            input[seed.size] = (counter ushr 24).toByte()
            input[seed.size + 1] = (counter ushr 16).toByte()
            input[seed.size + 2] = (counter ushr 8).toByte()
            input[seed.size + 3] = counter.toByte()
            val block = sha.digest(input)
            val n = minOf(hLen, maskLen - outPos)
            System.arraycopy(block, 0, mask, outPos, n)
            outPos += n
            counter++
        }
        return mask
    }

    /**
     * ORs every XOR difference over the full length, so the running time does not depend on where
     * the first mismatch is.
     */
    private fun fixedTimeEquals(a: ByteArray, b: ByteArray): Boolean {
        if (a.size != b.size) return false
        var diff = 0
        for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
        return diff == 0
    }

    /** PEM SubjectPublicKeyInfo → RSA n, e (java.math.BigInteger).
     *  Header/footer stripped by LINE PREFIX ("-----"), never substring. */
    private class RsaPublicKey(val n: BigInteger, val e: BigInteger)

    /**
     * Each one-element IntArray is a cursor that readTlv advances past what it reads; nested
     * structures are parsed from the returned content with a fresh cursor.
     */
    private fun parseSpkiPem(pem: String?): RsaPublicKey {
        if (pem.isNullOrEmpty()) throw IllegalArgumentException("empty pem")
        val der = pemToDer(pem)
        // SPKI : SEQUENCE { AlgorithmIdentifier SEQ, BIT STRING {lenOctet, RSAPublicKey SEQ{ n INT, e INT }} }
        val derCursor = intArrayOf(0)
        val spki = readTlv(der, derCursor, 0x30) // SubjectPublicKeyInfo SEQUENCE
        val spkiCursor = intArrayOf(0)
        /*
         * Read only to move the cursor past it; its contents are not examined.
         */
        readTlv(spki, spkiCursor, 0x30) // AlgorithmIdentifier (skip)
        val bitString = readTlv(spki, spkiCursor, 0x03)
        /*
         * The first BIT STRING byte is the unused-bits count; it is dropped.
         */
        if (bitString.size < 1) throw IllegalArgumentException("empty bitstring")
        val rsaDer = ByteArray(bitString.size - 1)
        System.arraycopy(bitString, 1, rsaDer, 0, rsaDer.size)
        val rsaDerCursor = intArrayOf(0)
        val rsaSeq = readTlv(rsaDer, rsaDerCursor, 0x30)
        val rsaSeqCursor = intArrayOf(0)
        /*
         * An INTEGER may carry a leading 0x00 sign byte; osToIp reads the bytes as unsigned, so
         * this does not change the value.
         */
        val n = readTlv(rsaSeq, rsaSeqCursor, 0x02)
        val e = readTlv(rsaSeq, rsaSeqCursor, 0x02)
        return RsaPublicKey(osToIp(n), osToIp(e))
    }

    /** Strip "-----" LINE PREFIXES ONLY, concatenate the base64 body. */
    private fun pemToDer(pem: String): ByteArray {
        // Lines starting with five dashes (BEGIN and END) are dropped, trim removes \r from CRLF
        // text, and the remaining lines are joined into one base64 body.
        val sb = StringBuilder()
        for (rawLine in pem.split('\n')) {
            val line = rawLine.trim()
            if (line.isEmpty()) continue
            if (line.startsWith("-----")) continue
            sb.append(line)
        }
        return fromBase64String(sb.toString())
    }

    /**
     * Accepts the short length form and long forms of one to four bytes. Example: 0x82 0x01 0x0A
     * gives len 266. Throws on a wrong tag, truncation or a length past the end; four length bytes
     * with the top bit set make len negative, which is rejected.
     */
    private fun readTlv(der: ByteArray, off: IntArray, expectedTag: Int): ByteArray {
        if (off[0] + 2 > der.size) throw IllegalArgumentException("der truncated")
        val tag = der[off[0]++].toInt() and 0xff
        if (tag != expectedTag) throw IllegalArgumentException("der tag mismatch")
        var len = der[off[0]++].toInt() and 0xff
        if ((len and 0x80) != 0) {
            val numBytes = len and 0x7f
            if (numBytes == 0 || numBytes > 4) throw IllegalArgumentException("der length form")
            len = 0
            for (i in 0 until numBytes) {
                if (off[0] >= der.size) throw IllegalArgumentException("der truncated")
                len = (len shl 8) or (der[off[0]++].toInt() and 0xff)
            }
        }
        if (len < 0 || off[0] + len > der.size) throw IllegalArgumentException("der length")
        val content = ByteArray(len)
        System.arraycopy(der, off[0], content, 0, len)
        off[0] += len
        return content
    }

    /**
     * Signum 1 keeps bytes with the high bit set from being read as negative.
     */
    private fun osToIp(bigEndian: ByteArray): BigInteger = BigInteger(1, bigEndian)

    /**
     * Copies from the right, so a shorter value is left-padded with zeros and an extra leading
     * sign byte is dropped. Example: 257 bytes with a leading 0x00 into len 256 keeps the last
     * 256.
     */
    private fun ipToOs(x: BigInteger, len: Int): ByteArray {
        val be = x.toByteArray() // sign byte may add an extra leading 0x00
        val res = ByteArray(len)
        val copy = minOf(be.size, len)
        for (i in 0 until copy) res[len - 1 - i] = be[be.size - 1 - i]
        return res
    }

    /** Bit length of the modulus; 0 for zero. */
    private fun bitLength(n: BigInteger): Int {
        if (n.signum() == 0) return 0
        return n.bitLength() // two's complement: for positive n equals magnitude bit length
    }

    /**
     * Two lowercase hex digits per byte, high nibble first.
     */
    private fun toHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            val v = b.toInt() and 0xff
            sb.append("0123456789abcdef"[v ushr 4]).append("0123456789abcdef"[v and 0xf])
        }
        return sb.toString()
    }

    /** Lowercase hex, zero-padded to at least four digits. */
    private fun hex4(code: Int): String = code.toString(16).padStart(4, '0')

    /** base64url or base64 → bytes, padding optional. */
    private fun decodeBase64(s: String): ByteArray {
        // Maps the URL-safe alphabet onto the standard one and restores padding from the length
        // mod 4: 22 characters get "==", 23 get "=". A remainder of 1 cannot come from valid
        // base64.
        var t = s.trim()
        t = t.replace('-', '+').replace('_', '/')
        val pad = t.length % 4
        if (pad == 2) t += "=="
        else if (pad == 3) t += "="
        else if (pad == 1) throw IllegalArgumentException("bad base64")
        return fromBase64String(t)
    }

    /**
     * The basic java.util.Base64 decoder throws IllegalArgumentException on any other non-alphabet
     * character, which verify turns into a failure.
     */
    private fun fromBase64String(s: String): ByteArray {
        // Strip spaces, tabs and line breaks, then decode via standard Base64 decoder.
        val sb = StringBuilder(s.length)
        for (c in s) if (c != ' ' && c != '\t' && c != '\r' && c != '\n') sb.append(c)
        if (sb.length % 4 != 0) throw IllegalArgumentException("bad base64")
        return Base64.getDecoder().decode(sb.toString())
    }

    /** String form of a primitive for comparisons; null for missing, null or non-primitive values. */
    private fun asString(t: JsonElement?): String? {
        // Numbers become text so that numeric fields can match string params: 42 and 42.0 give
        // "42", and 1.5 gives "1.5". Booleans become "True" or "False". Arrays and objects give
        // null.
        if (t == null || t.isJsonNull) return null
        if (!t.isJsonPrimitive) return null
        val pr = t.asJsonPrimitive
        if (pr.isString) return pr.asString
        if (pr.isBoolean) return if (pr.asBoolean) "True" else "False"
        if (isInteger(pr)) return integerOf(pr).toString()
        val d = pr.asNumber.toDouble()
        if (d == Math.floor(d) && !d.isInfinite() && Math.abs(d) < 1e15) {
            return d.toLong().toString()
        }
        return d.toString()
    }

    /**
     * An integral value in Long range is exact and one out of range gives null. A fractional
     * number is truncated toward zero, so 1.9 gives 1. Strings, booleans and JSON null give null.
     */
    private fun tryLong(t: JsonElement?): Long? {
        if (t == null) return null
        if (!t.isJsonPrimitive || !t.asJsonPrimitive.isNumber) return null
        val pr = t.asJsonPrimitive
        if (isInteger(pr)) {
            return try {
                val bi = integerOf(pr)
                if (bi >= BigInteger.valueOf(Long.MIN_VALUE) &&
                    bi <= BigInteger.valueOf(Long.MAX_VALUE)) bi.toLong() else null
            } catch (e: Exception) {
                null
            }
        }
        return try { pr.asNumber.toDouble().toLong() } catch (e: Exception) { null }
    }

    /** True for integral number types, or other numbers whose text has no '.', 'e' or 'E'. */
    private fun isInteger(pr: JsonPrimitive): Boolean {
        // LazilyParsedNumber from Gson takes the text branch: "10" is integral, "1.0" and "1e3"
        // are not.
        val n = pr.asNumber
        return when (n) {
            is Byte, is Short, is Int, is Long,
            is BigInteger, is AtomicInteger,
            is AtomicLong -> true
            is Float, is Double, is BigDecimal -> false
            else -> {
                val s = n.toString()
                !s.contains('.') && !s.contains('e') && !s.contains('E')
            }
        }
    }

    /** Exact integer value of a JsonPrimitive (use only if isInteger). */
    private fun integerOf(pr: JsonPrimitive): BigInteger {
        // The else branch parses the number's text, so a number that is not integral would throw
        // NumberFormatException; callers check isInteger first.
        val n = pr.asNumber
        return when (n) {
            is BigInteger -> n
            is Byte, is Short, is Int, is Long,
            is AtomicInteger, is AtomicLong ->
                BigInteger.valueOf(n.toLong())
            else -> BigInteger(n.toString())
        }
    }
}
