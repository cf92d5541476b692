package com.dorrilin.emby.ui.screens

// Every item shares the same (null) content type; the lookup only validates the index.
class ItemsIndexedContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Read only for its bounds check; an out-of-range index throws here.
        items[index]
        return null
    }
}
