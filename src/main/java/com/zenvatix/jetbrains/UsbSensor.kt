/*
 * Finds mounted removable volumes and turns each into a report object. listRemovable chooses a
 * probe by EndpointSensor.system: pipe-separated PowerShell output on Windows, the volumesDir
 * listing on macOS, and a recursive walk of lsblk JSON otherwise. newlyAttached compares each
 * result with the key set kept in seen from the previous successful call, so one call must set the
 * baseline before any device is reported. report adds machine identity and a UTC timestamp to a
 * device.
 */
package com.zenvatix.jetbrains

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Discovers removable storage devices and builds the report payload for them.
 *
 * Volumes are listed through OS commands run via [EndpointSensor.runner]: Windows
 * `Get-CimInstance Win32_LogicalDisk` with DriveType 2, Linux `lsblk -J` (parsed with Gson),
 * and on macOS the entries of `/Volumes`. [newlyAttached] diffs two successive snapshots so a
 * periodic caller can detect devices plugged in since the previous call.
 */
object UsbSensor {
    /** A mounted removable volume as a USB device. */
    class UsbDevice(
        var label: String? = null,   // volume label, e.g. "CRUZER" / "KINGSTON"
        var serial: String? = null,  // the volume / filesystem serial
        var mount: String? = null,   // mount point / drive root
    )

    /** Directory whose entries are listed as volumes on macOS. */
    @Volatile internal var volumesDir: String = "/Volumes"

    /** Mounted removable, non-system volumes, or null if this platform's probe fails/no tool. */
    internal fun listRemovable(): List<UsbDevice>? {
        // Any throw inside a probe, including Files.list on a missing volumesDir, makes the whole
        // result null rather than a partial list.
        return try {
            val devices = mutableListOf<UsbDevice>()
            when {
                EndpointSensor.system == "windows" -> {
                    // DriveType=2 is removable.
                    val ps = "Get-CimInstance Win32_LogicalDisk -Filter 'DriveType=2' | " +
                        "ForEach-Object { \$_.DeviceID + '|' + \$_.VolumeName + '|' + \$_.VolumeSerialNumber }"
                    // A null from run means the command failed or timed out, so it returns null,
                    // unlike an empty list, which means no removable drives.
                    val out = run("powershell", listOf("-NoProfile", "-NonInteractive", "-Command", ps)) ?: return null
                    for (raw in out.split('\n')) {
                        val l = raw.trim()
                        if (l.isEmpty()) continue
                        // Missing fields default to empty; "E:|CRUZER|1A2B" gives mount "E:\",
                        // label CRUZER, while "E:||" gives label "E:\" and an empty serial.
                        val f = l.split('|')
                        val id = f.getOrElse(0) { "" }
                        if (id.isEmpty()) continue
                        // Normalize mount to end in "\".
                        val mount = if (id.endsWith("\\")) id else "$id\\"
                        devices.add(UsbDevice(f.getOrElse(1) { "" }.ifBlank { mount }, f.getOrElse(2) { "" }, mount))
                    }
                }
                EndpointSensor.system == "macos" -> {
                    // Enumerate /Volumes. Skip the boot volume, detected by comparing the
                    // entry's real path with "/", and entries whose real path can't be resolved.
                    for (n in Files.list(Path.of(volumesDir)).use { s -> s.map { it.fileName.toString() }.sorted().toList() }) {
                        val p = Path.of(volumesDir, n)
                        // The continue inside the catch skips unresolvable entries, and a real
                        // path of / marks the boot volume.
                        val real = try { p.toRealPath().toString() } catch (e: Throwable) { continue }
                        if (real == "/") continue
                        devices.add(UsbDevice(n, "", p.toString()))
                    }
                }
                else -> {
                    val out = run("lsblk", listOf("-J", "-o", "NAME,RM,HOTPLUG,MOUNTPOINT,LABEL,SERIAL")) ?: return null
                    val root = Json.parseObject(out) ?: return null
                    walk(arr(root, "blockdevices"), devices)
                }
            }
            devices
        } catch (e: Throwable) {
            null
        }
    }

    private fun walk(nodes: JsonArray?, devices: MutableList<UsbDevice>) {
        for (n in objects(nodes)) {
            // A flag is set when its value is JSON true or the string "1", so both boolean and
            // string lsblk output are accepted.
            val removable = flag(n.get("rm")) || flag(n.get("hotplug"))
            // The single mountpoint field wins; otherwise the first non-empty string in
            // mountpoints is used, and unmounted nodes are not added.
            val mp = text(n.get("mountpoint")) ?: arr(n, "mountpoints")?.mapNotNull { text(it) }?.firstOrNull()
            if (removable && mp != null)
                devices.add(UsbDevice(text(n.get("label")) ?: text(n.get("name")) ?: "removable drive", text(n.get("serial")) ?: "", mp))
            // Children are walked whether or not the parent was added, so a mounted partition
            // under an unmounted removable disk is still found.
            walk(arr(n, "children"), devices)
        }
    }

    private fun flag(e: JsonElement?): Boolean {
        if (e == null || !e.isJsonPrimitive) return false
        val p = e.asJsonPrimitive
        return (p.isBoolean && p.asBoolean) || (p.isString && p.asString == "1")
    }

    private fun text(e: JsonElement?): String? {
        if (e == null || !e.isJsonPrimitive || !e.asJsonPrimitive.isString) return null
        val s = e.asString
        // Empty strings count as absent so the callers' ?: fallbacks apply.
        return if (s.isNotEmpty()) s else null
    }

    /** Timeout 8000 ms; never throws — any failure is just null. */
    private fun run(cmd: String, args: List<String>): String? =
        try { EndpointSensor.runner(cmd, args, 8000L) } catch (e: Throwable) { null }

    /** Stable identity for de-duping a logical volume across polls (serial|label, case-folded). */
    internal fun deviceKey(d: UsbDevice): String = "${d.serial ?: ""}|${d.label ?: ""}".lowercase()

    /**
     * Null until the first successful newlyAttached; it holds only the latest poll's keys, so a
     * device absent at one poll and present at the next is reported again.
     */
    private var seen: HashSet<String>? = null

    /**
     * Diffs the current mounted-removables list against the previous call and returns any volumes
     * seen now that weren't seen last time. The very first call (or the first after
     * [resetBaseline]) just establishes a baseline and reports nothing. If [lister] fails or
     * returns null, nothing is reported and the baseline is kept. [lister] is injectable for tests.
     */
    internal fun newlyAttached(lister: () -> List<UsbDevice>? = { listRemovable() }): List<UsbDevice> {
        val devices = try { lister() } catch (e: Throwable) { null } ?: return mutableListOf()
        val nowSeen = devices.map { deviceKey(it) }.toHashSet()
        val prev = seen
        // The baseline is replaced before the diff, so a device is reported once per attachment.
        seen = nowSeen
        if (prev == null) return mutableListOf() // first observation = baseline only, nothing reported
        // Filtering devices rather than keys means two devices sharing a key are both returned.
        return devices.filter { deviceKey(it) !in prev }
    }

    /** Force the next [newlyAttached] call to re-baseline. */
    internal fun resetBaseline() { seen = null }

    /**
     * Seven fractional digits with a literal Z, which matches because the zone is UTC.
     */
    private val AT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSS'Z'").withZone(ZoneOffset.UTC)

    /** The report payload for device [d] on this machine, stamped with the current UTC time. */
    internal fun report(d: UsbDevice, hostname: String?, ip: String?): JsonObject = jobj(
        "machine_id" to EndpointSensor.machineId(),
        "machine_id_strong" to EndpointSensor.machineIdStrong(),
        "hostname" to (hostname ?: ""),
        "ip" to (ip ?: ""),
        "device" to jobj("label" to (d.label ?: ""), "serial" to (d.serial ?: ""), "mount" to (d.mount ?: "")),
        "at" to AT.format(Instant.now()),
    )
}
