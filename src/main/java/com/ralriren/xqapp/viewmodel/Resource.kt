package com.ralriren.xqapp.viewmodel

/**
 * The result of a server call: success with its data, or failure with the server's message.
 */
class Resource<T>(val success: Boolean, val data: T?, val message: String?) {
    val failure: Boolean
        get() = !success
}
