/*
 * Turns a preview device string into dp size, density and roundness: ids look up a fixed table,
 * spec strings are parsed, and anything else falls back to DEFAULT.
 */
package ee.alnera.composeai.daemon.devices

/** The size and density of `@Preview` device strings. */
object DeviceDimensions {
  data class DeviceSpec(val widthDp: Int, val heightDp: Int, val density: Float, val isRound: Boolean = false)

  val DEFAULT = DeviceSpec(411, 891, 2.625f)

  private val devices = mapOf(
    "pixel_5" to DeviceSpec(393, 851, 2.75f),
    "pixel_7" to DeviceSpec(412, 915, 2.625f),
    "pixel_tablet" to DeviceSpec(1280, 800, 2f),
    "wearos_small_round" to DeviceSpec(192, 192, 2f, true),
    "wearos_large_round" to DeviceSpec(227, 227, 2f, true),
  )

  /** `id:NAME`, or `spec:width=Wdp,height=Hdp[,dpi=D][,isRound=true]`; anything else is [DEFAULT]. */
  fun resolve(device: String?): DeviceSpec {
    val value = device.orEmpty()
    if (value.startsWith("id:")) return devices[value.removePrefix("id:")] ?: DEFAULT
    if (!value.startsWith("spec:")) return DEFAULT
    /**
     * Each comma part splits at its first '='; a repeated key keeps its last value.
     */
    val params = value.removePrefix("spec:").split(',').associate { it.substringBefore('=') to it.substringAfter('=') }
    val width = params["width"]?.removeSuffix("dp")?.toFloatOrNull() ?: return DEFAULT
    val height = params["height"]?.removeSuffix("dp")?.toFloatOrNull() ?: return DEFAULT
    /**
     * Sizes are cut to whole dp; density is dpi over 160, so dpi=320 gives 2 and a missing dpi
     * gives 420 / 160 = 2.625; isRound must be exactly "true".
     */
    return DeviceSpec(width.toInt(), height.toInt(), (params["dpi"]?.toFloatOrNull() ?: 420f) / 160, params["isRound"] == "true")
  }
}
