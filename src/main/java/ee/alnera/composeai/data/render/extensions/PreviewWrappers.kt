package ee.alnera.composeai.data.render.extensions

/** Whether the wrapper [fqn] frames or lays out a preview: its simple name does not mention a theme. */
fun isStructuralPreviewWrapper(fqn: String): Boolean =
  !fqn.substringAfterLast('.').contains("theme", ignoreCase = true)

/** Loads [fqn] through the thread's context class loader: the preview's, while it renders. */
fun loadPreviewWrapperClass(fqn: String): Class<*> =
  Class.forName(fqn, true, Thread.currentThread().contextClassLoader)
