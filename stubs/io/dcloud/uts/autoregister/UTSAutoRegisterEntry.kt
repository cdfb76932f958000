// Stand-in for the uni-app x runtime (served by no registry): the entry that the runtime calls on
// each generated *AutoRegister object when it loads the plug-in.
package io.dcloud.uts.autoregister

interface UTSAutoRegisterEntry {
	fun registerMethods()
	fun registerComponents()
}
