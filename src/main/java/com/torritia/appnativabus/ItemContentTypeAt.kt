package com.torritia.appnativabus

// Maps a list index to the content type of the item at that position.
class ItemContentTypeAt(val contentType: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The contentType function gets the item, not the index; an index outside items throws
        // IndexOutOfBoundsException.
        return contentType(items[index])
    }
}
