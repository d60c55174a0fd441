package ai.galdator.chat

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Local durable history.
 */
@Database(
  entities = [ThreadEntity::class, MessageEntity::class, AttachmentEntity::class],
  version = 3,
  exportSchema = true,
)
abstract class ChatDatabase : RoomDatabase() {
  abstract fun chatDao(): ChatDao

  sealed interface Open {
    data class Ready(
      val db: ChatDatabase,
    ) : Open

    /** The file would not open now; [db] is an in-memory stand-in. */
    data class Failed(
      val db: ChatDatabase,
      val reason: String,
    ) : Open
  }

  companion object {
    // v1→v2: add the attachments table (additive).
    val MIGRATION_1_2 =
      object : Migration(1, 2) {
        override fun migrate(db: SupportSQLiteDatabase) {
          // This must match the AttachmentEntity table exactly or Room's schema check fails;
          // deleting a message cascades to its attachments.
          db.execSQL(
            "CREATE TABLE IF NOT EXISTS `attachments` (" +
              "`id` TEXT NOT NULL, `message_id` TEXT NOT NULL, `idx` INTEGER NOT NULL, " +
              "`mime` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, " +
              "`path` TEXT NOT NULL, `thumbnail` BLOB NOT NULL, PRIMARY KEY(`id`), " +
              "FOREIGN KEY(`message_id`) REFERENCES `messages`(`id`) " +
              "ON UPDATE NO ACTION ON DELETE CASCADE )",
          )
          // The index lets that cascade find a message's attachments without scanning the whole
          // table.
          db.execSQL("CREATE INDEX IF NOT EXISTS `index_attachments_message_id` ON `attachments` (`message_id`)")
        }
      }

    // v2→v3 (additive): adds the `status` and `sentBeforeConfirmed` columns to messages.
    val MIGRATION_2_3 =
      object : Migration(2, 3) {
        override fun migrate(db: SupportSQLiteDatabase) {
          // Both columns are nullable with no default, so existing rows read NULL.
          db.execSQL("ALTER TABLE `messages` ADD COLUMN `status` TEXT")
          db.execSQL("ALTER TABLE `messages` ADD COLUMN `sentBeforeConfirmed` TEXT")
        }
      }

    /** True if [t] or one of its causes is an IllegalStateException whose message mentions a migration. */
    fun isMigrationFailure(t: Throwable): Boolean =
      generateSequence(t) { it.cause }
        .any { it is IllegalStateException && (it.message ?: "").contains("migration", ignoreCase = true) }

    /**
     * Opens the store. A migration failure is rethrown; any other open failure yields
     * [Open.Failed] backed by an in-memory database, and the file is never wiped.
     */
    fun open(context: Context): Open {
      val db = get(context)
      return try {
        db.openHelper.writableDatabase // forces the open + migrations
        Open.Ready(db)
      } catch (e: Throwable) {
        // A missing migration is rethrown rather than hidden behind an in-memory store.
        if (isMigrationFailure(e)) throw e
        // A new in-memory database is built on each failed call; instance still holds the
        // file-backed one, and nothing written here outlives the process.
        Open.Failed(
          db = Room.inMemoryDatabaseBuilder(context.applicationContext, ChatDatabase::class.java).build(),
          reason = e.message ?: e.toString(),
        )
      }
    }

    @Volatile private var instance: ChatDatabase? = null

    fun get(context: Context): ChatDatabase {
      return instance ?: synchronized(this) {
        // The second check under the lock makes two threads that both passed the first null check
        // build only one database.
        instance ?: builder(context, "galdator-chat.db").build().also { instance = it }
      }
    }

    /**
     * After a delete, flush the WAL so the deleted pages leave the live database file;
     * after deleting everything, also VACUUM so the freed pages leave the file.
     */
    fun maintenance(
      db: ChatDatabase,
      scope: CoroutineScope,
    ): StoreMaintenance {
      val gate = Mutex()
      return object : StoreMaintenance {
        override suspend fun afterDelete(all: Boolean) {
          // Off the caller's path, and one operation at a time.
          scope.launch(Dispatchers.IO) {
            gate.withLock {
              // Any failure is dropped here and never reaches the caller.
              runCatching {
                val open = db.openHelper.writableDatabase
                open.query("PRAGMA wal_checkpoint(TRUNCATE)").use { it.moveToFirst() }
                if (all) {
                  open.execSQL("VACUUM")
                  // VACUUM writes the rebuilt database through the WAL, so a second checkpoint is
                  // needed to move it into the main file and empty the WAL again.
                  open.query("PRAGMA wal_checkpoint(TRUNCATE)").use { it.moveToFirst() }
                }
              }
            }
          }
        }
      }
    }

    /** The store's builder: migrations plus the secure-delete callback. */
    fun builder(
      context: Context,
      name: String,
    ): Builder<ChatDatabase> =
      Room.databaseBuilder(context.applicationContext, ChatDatabase::class.java, name)
        .addMigrations(MIGRATION_1_2, MIGRATION_2_3)
        .addCallback(secureDelete)

    /**
     * Turns on secure_delete so deleted content is overwritten in the file, not just unlinked.
     */
    private val secureDelete =
      object : Callback() {
        override fun onOpen(db: SupportSQLiteDatabase) {
          db.query("PRAGMA secure_delete = ON").use { it.moveToFirst() }
          // Fold the WAL back on open. Best-effort: an error here must not fail the open.
          runCatching { db.query("PRAGMA wal_checkpoint(TRUNCATE)").use { it.moveToFirst() } }
        }
      }
  }
}
