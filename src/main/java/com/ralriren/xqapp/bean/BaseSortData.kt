package com.ralriren.xqapp.bean

/** A list item with the letter it is sorted under. */
class BaseSortData<T>(var firstLetter: String? = null, var data: T? = null)
