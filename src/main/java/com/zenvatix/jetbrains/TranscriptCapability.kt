/*
 * Decides whether transcript data may be drained or captured. from turns the server's features
 * into an advertised flag. An instance keeps that flag together with the account and base URL it
 * was created for. allows is true only when the flag is on, the account is non-empty and equal,
 * and the normalized URLs match, so anything missing fails closed.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonObject

/**
 * 記憶機能（transcript）の準備完了ゲート。サーバ広告と、このプラグイン自身のアカウントおよび
 * ベース URL の両方が一致するときだけ許可する（不一致・未設定はフェイルクローズで許可しない）。
 * 純ロジック — URL とアカウントは注入されるので単体テスト可能だ。
 */
class TranscriptCapability(url: String?, val account: String?, val advertised: Boolean) {

    val url: String = norm(url)

    /** 現在のベース URL + アカウントに対して記憶を drain/capture できるか。 */
    fun allows(url: String?, account: String?): Boolean =
        advertised && !account.isNullOrEmpty() && account == this.account && norm(url) == this.url

    companion object {
        /** サーバ features から「サーバが記憶機能を広告しているか」。数値フラグ
         *  `"server_transcript": 1` のみがオン。欠落やその他の値はオフ。 */
        fun from(features: JsonObject?): Boolean {
            val t = features?.get("server_transcript") ?: return false
            if (!t.isJsonPrimitive || !t.asJsonPrimitive.isNumber) return false
            // A numeric primitive's text, such as "1", "1.0" or "-1", must be an optionally signed
            // run of digits that parses to exactly 1. So 1.0, 1e0 and 2 all count as off.
            val s = t.asString
            val digits = s.trimStart('-')
            val onlyDigits = s.isNotEmpty() && digits.isNotEmpty() && digits.all { it in '0'..'9' }
            return onlyDigits && s.toLongOrNull() == 1L
        }

        private fun norm(url: String?): String =
            (url ?: "").trim().trimEnd('/').lowercase()
    }
}
