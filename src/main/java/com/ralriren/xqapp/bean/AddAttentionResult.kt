package com.ralriren.xqapp.bean

/**
 * The server's answer to a friend request: type 1 or 3 means the request waits for the other
 * side, 2 or 4 means the two are friends now.
 */
class AddAttentionResult {
    var type: Int = 0
}
