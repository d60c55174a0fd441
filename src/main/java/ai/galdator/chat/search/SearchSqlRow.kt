/*
 * Typed column reads on the current row of a SearchSqlDatabase query.
 */
package ai.galdator.chat.search

interface SearchSqlRow {
    fun string(i: Int): String?
    fun long(i: Int): Long
    fun double(i: Int): Double
}
