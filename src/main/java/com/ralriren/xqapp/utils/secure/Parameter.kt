package com.ralriren.xqapp.utils.secure

object Parameter {
    /** The values in the order of their keys, joined with nothing between them. */
    fun joinValues(params: Map<String, String>): String = params.toSortedMap().values.joinToString("")
}
