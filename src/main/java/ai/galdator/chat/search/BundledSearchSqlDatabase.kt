/*
 * Wraps one bundled-driver SQLite connection, opened on construction, as a SearchSqlDatabase. Each
 * statement is prepared, its arguments are bound, it is stepped, and it is closed in a finally
 * block even when binding or stepping throws. exec passes each script piece to run, and
 * lastInsertRowId reuses query.
 */
package ai.galdator.chat.search

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import androidx.sqlite.driver.bundled.BundledSQLiteDriver
import java.io.File

/**
 * The default [SearchSqlDatabase]: a thin adapter over the bundled SQLite driver
 * (`androidx.sqlite:sqlite-bundled`).
 */
class BundledSearchSqlDatabase(path: File) : SearchSqlDatabase {
    /**
     * One connection is shared by every method and stays open until close.
     */
    private val conn: SQLiteConnection = BundledSQLiteDriver().open(path.path)

    override fun exec(sql: String) {
        // Runs each non-blank statement of a semicolon-separated script on its own.
        for (stmt in sql.split(';')) {
            if (!stmt.isBlank()) run(stmt)
        }
    }

    override fun run(sql: String, args: List<Any?>) {
        val st = conn.prepare(sql)
        try {
            // List index 0 binds to placeholder 1, because SQLite parameters are 1-based.
            args.forEachIndexed { i, a -> bind(st, i + 1, a) }
            st.step()
        } finally {
            st.close()
        }
    }

    override fun <T> query(sql: String, args: List<Any?>, row: (SearchSqlRow) -> T): List<T> {
        val st = conn.prepare(sql)
        return try {
            args.forEachIndexed { i, a -> bind(st, i + 1, a) }
            // This view reads whichever row the statement is on, so it only holds valid data
            // inside the callback.
            val r = object : SearchSqlRow {
                override fun string(i: Int) = if (st.isNull(i)) null else st.getText(i)
                override fun long(i: Int): Long = st.getLong(i)
                override fun double(i: Int): Double = st.getDouble(i)
            }
            val out = mutableListOf<T>()
            while (st.step()) out.add(row(r))
            out
        } finally {
            st.close()
        }
    }

    override fun lastInsertRowId(): Long =
        query("SELECT last_insert_rowid()") { it.long(0) }.first()

    override fun close() = conn.close()

    /**
     * Int is widened to Long, and any other non-null value is bound as its toString text.
     */
    private fun bind(st: SQLiteStatement, i: Int, a: Any?) {
        when (a) {
            null -> st.bindNull(i)
            is Long -> st.bindLong(i, a)
            is Int -> st.bindLong(i, a.toLong())
            is Double -> st.bindDouble(i, a)
            else -> st.bindText(i, a.toString())
        }
    }
}
