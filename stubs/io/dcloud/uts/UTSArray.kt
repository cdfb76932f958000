// Stand-in for the uni-app x runtime (served by no registry): a JS array.
package io.dcloud.uts

open class UTSArray<T> : ArrayList<T>() {
	fun push(vararg items: T): Number {
		addAll(items)
		return size
	}

	/** Removes [deleteCount] items from [start] and returns them. */
	fun splice(start: Number, deleteCount: Number): UTSArray<T> {
		val removed = UTSArray<T>()
		// A negative start becomes 0 here, unlike JavaScript, which counts from the end.
		val from = start.toInt().coerceIn(0, size)
		val range = subList(from, (from + deleteCount.toInt()).coerceIn(from, size))
		removed.addAll(range)
		range.clear()
		return removed
	}
}
