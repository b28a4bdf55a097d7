/*
 * Builds the ZenvaTix settings form and keeps it in step with the stored options from
 * ZenvaTixOptionsPage.getInstance(). createComponent lays out the widgets, keeps references to
 * them in fields and fills them through reset. isModified compares the widgets with the stored
 * options, apply copies the widgets into them, and disposeUIResources drops every widget. Every
 * widget access uses a safe call, so the methods only touch the form between createComponent and
 * disposeUIResources.
 */
package com.zenvatix.jetbrains

import com.intellij.openapi.options.Configurable
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.TitledSeparator
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JSpinner
import javax.swing.SpinnerNumberModel

class ZenvaTixConfigurable : Configurable {
  private var panel: JPanel? = null
  /**
   * These widget references are null until createComponent runs and again after
   * disposeUIResources.
   */
  internal var baseUrlField: JBTextField? = null
  internal var defaultApprovalModeBox: ComboBox<ZenvaTixApprovalMode>? = null
  internal var maxIterationsSpinner: JSpinner? = null
  internal var enforceCapabilityTokensBox: JBCheckBox? = null
  internal var allowUnsignedDevBox: JBCheckBox? = null
  internal var pinnedKeyIdField: JBTextField? = null

  override fun getDisplayName(): String = "ZenvaTix"

  override fun createComponent(): JComponent {
    val baseUrl = JBTextField()
    val approvalMode = ComboBox(ZenvaTixApprovalMode.entries.toTypedArray())
    // Starts at 30 and allows 1 to 40 in steps of 1; reset replaces the start value with the
    // stored maximum right after layout.
    val maxIterations = JSpinner(SpinnerNumberModel(
        ZenvaTixOptionsPage.DEFAULT_MAX_ITERATIONS, ZenvaTixOptionsPage.MIN_MAX_ITERATIONS, ZenvaTixOptionsPage.MAX_MAX_ITERATIONS, 1))
    val enforce = JBCheckBox(ZenvaTixOptionsPage.ENFORCE_CAPABILITY_TOKENS_OPTION.displayName)
    val allowUnsigned = JBCheckBox(ZenvaTixOptionsPage.ALLOW_UNSIGNED_DEV_OPTION.displayName)
    val pinnedKeyId = JBTextField()

    // Labelled options get their description in the value column below the widget. Checkboxes
    // carry their own text, so their description goes in a full-width row indented by
    // comment(underCheckBox = true). The empty panel at the end takes the spare height, which
    // keeps the rows at the top.
    val built = FormBuilder.createFormBuilder()
      .addComponent(TitledSeparator(ZenvaTixOptionsPage.CATEGORY_CONNECTION))
      .addLabeledComponent(
        JBLabel("${ZenvaTixOptionsPage.BASE_URL_OPTION.displayName}:"),
        baseUrl,
        1,
        false)
      .addComponentToRightColumn(comment(ZenvaTixOptionsPage.BASE_URL_OPTION.description), 1)
      .addLabeledComponent(
        JBLabel("${ZenvaTixOptionsPage.DEFAULT_APPROVAL_MODE_OPTION.displayName}:"),
        approvalMode,
        8,
        false)
      .addComponentToRightColumn(
        comment(ZenvaTixOptionsPage.DEFAULT_APPROVAL_MODE_OPTION.description), 1)
      .addLabeledComponent(
        JBLabel("${ZenvaTixOptionsPage.MAX_ITERATIONS_OPTION.displayName}:"),
        maxIterations,
        8,
        false)
      .addComponentToRightColumn(comment(ZenvaTixOptionsPage.MAX_ITERATIONS_OPTION.description), 1)
      .addComponent(TitledSeparator(ZenvaTixOptionsPage.CATEGORY_SECURITY), 12)
      .addComponent(enforce, 1)
      .addComponent(
        comment(ZenvaTixOptionsPage.ENFORCE_CAPABILITY_TOKENS_OPTION.description, true), 1)
      .addComponent(allowUnsigned, 8)
      .addComponent(
        comment(ZenvaTixOptionsPage.ALLOW_UNSIGNED_DEV_OPTION.description, true), 1)
      .addLabeledComponent(
        JBLabel("${ZenvaTixOptionsPage.PINNED_KEY_ID_OPTION.displayName}:"),
        pinnedKeyId,
        8,
        false)
      .addComponentToRightColumn(
        comment(ZenvaTixOptionsPage.PINNED_KEY_ID_OPTION.description), 1)
      .addComponentFillVertically(JPanel(), 0)
      .panel

    baseUrlField = baseUrl
    defaultApprovalModeBox = approvalMode
    maxIterationsSpinner = maxIterations
    enforceCapabilityTokensBox = enforce
    allowUnsignedDevBox = allowUnsigned
    pinnedKeyIdField = pinnedKeyId
    panel = built
    // reset writes through the fields, so they must be assigned first or the form would keep only
    // the widget defaults.
    reset()
    return built
  }

  override fun isModified(): Boolean {
    val options = ZenvaTixOptionsPage.getInstance()
    // Base URL and pinned key ID text go through the ZenvaTixOptionsPage write helpers before
    // comparison. A spinner value that is not an Int becomes null and counts as a change.
    return ZenvaTixOptionsPage.baseUrlWrite(baseUrlField?.text) != options.baseUrl ||
      defaultApprovalModeBox?.selectedItem != options.defaultApprovalMode ||
      maxIterationsSpinner?.value as? Int != options.maxIterations ||
      enforceCapabilityTokensBox?.isSelected != options.enforceCapabilityTokens ||
      allowUnsignedDevBox?.isSelected != options.allowUnsignedDev ||
      ZenvaTixOptionsPage.pinnedKeyIdWrite(pinnedKeyIdField?.text) != options.pinnedKeyId
  }

  override fun apply() {
    val options = ZenvaTixOptionsPage.getInstance()
    // Each option is written only when its widget exists and, for the combo box and spinner, holds
    // the expected type, so otherwise the stored option is left unchanged; null text is stored as
    // an empty string.
    baseUrlField?.let { options.baseUrl = it.text ?: "" }
    (defaultApprovalModeBox?.selectedItem as? ZenvaTixApprovalMode)
      ?.let { options.defaultApprovalMode = it }
    (maxIterationsSpinner?.value as? Int)?.let { options.maxIterations = it }
    enforceCapabilityTokensBox?.let { options.enforceCapabilityTokens = it.isSelected }
    allowUnsignedDevBox?.let { options.allowUnsignedDev = it.isSelected }
    pinnedKeyIdField?.let { options.pinnedKeyId = it.text ?: "" }
    // Reloads the widgets from the stored options after the write.
    reset()
  }

  override fun reset() {
    val options = ZenvaTixOptionsPage.getInstance()
    baseUrlField?.text = options.baseUrl
    defaultApprovalModeBox?.selectedItem = options.defaultApprovalMode
    maxIterationsSpinner?.value = options.maxIterations
    enforceCapabilityTokensBox?.isSelected = options.enforceCapabilityTokens
    allowUnsignedDevBox?.isSelected = options.allowUnsignedDev
    pinnedKeyIdField?.text = options.pinnedKeyId
  }

  override fun disposeUIResources() {
    // Clearing every reference turns the safe calls in the other methods into no-ops until
    // createComponent runs again.
    panel = null
    baseUrlField = null
    defaultApprovalModeBox = null
    maxIterationsSpinner = null
    enforceCapabilityTokensBox = null
    allowUnsignedDevBox = null
    pinnedKeyIdField = null
  }

  private fun comment(text: String, underCheckBox: Boolean = false): JComponent {
    // The fixed body width wraps long descriptions at COMMENT_WIDTH pixels, and escaping keeps
    // characters such as < or & from being read as HTML.
    val label = JBLabel(
      "<html><body style='width: ${COMMENT_WIDTH}px'>${StringUtil.escapeXmlEntities(text)}</body></html>",
      UIUtil.ComponentStyle.SMALL,
      UIUtil.FontColor.BRIGHTER)
    if (underCheckBox) {
      // Indents the description so it sits beneath its checkbox.
      label.border = JBUI.Borders.emptyLeft(24)
    }
    return label
  }

  private companion object {
    const val COMMENT_WIDTH = 420
  }
}
