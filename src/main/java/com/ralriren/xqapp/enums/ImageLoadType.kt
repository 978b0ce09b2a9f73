package com.ralriren.xqapp.enums

/** Where an image comes from. */
enum class ImageLoadType {
    NET_WORK
}
