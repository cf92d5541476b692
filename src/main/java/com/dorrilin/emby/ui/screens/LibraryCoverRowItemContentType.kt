package com.dorrilin.emby.ui.screens

private class LibraryCoverRowItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException instead of returning null.
     */
    override fun invoke(index: Int): Any? {
        // The item is read only for its index check; every item shares the null content type.
        items[index]
        return null
    }
}
