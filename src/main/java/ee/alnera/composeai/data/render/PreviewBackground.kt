/*
 * Resolves a preview's background ARGB from its flags.
 */
package ee.alnera.composeai.data.render

object PreviewBackground {
  /** The background's ARGB; 0 is transparent. */
  fun resolveArgb(showBackground: Boolean, backgroundColor: Long, isDark: Boolean, clearBackground: Boolean): Int =
    when {
      // Checked in order: clearing or hiding wins, then an explicit colour, then black for dark
      // and white for light.
      clearBackground || !showBackground -> 0
      backgroundColor != 0L -> backgroundColor.toInt()
      isDark -> 0xFF000000.toInt()
      else -> 0xFFFFFFFF.toInt()
    }
}

data class PreviewDeviceSpec(val widthDp: Int, val heightDp: Int, val density: Float, val isRound: Boolean)
