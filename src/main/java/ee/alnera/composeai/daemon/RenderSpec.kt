/*
 * Carries one render request from the daemon's JSON to the engine; every field after the output
 * path is optional, so a spec built from three strings renders with no device, light mode and no
 * background.
 */
package ee.alnera.composeai.daemon

import ee.alnera.composeai.data.overrides.PreviewOverrideDeclaration

/** One render request: the preview function, the PNG's path, and how the preview is hosted. */
data class RenderSpec(
  val className: String,
  val functionName: String,
  val outputPath: String,
  val device: String? = null,
  val showBackground: Boolean = false,
  // ARGB as in `@Preview`; 0 means none.
  val backgroundColor: Long = 0L,
  val uiMode: SpecUiMode = SpecUiMode.LIGHT,
  val clearBackground: Boolean = false,
  val wrapperFqn: String? = null,
  val themeProviderFqn: String? = null,
  // A null argument takes its parameter's Kotlin default.
  val previewArgs: List<Any?> = emptyList(),
  val knobs: List<PreviewOverrideDeclaration> = emptyList(),
) {
  enum class SpecUiMode { LIGHT, DARK }
}
