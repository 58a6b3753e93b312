/*
 * Keeps one process-wide record of declared knobs, keyed by name.
 */
package ee.alnera.composeai.overrides

import ee.alnera.composeai.data.overrides.PreviewOverrideDeclaration

/** The knobs that rendered previews declare. */
object PreviewOverrideController {
  private val byName = LinkedHashMap<String, PreviewOverrideDeclaration>()

  /** The latest declaration of each name, in first-recorded order. */
  val declarations get() = byName.values.toList()

  fun record(declaration: PreviewOverrideDeclaration) {
    // Re-recording a name replaces its declaration but keeps its first position.
    byName[declaration.name] = declaration
  }
}
