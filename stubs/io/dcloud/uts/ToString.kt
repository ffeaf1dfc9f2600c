// Stand-in for the app host's runtime (io.dcloud.uts), which no registry serves: the toString(radix)
// extension that its script layer puts on every value. A number is written in that radix; any
// other value gives its own text.
package io.dcloud.uts

fun Any?.toString(radix: Number): String {
    if (this is Int || this is Long || this is Short || this is Byte) {
        return java.lang.Long.toString((this as Number).toLong(), radix.toInt())
    }
    return this.toString()
}
