// Stand-in for the uni-app x runtime (served by no registry): JS number equality and
// Number.prototype.toString(radix), in both the function and the extension form the modules call.
package io.dcloud.uts

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

@JvmName("numberEqualsExtension")
fun Number.numberEquals(other: Number): Boolean = numberEquals(this, other)

fun toString(number: Number, radix: Int): String {
	val value = number.toDouble()
	// Unlike JavaScript, fractions ignore radix; integers past Long range clamp.
	return if (value == Math.floor(value) && !value.isInfinite()) java.lang.Long.toString(value.toLong(), radix) else value.toString()
}

@JvmName("toStringExtension")
fun Number.toString(radix: Int): String = toString(this, radix)
