/*
 * Calls a composable by reflection so that absent arguments take their Kotlin defaults.
 */
package ee.alnera.composeai.renderer

import androidx.compose.runtime.Composer
import androidx.compose.runtime.reflect.ComposableMethod
import java.lang.reflect.Array
import java.lang.reflect.Modifier

object PreviewParameterSupport {
  /** Invokes [method], a null argument taking its default; false, invoking nothing, without a `$default` mask. */
  fun invokeWithDefaultMask(method: ComposableMethod, instance: Any?, args: List<Any?>, composer: Composer): Boolean {
    val jvmMethod = method.asMethod()
    val types = jvmMethod.parameterTypes
    // JVM parameters: the real ones, the Composer, the `$changed` ints, then the `$default` ints.
    val realCount = types.indexOf(Composer::class.java)
    // One `$changed` int covers ten slots, counting the receiver of an instance method: two
    // parameters on a static method give (2 + 9) / 10 = 1.
    val changedCount = maxOf(1, (realCount + (if (Modifier.isStatic(jvmMethod.modifiers)) 0 else 1) + 9) / 10)
    val defaultCount = types.size - realCount - 1 - changedCount
    if (defaultCount <= 0) return false
    val defaults = IntArray(defaultCount)
    val realArgs = List(realCount) { i ->
      val arg = args.getOrNull(i)
      // A null sets bit i % 31 of int i / 31, so Greeting(null, 2) passes mask 1 and name takes
      // its default.
      if (arg == null) defaults[i / 31] = defaults[i / 31] or (1 shl (i % 31))
      // Reflection rejects null for primitives, so those get a zero or false value, which the mask
      // bit makes the callee ignore.
      arg ?: if (types[i].isPrimitive) Array.get(Array.newInstance(types[i], 1), 0) else null
    }
    jvmMethod.invoke(instance, *realArgs.toTypedArray(), composer, *IntArray(changedCount).toTypedArray(), *defaults.toTypedArray())
    return true
  }
}
