// Stand-in for the uni-app x runtime (served by no registry): the bridge that keeps each module's
// method handler under its module name and runs it when the JS side calls that module.
package io.dcloud.uts

object UTSBridge {
	private val modules = HashMap<String, (Number, Array<Any?>) -> Any?>()

	fun registerUTSMethod(moduleName: String, method: (methodId: Number, params: Array<Any?>) -> Any?) {
		modules[moduleName] = method
	}

	/** The JS side keeps the instance itself and hands it back as params[0]. */
	fun registerJavaScriptClassInstance(instance: Any): Any = instance

	/** The host's call: runs module [moduleName]'s method [methodId] with a flat argument array. */
	fun callUTSMethod(moduleName: String, methodId: Number, vararg params: Any?): Any? {
		val method = modules[moduleName] ?: throw UTSError("module $moduleName is not registered")
		return method(methodId, arrayOf(*params))
	}
}
