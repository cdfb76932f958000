// Stand-in for the uni-app x runtime (served by no registry): a JS options object.
package io.dcloud.uts

open class UTSJSONObject(vararg entries: Pair<String, Any?>) {
	private val map = linkedMapOf(*entries)

	fun get(key: String): Any? = map[key]

	fun hasOwnProperty(key: String): Boolean = map.containsKey(key)
}
