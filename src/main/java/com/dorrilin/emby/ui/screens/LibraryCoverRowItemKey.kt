package com.dorrilin.emby.ui.screens

private class LibraryCoverRowItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * The key may depend on the item; an out-of-range index throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
