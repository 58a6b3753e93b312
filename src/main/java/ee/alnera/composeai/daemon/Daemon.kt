/*
 * Runs a line-by-line render daemon: one RenderEngine loads previews through a class loader over
 * the argument paths, whose parent is the engine's own loader. It turns each stdin line into a
 * RenderSpec, renders it and prints one JSON reply, until stdin ends.
 */
package ee.alnera.composeai.daemon

import ee.alnera.composeai.data.overrides.PreviewOverrideDeclaration
import java.io.File
import java.net.URLClassLoader
import org.json.JSONObject

/** [args]: the previews' classpath. Reads one JSON request a line on stdin, writes one JSON reply a line. */
fun main(args: Array<String>) {
  val engine = RenderEngine(URLClassLoader(args.map { File(it).toURI().toURL() }.toTypedArray(), RenderEngine::class.java.classLoader))
  while (true) {
    val line = readLine() ?: break
    val reply = try {
      val result = engine.render(JSONObject(line).toRenderSpec())
      // The reply is built from the result's getters, then knobs are cut down to their names and
      // backgroundHex is moved to the key background.
      JSONObject(result).put("knobs", result.knobs.map { it.name }).put("background", result.backgroundHex)
        .apply { remove("backgroundHex") }
    } catch (e: Exception) {
      // Any exception, such as a missing key or an unknown class, becomes an error reply and the
      // loop goes on.
      JSONObject().put("error", e.toString())
    }
    println(reply)
  }
}

private fun JSONObject.toRenderSpec() = RenderSpec(
  getString("className"),
  getString("functionName"),
  getString("outputPath"),
  optString("device", null),
  optBoolean("showBackground"),
  optLong("backgroundColor"),
  RenderSpec.SpecUiMode.valueOf(optString("uiMode", "LIGHT")),
  optBoolean("clearBackground"),
  optString("wrapperFqn", null),
  optString("themeProviderFqn", null),
  optJSONArray("previewArgs")?.toList() ?: emptyList(),
  optJSONArray("knobs")?.map {
    (it as JSONObject).run { PreviewOverrideDeclaration(getString("name"), getString("type"), optString("defaultValue", null)) }
  } ?: emptyList(),
)
