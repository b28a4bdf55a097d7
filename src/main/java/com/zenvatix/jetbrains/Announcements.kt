/*
 * Lifts kinded announcements out of an appliance reply and interleaves them with `think` rows
 * built from the reply's trace array. `from` supplies the list that `inTrace` takes as `said`, and
 * `inTrace` builds one list in three parts: followups placed by their payload `step` among trace
 * rows, leftover followups, then every other announcement. `stepOf` and `integer` accept only
 * whole JSON numbers, so a step or ms given as text, a fraction or an exponent counts as absent.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import java.math.BigDecimal
import java.math.BigInteger

/**
 * Lifts the appliance's announcements out of a reply, and places `followup`
 * announcements among `think` rows built from the reply's trace.
 */
object Announcements {

    /** Pull kinded announcements out of a reply's `announcements` array. */
    fun from(resp: JsonObject?): List<Announcement> {
        val out = ArrayList<Announcement>()
        // A reply that is null, lacks `announcements`, or holds a non-array there yields an empty
        // list.
        val anns = resp?.get("announcements") as? JsonArray ?: return out
        for (a in anns) {
            val o = a as? JsonObject ?: continue
            val kind = (o.get("kind") as? JsonPrimitive)?.takeIf { it.isString }?.asString
            // Entries whose kind is missing, non-string or empty are dropped, as are array items
            // that are not objects.
            if (kind.isNullOrEmpty()) continue
            out.add(Announcement(kind, o.get("payload")))
        }
        return out
    }

    /**
     * Turn the trace entries from index [from] on into `think` rows (one per
     * entry with a non-blank `thought`), and slot the `followup`
     * announcements of [said] in among them: a followup with `step = s` is
     * placed before the row of the first entry at index `s` or later, and
     * followups not placed by the end of the trace come after it.
     *
     * The remaining announcements follow, in their original order.
     */
    fun inTrace(resp: JsonObject?, from: Int, said: List<Announcement>?): List<Announcement> {
        val out = ArrayList<Announcement>()
        val follow = ArrayDeque<Announcement>()
        val rest = ArrayList<Announcement>()
        for (a in said ?: emptyList()) {
            if (a.kind == "followup") follow.addLast(a) else rest.add(a)
        }
        val tr = resp?.get("trace") as? JsonArray
        // A negative start is treated as 0, and a start past the end of the trace emits no rows,
        // only the queued followups and the rest.
        var i = from.coerceAtLeast(0)
        while (tr != null && i < tr.size()) {
            // Emit every followup aimed at this entry or an earlier one first.
            // Every such followup in the queue is taken, not only those at its head, so a stepless
            // or later one queued first does not hold back an earlier one.
            val due = follow.filter { stepOf(it) <= i }
            out.addAll(due); follow.removeAll(due)
            val step = tr.get(i) as? JsonObject
            val th = step?.get("thought")
            // A thought that is missing, non-string or whitespace-only produces no row, but the
            // index still advances so later followups keep their step alignment.
            val thought = if (th is JsonPrimitive && th.isString) th.asString.trim() else ""
            if (thought.isNotEmpty()) {
                // A missing or non-numeric ms is just 0.
                val ms = integer(step?.get("ms")) ?: 0
                out.add(Announcement("think", jobj("thought" to thought, "ms" to ms)))
            }
            i++
        }
        while (follow.isNotEmpty()) out.add(follow.removeFirst())
        out.addAll(rest)
        return out
    }

    /** Where a followup is headed; one with no usable step goes to the end. */
    private fun stepOf(a: Announcement): Int {
        val payload = a.payload as? JsonObject
        val step = integer(payload?.get("step"))
        // Int.MAX_VALUE is never reached by the trace index, so such a followup is only emitted by
        // the drain after the loop.
        return step ?: Int.MAX_VALUE
    }

    /** A whole number off the wire, or null for no number / a fractional one. */
    private fun integer(t: JsonElement?): Int? {
        if (t !is JsonPrimitive || !t.isNumber) return null
        val n = t.asNumber
        if (n is Byte || n is Short || n is Int || n is Long) return n.toInt()
        // Already-decoded floating types are rejected even when whole, so 3.0 yields null.
        if (n is Float || n is Double || n is BigDecimal) return null
        val s = n.toString()
        // Gson's lazily parsed numbers reach here as raw text, so "12" passes while "1.5" or "1e3"
        // give null.
        if (s.indexOf('.') >= 0 || s.indexOf('e') >= 0 || s.indexOf('E') >= 0) return null
        return try {
            // BigInteger parses any length of digits, and toInt keeps the low 32 bits of a value
            // too large for Int.
            BigInteger(s).toInt()
        } catch (e: Exception) {
            // Text that BigInteger cannot parse yields null.
            null
        }
    }
}
