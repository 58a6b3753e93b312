package ee.alnera.composeai.daemon

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.runtime.reflect.ComposableMethod
import androidx.compose.runtime.reflect.getDeclaredComposableMethod
import androidx.compose.runtime.tooling.CompositionData
import androidx.compose.runtime.tooling.CompositionGroup
import androidx.compose.runtime.tooling.LocalInspectionTables
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Density

import ee.alnera.composeai.daemon.devices.DeviceDimensions
import ee.alnera.composeai.data.overrides.PreviewOverrideDeclaration
import ee.alnera.composeai.data.render.PreviewBackground
import ee.alnera.composeai.data.render.PreviewDeviceSpec
import ee.alnera.composeai.data.render.extensions.isStructuralPreviewWrapper
import ee.alnera.composeai.data.render.extensions.loadPreviewWrapperClass
import ee.alnera.composeai.data.theme.ThemePayload
import ee.alnera.composeai.overrides.PreviewOverrideController
import ee.alnera.composeai.renderer.PreviewParameterSupport

import java.io.File
import java.util.Locale
import kotlin.math.roundToInt

import org.jetbrains.compose.resources.JvmResourceReader
import org.jetbrains.compose.resources.LocalResourceReader
import org.jetbrains.compose.resources.ResourceReader

import org.objectweb.asm.ClassReader
import org.objectweb.asm.Type
import org.objectweb.asm.tree.ClassNode
import org.jetbrains.skia.EncodedImageFormat

/**
 * Resolve a [ResourceReader] that reads compose resources through [classLoader].
 */
fun previewResourceReader(classLoader: ClassLoader): ResourceReader = JvmResourceReader(classLoader)

/**
 * Resolve the preview background of [spec] as a Compose [Color].
 */
fun previewBackgroundColor(spec: RenderSpec): Color = Color(previewBackgroundArgb(spec))

fun previewBackgroundArgb(spec: RenderSpec): Int =
  PreviewBackground.resolveArgb(
    spec.showBackground,
    spec.backgroundColor,
    spec.uiMode == RenderSpec.SpecUiMode.DARK,
    spec.clearBackground,
  )

fun previewBackgroundHex(spec: RenderSpec): String? {
  val color = previewBackgroundColor(spec)
  // Only a colour with non-zero alpha yields hex. A fully transparent background gives null. The
  // format is AARRGGBB, so opaque white becomes "#FFFFFFFF". Locale.US keeps the digits ASCII.
  return if (color.alpha > 0f) "#%08X".format(Locale.US, color.toArgb()) else null
}

private const val REMOTE_PREVIEW_WRAPPER_FQN =
  "androidx.compose.remote.tooling.preview.RemotePreviewWrapper"

@Composable
private fun InvokeComposable(
  composableMethod: ComposableMethod,
  previewArgs: List<Any?>,
) {
  // When the default-mask path reports that it invoked the preview, stop here. Falling through
  // would compose the preview a second time.
  if (PreviewParameterSupport.invokeWithDefaultMask(
      composableMethod,
      null,
      previewArgs,
      currentComposer,
    )
  ) {
    return
  }
  // Fallback: invoke directly with a null instance and the resolved arguments.
  composableMethod.invoke(currentComposer, null, *previewArgs.toTypedArray())
}

@Composable
private fun InvokeWithOptionalWrapper(
  composableMethod: ComposableMethod,
  wrapperFqnFromSpec: String?,
  themeProviderFqn: String? = null,
  // resolved preview arguments passed to the preview function
  previewArgs: List<Any?> = emptyList(),
  // declarations recorded onto the shared `PreviewOverrideController`
  knobDeclarations: List<PreviewOverrideDeclaration> = emptyList(),
  // composed after the preview, inside its wrappers
  alongside: @Composable () -> Unit = {},
) {
  // With no declarations, no SideEffect is registered. Otherwise each applied composition records
  // every declaration again.
  if (knobDeclarations.isNotEmpty()) {
    // Record the declarations on the shared controller when this composition is applied.
    SideEffect {
      for (declaration in knobDeclarations) {
        PreviewOverrideController.record(declaration)
      }
    }
  }
  // Memoised — wrapper resolution goes through reflection.
  val stack = remember(composableMethod, wrapperFqnFromSpec, themeProviderFqn) { resolveWrapperStack(composableMethod, wrapperFqnFromSpec, themeProviderFqn) }
  val body: @Composable () -> Unit = {
    InvokeComposable(composableMethod, previewArgs)
    alongside()
  }
  val declared = stack.declared
  // The declared wrapper wraps the body, and the theme wraps both, giving theme(declared(body)).
  val inner: @Composable () -> Unit =
    if (declared == null) {
      body
    } else {
      { declared.first.invoke(currentComposer, declared.second, body) }
    }
  val theme = stack.theme
  if (theme == null) {
    inner()
  } else {
    theme.first.invoke(currentComposer, theme.second, inner)
  }
}

private class WrapperStack(
  val theme: Pair<ComposableMethod, Any>?,
  val declared: Pair<ComposableMethod, Any>?,
)

/**
 * Resolve the wrapper stack around a preview body, composed as `theme(declared(body))`.
 *
 * The theme wrapper comes from [themeProviderFqn] when it is non-blank and loadable. The declared
 * wrapper is kept when there is no theme wrapper, or when it is a structural wrapper (see
 * [isStructuralWrapperFqn]); otherwise the theme wrapper replaces it.
 */
private fun resolveWrapperStack(
  composableMethod: ComposableMethod,
  wrapperFqnFromSpec: String?,
  themeProviderFqn: String?,
): WrapperStack {
  val declaredFqn = declaredWrapperFqnOrNull(composableMethod, wrapperFqnFromSpec)
  val theme = themeProviderFqn
    ?.takeIf { it.isNotBlank() }
    ?.let { loadWrapperByFqnOrNull(it) }
  // A theme provider replaces the declared wrapper unless that wrapper is structural. With no
  // loadable theme, the declared wrapper is always kept.
  val keepDeclared = theme == null ||
    (declaredFqn != null && isStructuralWrapperFqn(declaredFqn))
  // The declared wrapper is only instantiated when it will actually be used.
  val declared = if (keepDeclared && declaredFqn != null) loadWrapperByFqnOrNull(declaredFqn) else null
  return WrapperStack(theme = theme, declared = declared)
}

/**
 * Whether [wrapperFqn] names a structural wrapper: `RemotePreviewWrapper` or any wrapper
 * recognised by [isStructuralPreviewWrapper].
 */
fun isStructuralWrapperFqn(wrapperFqn: String): Boolean =
  wrapperFqn == REMOTE_PREVIEW_WRAPPER_FQN || isStructuralPreviewWrapper(wrapperFqn)

/**
 * Resolve the preview wrapper declared for [composableMethod].
 * Returns a pair of (ComposableMethod for `Wrap(Function2)`, wrapper instance) when
 * a wrapper is declared and can be loaded, or null otherwise.
 *
 * A non-blank [wrapperFqnFromSpec] is used directly; otherwise the `PreviewWrapper`
 * annotation on the preview method is read from its class file.
 */
fun resolveWrapperOrNull(
  composableMethod: ComposableMethod,
  wrapperFqnFromSpec: String? = null,
): Pair<ComposableMethod, Any>? {
  val wrapperFqn = declaredWrapperFqnOrNull(composableMethod, wrapperFqnFromSpec) ?: return null
  return loadWrapperByFqnOrNull(wrapperFqn)
}

private fun declaredWrapperFqnOrNull(
  composableMethod: ComposableMethod,
  wrapperFqnFromSpec: String?,
): String? =
  if (!wrapperFqnFromSpec.isNullOrBlank()) wrapperFqnFromSpec
  else resolveWrapperFqnFromClassFile(composableMethod)

private fun resolveWrapperFqnFromClassFile(composableMethod: ComposableMethod): String? {
  val jvmMethod = composableMethod.asMethod()
  val owner = jvmMethod.declaringClass
  // `@PreviewWrapper` is BINARY-retained: read it from the class file. Any failure means no wrapper.
  return runCatching {
    val classNode = ClassNode()
    owner.classLoader.getResourceAsStream(owner.name.replace('.', '/') + ".class")
      .use { ClassReader(it) }.accept(classNode, ClassReader.SKIP_CODE)
    val annotation = classNode.methods
      .first { it.name == jvmMethod.name && it.desc == Type.getMethodDescriptor(jvmMethod) }.invisibleAnnotations
      .first { it.desc == "Landroidx/compose/ui/tooling/preview/PreviewWrapper;" }
    (annotation.values[annotation.values.indexOf("wrapper") + 1] as Type).className
  }.getOrNull()
}

/**
 * Instantiate the wrapper class named by [wrapperFqn] through its no-arg constructor and look up
 * its composable `Wrap(Function2)` method. Failures are logged and yield null, so the preview
 * renders without the wrapper.
 */
private fun loadWrapperByFqnOrNull(wrapperFqn: String): Pair<ComposableMethod, Any>? {
  return runCatching {
      val wrapperClass = loadPreviewWrapperClass(wrapperFqn)
      val ctor = wrapperClass.getDeclaredConstructor()
      // Lets wrappers with a non-public no-arg constructor be instantiated.
      ctor.isAccessible = true
      val instance = ctor.newInstance()
      val wrapMethod =
        wrapperClass.getDeclaredComposableMethod("Wrap", Function2::class.java)
      wrapMethod to instance
    }
    .getOrElse { t ->
      System.err.println(
        "compose-ai-daemon: [render] wrapper resolution failed for $wrapperFqn " +
          "(${t.javaClass.simpleName}: ${t.message}); rendering without wrapper"
      )
      // Null makes callers render the preview unwrapped.
      null
    }
}

/**
 * Reads the ambient `MaterialTheme` (colour scheme, typography, shapes) and reports it through
 * [onCaptured], together with the derived [ThemePayload]. Must run inside the preview composition
 * so it sees the theme the preview installs. The report is posted from a [SideEffect], i.e. each
 * time the composition is applied.
 */
@Composable
private fun CaptureMaterialTheme(
  onCaptured: (ColorScheme, Typography, Shapes, ThemePayload) -> Unit,
) {
  val colorScheme = MaterialTheme.colorScheme
  val typography = MaterialTheme.typography
  val shapes = MaterialTheme.shapes
  // The theme values are read during composition but reported only after the composition is
  // applied.
  SideEffect {
    onCaptured(colorScheme, typography, shapes, themePayloadFromMaterialTheme(colorScheme, typography, shapes))
  }
}

/** The [ThemePayload] of a `MaterialTheme`. */
fun themePayloadFromMaterialTheme(colorScheme: ColorScheme, typography: Typography, shapes: Shapes) = ThemePayload(
  with(colorScheme) {
    mapOf(
      "primary" to primary, "onPrimary" to onPrimary, "secondary" to secondary, "onSecondary" to onSecondary,
      "tertiary" to tertiary, "background" to background, "onBackground" to onBackground,
      "surface" to surface, "onSurface" to onSurface, "error" to error,
    ).mapValues { "#%08X".format(Locale.US, it.value.toArgb()) }
  },
  with(typography) {
    mapOf(
      "displayLarge" to displayLarge, "headlineLarge" to headlineLarge, "titleLarge" to titleLarge,
      "bodyLarge" to bodyLarge, "labelLarge" to labelLarge,
    ).mapValues { it.value.fontSize.value }
  },
  // The top-start corner; at density 1 a pixel is a dp.
  mapOf("small" to shapes.small, "medium" to shapes.medium, "large" to shapes.large)
    .mapValues { it.value.topStart.toPx(Size.Zero, Density(1f)) },
)

/** Collects the composition data of a rendered preview; [store] is provided as the inspection tables. */
class PreviewSlotTableCapture {
  val store: MutableSet<CompositionData> = mutableSetOf()
}

/**
 * Hosts [content] with parameter information collection enabled and registers the current
 * composition data in [capture]'s store, which is also provided as the inspection tables.
 */
@Composable
private fun InspectablePreviewContent(
  capture: PreviewSlotTableCapture,
  content: @Composable () -> Unit,
) {
  // Parameter information is enabled before the content composes, so its groups carry parameter
  // data for the registered composition data.
  currentComposer.collectParameterInformation()
  capture.store.add(currentComposer.compositionData)
  CompositionLocalProvider(LocalInspectionTables provides capture.store, content)
}

private fun DeviceDimensions.DeviceSpec.previewDeviceSpec(): PreviewDeviceSpec =
  PreviewDeviceSpec(
    widthDp = widthDp,
    heightDp = heightDp,
    density = density,
    isRound = isRound,
  )

/**
 * The daemon's [FigmaFontResolver]: a [GoogleFontsWoff2Resolver], controlled by system properties:
 *
 * - `composeai.svg.embedFonts` — only an explicit `false` disables it, unless
 *   `composeai.figma.fidelity=true` is also set.
 * - `composeai.fonts.cacheDir` — optional disk cache directory for the resolver.
 * - `composeai.fonts.offline=true` — runs the resolver in offline mode.
 */
private fun figmaFontResolver(): FigmaFontResolver? {
  // Case-insensitive. A missing property counts as false.
  fun on(prop: String): Boolean = System.getProperty(prop)?.lowercase() == "true"

  // Embedding defaults to on. Only an explicit "false" in any case turns it off.
  val embedFonts = System.getProperty("composeai.svg.embedFonts")?.lowercase() != "false"
  // composeai.figma.fidelity=true keeps the resolver even when embedding is disabled.
  if (!embedFonts && !on("composeai.figma.fidelity")) return null
  val cacheDir = System.getProperty("composeai.fonts.cacheDir")?.let(::File)
  val offline = on("composeai.fonts.offline")
  return GoogleFontsWoff2Resolver(cacheDir = cacheDir, offline = offline)
}

data class RenderResult(
  val outputPath: String,
  val backgroundHex: String?,
  val device: PreviewDeviceSpec,
  val theme: ThemePayload?,
  val knobs: List<PreviewOverrideDeclaration>,
  val composables: List<String>,
)

class RenderEngine(private val classLoader: ClassLoader) {
  val fontResolver: FigmaFontResolver? = figmaFontResolver()

  fun render(spec: RenderSpec): RenderResult {
    val previewClass = Class.forName(spec.className, true, classLoader)
    val realTypes = previewClass.declaredMethods.first { it.name == spec.functionName && Composer::class.java in it.parameterTypes }
      .parameterTypes.takeWhile { it != Composer::class.java }
    val method = previewClass.getDeclaredComposableMethod(spec.functionName, *realTypes.toTypedArray())
    method.asMethod().isAccessible = true
    val device = DeviceDimensions.resolve(spec.device)
    val capture = PreviewSlotTableCapture()
    var theme: ThemePayload? = null
    val previousLoader = Thread.currentThread().contextClassLoader
    // The scene composes as it is constructed, loading wrappers through the context class loader.
    Thread.currentThread().contextClassLoader = classLoader
    try {
      val scene = ImageComposeScene(
        (device.widthDp * device.density).roundToInt(),
        (device.heightDp * device.density).roundToInt(),
        Density(device.density),
      ) {
        CompositionLocalProvider(LocalResourceReader provides previewResourceReader(classLoader)) {
          Box(Modifier.fillMaxSize().background(previewBackgroundColor(spec))) {
            InspectablePreviewContent(capture) {
              InvokeWithOptionalWrapper(method, spec.wrapperFqn, spec.themeProviderFqn, spec.previewArgs, spec.knobs) {
                CaptureMaterialTheme { _, _, _, payload -> theme = payload }
              }
            }
          }
        }
      }
      try {
        File(spec.outputPath).writeBytes(scene.render().encodeToData(EncodedImageFormat.PNG)!!.bytes)
        // Closing the scene empties the capture.
        val composables = capture.store.flatMap { composableNames(it.compositionGroups) }.distinct()
        val knobs = PreviewOverrideController.declarations
        return RenderResult(spec.outputPath, previewBackgroundHex(spec), device.previewDeviceSpec(), theme, knobs, composables)
      } finally {
        scene.close()
      }
    } finally {
      Thread.currentThread().contextClassLoader = previousLoader
    }
  }
}

// Source information starts with `C(Name)` or `CC(Name)`.
private val COMPOSABLE_NAME = Regex("""^C?C\((\w+)\)""")

private fun composableNames(groups: Iterable<CompositionGroup>): List<String> =
  groups.flatMap { group ->
    val name = group.sourceInfo?.let { COMPOSABLE_NAME.find(it)?.groupValues?.get(1) }
    listOfNotNull(name?.takeIf { it.first().isUpperCase() }) + composableNames(group.compositionGroups)
  }

/** Resolves the fonts of a Figma-fidelity SVG export, which is not in this daemon. */
interface FigmaFontResolver

/** Google Fonts WOFF2 files, cached in [cacheDir] and never fetched when [offline]. */
class GoogleFontsWoff2Resolver(val cacheDir: File?, val offline: Boolean) : FigmaFontResolver
