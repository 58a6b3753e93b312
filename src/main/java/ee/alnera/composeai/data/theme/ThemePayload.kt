package ee.alnera.composeai.data.theme

/** Theme colours as "#AARRGGBB", font sizes in sp, corner sizes in dp. */
data class ThemePayload(val colors: Map<String, String>, val typography: Map<String, Float>, val shapes: Map<String, Float>)
