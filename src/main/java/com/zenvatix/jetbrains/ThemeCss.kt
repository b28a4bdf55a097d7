/*
 * Turns a set of base IDE colors and fonts into a single `:root{...}` CSS rule that assigns values
 * to `--vscode-*` custom properties. build decides between dark and light from the background's
 * luminance. It then derives tinted variants with mix, lighten and darken, and writes each
 * property through the color or raw helpers. fontStack filters font names before they are placed
 * in the CSS text. Every function is stateless, so no call order is required.
 */
package com.zenvatix.jetbrains

import java.awt.Color
import kotlin.math.roundToInt

/**
 * Pure builder of the CSS custom-properties block that themes the React webview.
 *
 * The plugin stamps VS Code's `--vscode-*` variable NAMES and derives their values
 * from the given [Base] colors and fonts, so styles that read only `--vscode-*`
 * retint with the IDE theme.
 *
 * All color math is plain `java.awt.Color` so it is unit-testable without an IDE.
 */
object ThemeCss {

    /** Base colors and fonts the derived values are built from. */
    data class Base(
        val background: Color,
        val foreground: Color,
        val border: Color,
        val inputBackground: Color,
        val inputBorder: Color,
        val inputForeground: Color,
        val uiFont: String,
        val uiFontSizePx: Int,
        val editorFont: String,
    )

    /** Brand violet, used as the ZenvaTix accent. */
    val VIOLET: Color = Color(0x7C, 0x3A, 0xED)

    /**
     * Only letters, digits, spaces, hyphens, underscores and dots are kept, so quotes, semicolons
     * or braces in a name cannot break out of the quoted value. For example, "My Font;" becomes
     * "\"My Font\", Consolas, monospace". A null name, or one that filters down to nothing, yields
     * just the fallback.
     */
    fun fontStack(name: String?, fallback: String): String {
        val clean = (name ?: "")
            .filter { it.isLetterOrDigit() || it == ' ' || it == '-' || it == '_' || it == '.' }
            .trim()
        return if (clean.isEmpty()) fallback else "\"$clean\", $fallback"
    }

    fun build(b: Base): String {
        val bg = b.background
        val fg = b.foreground
        // A background with luminance below 0.5 counts as dark. For example, gray 43,43,43 gives
        // about 0.17, so the derived surfaces are lightened instead of darkened.
        val dark = luminance(bg) < 0.5

        // The description color sits 40% of the way from foreground toward background, giving
        // dimmer text that still follows the theme.
        val desc = mix(fg, bg, 0.4)
        // Raised and code-block surfaces move away from the background in whichever direction
        // keeps contrast: toward white on dark themes and toward black on light ones.
        val raised = if (dark) lighten(bg, 0.05) else darken(bg, 0.03)
        val codeBg = if (dark) lighten(bg, 0.08) else darken(bg, 0.05)
        // The background is tinted 35% toward VIOLET, so selected text stays over a color close to
        // the editor's own.
        val selection = mix(bg, VIOLET, 0.35)
        val thumb = mix(bg, fg, 0.3)
        val thumbHover = mix(bg, fg, 0.45)
        val hover = mix(bg, fg, 0.12)

        // 1400 is only an initial capacity hint, and the builder grows if the output is longer.
        val sb = StringBuilder(1400)
        sb.append(":root{")
        sb.color("--vscode-foreground", fg)
        sb.color("--vscode-descriptionForeground", desc)
        sb.raw("--vscode-errorForeground", "#f85149")

        sb.raw("--vscode-font-family", fontStack(b.uiFont, "system-ui, sans-serif"))
        // The size is clamped to 10..24, so 8 becomes 10px and 30 becomes 24px.
        sb.raw("--vscode-font-size", "${b.uiFontSizePx.coerceIn(10, 24)}px")
        sb.raw("--vscode-editor-font-family", fontStack(b.editorFont, "Consolas, monospace"))

        sb.color("--vscode-editor-background", bg)
        sb.color("--vscode-editor-foreground", fg)
        sb.color("--vscode-sideBar-background", bg)
        sb.color("--vscode-editorWidget-background", raised)
        sb.color("--vscode-panel-border", b.border)

        sb.color("--vscode-input-background", b.inputBackground)
        sb.color("--vscode-input-border", b.inputBorder)
        sb.color("--vscode-input-foreground", b.inputForeground)

        sb.color("--vscode-button-background", VIOLET)
        sb.raw("--vscode-button-foreground", "#ffffff")
        sb.color("--vscode-button-hoverBackground", lighten(VIOLET, 0.12))
        sb.color("--vscode-button-secondaryBackground", raised)
        sb.color("--vscode-button-secondaryForeground", fg)

        sb.color("--vscode-dropdown-background", b.inputBackground)
        sb.color("--vscode-dropdown-foreground", b.inputForeground)
        sb.color("--vscode-toolbar-hoverBackground", hover)
        sb.color("--vscode-textCodeBlock-background", codeBg)
        sb.color("--vscode-scrollbarSlider-background", thumb)
        sb.color("--vscode-scrollbarSlider-hoverBackground", thumbHover)

        sb.raw("--vscode-charts-green", "#3fb950")
        sb.raw("--vscode-charts-yellow", "#d29922")
        sb.raw("--vscode-charts-purple", "#b180d7")

        sb.color("--vscode-focusBorder", VIOLET)
        sb.color("--vscode-editor-selectionBackground", selection)

        // Every declaration ends with ';', so this brace closes the one rule cleanly.
        sb.append("}")
        return sb.toString()
    }

    private fun StringBuilder.color(name: String, c: Color) {
        append(name).append(':').append(hex(c)).append(';')
    }

    private fun StringBuilder.raw(name: String, value: String) {
        append(name).append(':').append(value).append(';')
    }

    /**
     * Only red, green and blue are written, as lowercase two-digit hex, and alpha is dropped. For
     * example, Color(255, 0, 16) gives "#ff0010".
     */
    fun hex(c: Color): String = "#%02x%02x%02x".format(c.red, c.green, c.blue)

    /** Perceived luminance in 0..1 (weighted RGB is enough for a dark/light split). */
    fun luminance(c: Color): Double = (0.299 * c.red + 0.587 * c.green + 0.114 * c.blue) / 255.0

    /**
     * This is per-channel linear interpolation: t=0 keeps a, t=1 gives b, and t outside 0..1 is
     * clamped first. For example, channels 0 and 200 at t=0.3 give 60.
     */
    fun mix(a: Color, b: Color, t: Double): Color {
        val k = t.coerceIn(0.0, 1.0)
        fun ch(x: Int, y: Int) = (x + (y - x) * k).roundToInt().coerceIn(0, 255)
        return Color(ch(a.red, b.red), ch(a.green, b.green), ch(a.blue, b.blue))
    }

    /**
     * Moves each channel the fraction t of the way toward 255.
     */
    fun lighten(c: Color, t: Double): Color = mix(c, Color.WHITE, t)

    /**
     * Moves each channel the fraction t of the way toward 0.
     */
    fun darken(c: Color, t: Double): Color = mix(c, Color.BLACK, t)
}
