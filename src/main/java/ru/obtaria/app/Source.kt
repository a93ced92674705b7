/*
 * Immutable record describing one catalog source that can be connected.
 */
package ru.obtaria.app

data class Source(val id: String, val name: String, val platform: String, val url: String, val mode: String)
