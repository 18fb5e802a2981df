package com.torritia.appnativabus

// Default item mapping for lazy lists: always yields null.
class NullItemKey : (Any?) -> Any? {
    /**
     * The argument is ignored, so every item, including null, maps to null.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
