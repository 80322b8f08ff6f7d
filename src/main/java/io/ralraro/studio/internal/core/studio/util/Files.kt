package io.ralraro.studio.internal.core.studio.util

import java.io.File

// A watched file covers itself; a watched directory covers what lies in it.
fun File.covers(file: File): Boolean = if (isDirectory) file.toPath().startsWith(toPath()) else this == file
