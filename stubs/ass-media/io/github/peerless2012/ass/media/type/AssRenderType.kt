// Stand-in for io.github.peerless2012:ass-media (see AssHandler.kt): the render modes the app names.
package io.github.peerless2012.ass.media.type

enum class AssRenderType { LEGACY, OPEN_GL }
