// Stand-in for okio's Buffer under the name the code imports (buffer.ByteBuffer).
package buffer

typealias ByteBuffer = okio.Buffer
