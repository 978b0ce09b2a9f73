package com.ralriren.xqapp.livedatabus.event

/** A user id with a text that changed for it, such as a new remark. */
data class EventUser(val userId: String?, val content: String?)
