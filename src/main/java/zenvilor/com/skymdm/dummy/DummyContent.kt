package zenvilor.com.skymdm.dummy

/**
 * Helper class for providing sample content for user interfaces.
 */
class DummyContent {

    /**
     * A dummy item representing a piece of content.
     */
    data class DummyItem(val id: String, val content: String, val details: String) {
        /**
         * Only the content is shown wherever an item is turned into text.
         */
        override fun toString(): String = content
    }
}
