// Stand-in for the uni-app x runtime (served by no registry): the JS console, printed to stdout and
// stderr.
package io.dcloud.uts

object console {
	fun log(vararg args: Any?) = println(args.joinToString(" "))

	fun warn(vararg args: Any?) = System.err.println(args.joinToString(" "))

	fun error(vararg args: Any?) = System.err.println(args.joinToString(" "))
}
