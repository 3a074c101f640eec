/*
 * Describes one server entry. ping is declared outside the constructor, so equals, hashCode and
 * copy ignore it.
 */
package com.dortarix.app

data class Server(
    val id: Int,
    val name: String,
    val city: String,
    val country: String,
    val host: String,
    val available: Boolean,
    val maintenance: Boolean,
    val load: Int,
) {
    var ping: Int? = null
}
