// Stand-in for the uni-app x runtime (served by no registry): a JS function handed to native code.
// The host gives the function's body; fnJS is where the modules cache their Kotlin wrapper.
package io.dcloud.uts

open class UTSCallback(private val body: (Array<out Any?>) -> Any?) {
	var fnJS: Any? = null

	fun invoke(vararg args: Any?): Any? = body(args)
}
