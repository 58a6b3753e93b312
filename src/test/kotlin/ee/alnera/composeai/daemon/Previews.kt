/*
 * Preview fixtures for the render tests: Greeting records its last arguments in lastGreeting,
 * Framed carries a Surface wrapper through Frame, and RedTheme is a theme wrapper with a red
 * primary colour.
 */
package ee.alnera.composeai.daemon

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.*
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.tooling.preview.PreviewWrapper
import androidx.compose.ui.tooling.preview.PreviewWrapperProvider

var lastGreeting = ""

@Composable
fun Greeting(name: String = "World", count: Int = 1) {
  // Tests read this to see which arguments, defaults included, reached the composable.
  lastGreeting = "$name $count"
  Column { repeat(count) { Text("Hello $name") } }
}

@PreviewWrapper(Frame::class)
@Composable
private fun Framed() = Greeting()

class Frame : PreviewWrapperProvider {
  @Composable override fun Wrap(content: @Composable () -> Unit) = Surface(content = content)
}

class RedTheme : PreviewWrapperProvider {
  @Composable override fun Wrap(content: @Composable () -> Unit) =
    MaterialTheme(lightColorScheme(primary = Color.Red), content = content)
}
