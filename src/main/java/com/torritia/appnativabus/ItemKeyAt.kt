package com.torritia.appnativabus

// Maps a list index to the key of the item at that position.
class ItemKeyAt(val key: (Any?) -> Any?, val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The key function gets the item, not the index; an index outside items throws
        // IndexOutOfBoundsException.
        return key(items[index])
    }
}
