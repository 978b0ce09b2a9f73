package com.ralriren.xqapp.widget.popup

/** A menu row: its label and icon. */
data class ChatSelectItem(val item: String, val icon: Int)
