/*
 * Wraps one framework SQLite connection, opened or created at the given file, behind the raw-SQL
 * seam. exec splits a batch on semicolons and runs each piece in order. run compiles a single
 * statement and binds its arguments by position. query binds its arguments through a cursor
 * factory and maps each row through the caller's lambda. Both binding paths map null, Long, Int,
 * Double and any other value (through toString) to the same SQLite types.
 */
package ai.galdator.chat.search

import android.database.sqlite.SQLiteCursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteStatement
import java.io.File

/**
 * Android-framework backing of [SearchSqlDatabase], built on
 * `android.database.sqlite.SQLiteDatabase` (compileStatement placeholders /
 * rawQueryWithFactory bindings).
 */
class FrameworkSearchSqlDatabase(path: File) : SearchSqlDatabase {
    private val db: SQLiteDatabase =
        SQLiteDatabase.openOrCreateDatabase(path, null)

    override fun exec(sql: String) {
        // rawQuery, not execSQL: PRAGMA statements come back as result rows.
        // Statements run in order so later ones may depend on earlier ones.
        sql.split(';').filter { it.isNotBlank() }.forEach { stmt ->
            if (stmt.trimStart().startsWith("PRAGMA", ignoreCase = true)) {
                db.rawQuery(stmt, null).use { it.moveToFirst() }
            } else {
                db.execSQL(stmt)
            }
        }
    }

    override fun run(sql: String, args: List<Any?>) {
        val stmt = db.compileStatement(sql)
        try {
            // Placeholder indexes are 1-based, so args[0] binds to the first ?.
            args.forEachIndexed { i, a -> bind(stmt, i + 1, a) }
            stmt.execute()
        } finally {
            // Closing in finally releases the compiled statement even when a bind or execute
            // throws.
            stmt.close()
        }
    }

    override fun <T> query(
        sql: String,
        args: List<Any?>,
        row: (SearchSqlRow) -> T,
    ): List<T> {
        // Factory form (not rawQuery(sql, Array<String>)): binds the
        // non-text arguments below with their own types.
        val cursor = db.rawQueryWithFactory(
            { _, masterQuery, editTable, query ->
                args.forEachIndexed { i, a ->
                    when (a) {
                        // This uses the same mapping as bind, so an Int 5 binds as the long 5 and
                        // a Boolean true binds as the text "true".
                        null -> query.bindNull(i + 1)
                        is Long -> query.bindLong(i + 1, a)
                        is Int -> query.bindLong(i + 1, a.toLong())
                        is Double -> query.bindDouble(i + 1, a)
                        else -> query.bindString(i + 1, a.toString())
                    }
                }
                SQLiteCursor(masterQuery, editTable, query)
            },
            sql,
            emptyArray(),
            "",
        )
        // use closes the cursor after every row is read. r is one reader over the cursor's current
        // row, so row must copy values out rather than keep r.
        return cursor.use { c ->
            val r = object : SearchSqlRow {
                override fun string(i: Int): String? =
                    if (c.isNull(i)) null else c.getString(i)
                override fun long(i: Int): Long = c.getLong(i)
                override fun double(i: Int): Double = c.getDouble(i)
            }
            buildList {
                while (c.moveToNext()) add(row(r))
            }
        }
    }

    override fun lastInsertRowId(): Long =
        query("SELECT last_insert_rowid()") { it.long(0) }.first()

    override fun close() = db.close()

    private fun bind(stmt: SQLiteStatement, i: Int, a: Any?) = when (a) {
        null -> stmt.bindNull(i)
        is Long -> stmt.bindLong(i, a)
        is Int -> stmt.bindLong(i, a.toLong())
        is Double -> stmt.bindDouble(i, a)
        else -> stmt.bindString(i, a.toString())
    }
}
