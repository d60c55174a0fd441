package ai.galdator.chat.search

/**
 * The narrow raw-SQL seam the search store speaks through.
 *
 * Values bind as null/Long/Int/Double/String; rows read the string, long
 * and double accessors of [SearchSqlRow].
 */
interface SearchSqlDatabase : AutoCloseable {
    /** Multi-statement DDL/pragma batch, separated by `;`. */
    fun exec(sql: String)

    /**
     * For statements without result rows; args fill the ? placeholders in order.
     */
    fun run(sql: String, args: List<Any?> = emptyList())

    /**
     * row is called once per result row, in order, and the list holds its results.
     */
    fun <T> query(sql: String, args: List<Any?> = emptyList(), row: (SearchSqlRow) -> T): List<T>

    /** Row id of the last insert on this connection. */
    fun lastInsertRowId(): Long
}
