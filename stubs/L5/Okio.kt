// Stand-in for okio under its obfuscated names (L5.e_2 = Buffer, L5.g_2 = BufferedSource): hands on to okio.
package L5

typealias e_2 = okio.Buffer
typealias g_2 = okio.BufferedSource
