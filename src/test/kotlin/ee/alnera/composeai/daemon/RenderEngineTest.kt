/*
 * Tests the render engine and the daemon against the preview fixtures. Pure helpers are checked
 * directly, and renders write PNGs into a per-test temporary directory. The daemon test swaps the
 * process's stdin and stdout to drive main.
 */
package ee.alnera.composeai.daemon

import androidx.compose.runtime.reflect.getDeclaredComposableMethod
import ee.alnera.composeai.daemon.devices.DeviceDimensions
import ee.alnera.composeai.data.overrides.PreviewOverrideDeclaration
import java.io.*
import java.net.URLClassLoader
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class RenderEngineTest {
  @TempDir lateinit var dir: File
  private val previews = "ee.alnera.composeai.daemon.PreviewsKt"
  /**
   * Each spec writes its PNG under the temporary directory, named after the function.
   */
  private fun spec(fn: String = "Framed") = RenderSpec(previews, fn, "$dir/$fn.png")
  private fun engine() = RenderEngine(javaClass.classLoader)

  @Test fun backgroundRules() {
    val shown = spec().copy(showBackground = true, backgroundColor = 0xFF00FF00)
    // A shown background with no colour falls back to white, or to black in dark mode; clearing
    // gives no hex at all.
    assertEquals("#FFFFFFFF", previewBackgroundHex(shown.copy(backgroundColor = 0)))
    assertEquals("#FF000000", previewBackgroundHex(shown.copy(backgroundColor = 0, uiMode = RenderSpec.SpecUiMode.DARK)))
    assertNull(previewBackgroundHex(shown.copy(clearBackground = true)))
    assertEquals(0, previewBackgroundArgb(shown.copy(showBackground = false)))
  }

  @Test fun deviceStrings() {
    // dpi=320 gives density 320 / 160 = 2; without dpi the density falls back to 2.625, and an
    // unknown id falls back to DEFAULT.
    assertEquals(DeviceDimensions.DeviceSpec(300, 200, 2f, true), DeviceDimensions.resolve("spec:width=300dp,height=200dp,dpi=320,isRound=true"))
    assertEquals(2.625f, DeviceDimensions.resolve("spec:width=300dp,height=200dp").density)
    assertEquals(2.75f, DeviceDimensions.resolve("id:pixel_5").density)
    assertEquals(DeviceDimensions.DEFAULT, DeviceDimensions.resolve("id:nexus_one"))
  }

  @Test fun wrapperRules() {
    val framed = Class.forName(previews).getDeclaredComposableMethod("Framed")
    assertTrue(resolveWrapperOrNull(framed, RedTheme::class.java.name)!!.second is RedTheme)
    assertNull(resolveWrapperOrNull(framed, "no.Such"))
    assertTrue(isStructuralWrapperFqn("androidx.compose.remote.tooling.preview.RemotePreviewWrapper"))
    assertFalse(isStructuralWrapperFqn("a.RedTheme"))
  }

  @Test fun rendersBackgroundAndArguments() {
    // 100 by 50 dp at density 2 renders 200 by 100 pixels, so (199, 99) is the bottom-right pixel;
    // args null and 2 leave name at "World" and set count to 2.
    val result = engine().render(spec("Greeting").copy(device = "spec:width=100dp,height=50dp,dpi=320",
      showBackground = true, backgroundColor = 0xFFFF0000, previewArgs = listOf(null, 2)))
    val png = ImageIO.read(File(result.outputPath))
    assertEquals(listOf(200, 100, 0xFFFF0000.toInt()), listOf(png.width, png.height, png.getRGB(199, 99)))
    assertEquals("#FFFF0000 World 2", "${result.backgroundHex} $lastGreeting")
  }

  @Test fun themeProviderKeepsStructuralWrapper() {
    val knob = PreviewOverrideDeclaration("label", "String", null)
    // Framed keeps its structural Frame wrapper, hence Surface, while RedTheme supplies the theme
    // and the declared knob comes back in the result.
    val result = engine().render(spec().copy(themeProviderFqn = RedTheme::class.java.name, knobs = listOf(knob)))
    assertEquals("#FFFF0000", result.theme!!.colors["primary"])
    assertTrue(result.composables.containsAll(listOf("Surface", "Text")) && knob in result.knobs, "$result")
  }

  @Test fun fontResolverSettings() {
    fun resolver(vararg props: String): FigmaFontResolver? {
      props.forEach { System.setProperty("composeai.${it.substringBefore('=')}", it.substringAfter('=')) }
      // The composeai.* properties are cleared once the resolver is obtained, so one case's
      // settings do not leak into the next.
      return engine().fontResolver.also { System.getProperties().keys.removeIf { "$it".startsWith("composeai.") } }
    }
    assertNull(resolver("svg.embedFonts=FALSE"))
    assertNotNull(resolver("svg.embedFonts=false", "figma.fidelity=true"))
    val cached = resolver("fonts.cacheDir=$dir", "fonts.offline=True") as GoogleFontsWoff2Resolver
    assertEquals(dir to true, cached.cacheDir to cached.offline)
  }

  @Test fun resourcesReadThroughPreviewClassLoader() {
    File(dir, "a.txt").writeText("hi")
    // A null parent limits lookups to the directory, so finding a.txt proves the reader uses the
    // given loader.
    val reader = previewResourceReader(URLClassLoader(arrayOf(dir.toURI().toURL()), null))
    assertEquals("hi", String(runBlocking { reader.read("a.txt") }))
  }

  @Test fun daemonRepliesLineByLine() {
    val requests = listOf(previews to "Greeting", previews to "Framed", "no.Such" to "X")
      .joinToString("\n") { """{"className":"${it.first}","functionName":"${it.second}","outputPath":"$dir/${it.second}.png"}""" }
    val out = ByteArrayOutputStream()
    val (stdin, stdout) = System.`in` to System.out
    System.setIn(ByteArrayInputStream(requests.toByteArray())); System.setOut(PrintStream(out, true))
    // Empty arguments leave only the parent loader, the test classpath; the streams are restored
    // even if main throws.
    try { main(emptyArray()) } finally { System.setIn(stdin); System.setOut(stdout) }
    val replies = out.toString().trim().lines()
    assertTrue(replies.size == 3 && "\"Surface\"" in replies[1], "$out")
    // The unknown class gets an error reply in third place instead of stopping the daemon.
    assertTrue(replies[2].startsWith("{\"error\":\"java.lang.ClassNotFoundException"), replies[2])
  }
}
