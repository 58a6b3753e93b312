package ee.alnera.composeai.data.overrides

/** A knob that a preview declares. */
data class PreviewOverrideDeclaration(val name: String, val type: String, val defaultValue: String?)
