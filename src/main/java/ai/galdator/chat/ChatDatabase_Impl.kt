/*
 * Implements ChatDatabase on Room with three tables: threads, messages and attachments. Foreign
 * keys chain them and cascade deletes from a thread down to its attachments. On open, Room calls
 * the delegate from createOpenDelegate: createAllTables builds a new file, onValidateSchema checks
 * an existing file against the expected layout, and onOpen turns on foreign keys and starts the
 * invalidation tracker. The tracker and clearAllTables use the same three table names. The single
 * ChatDao is created lazily and shared.
 */
package ai.galdator.chat

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress("ktlint:standard:max-line-length", "ktlint:standard:class-naming", "ktlint:standard:property-naming", "ktlint:standard:filename")
public class ChatDatabase_Impl : ChatDatabase() {
    /**
     * The DAO is built once, on the first chatDao() call, and holds this database; Kotlin's
     * default lazy is synchronized, so concurrent first calls get the same instance.
     */
    private val _chatDao: Lazy<ChatDao> = lazy {
        ChatDao_Impl(this)
    }

    protected override fun createOpenDelegate(): RoomOpenDelegate {
        // Schema version 3 and the identity hashes that Room compares with the hash stored in
        // room_master_table to decide whether the file on disk needs migration or validation.
        val _openDelegate = object : RoomOpenDelegate(3, "5fa156dc78fb14019910252bd47e1454", "8354d2e0bbe38aa8103e4699d8d134ba") {
            public override fun createAllTables(connection: SQLiteConnection) {
                connection.execSQL("CREATE TABLE IF NOT EXISTS `threads` (`id` TEXT NOT NULL, `title` TEXT, `timestamp` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                // With foreign keys on, deleting a thread deletes its messages, and the
                // attachments cascade then deletes their attachments; isE2EE's DEFAULT 0 must
                // match the default declared in onValidateSchema.
                connection.execSQL("CREATE TABLE IF NOT EXISTS `messages` (`id` TEXT NOT NULL, `threadId` TEXT NOT NULL, `role` TEXT NOT NULL, `content` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isE2EE` INTEGER NOT NULL DEFAULT 0, `sourcesJson` TEXT, `generatingTimeMs` INTEGER, `status` TEXT, `sentBeforeConfirmed` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`threadId`) REFERENCES `threads`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                // This index lets lookups and cascading deletes by threadId avoid a full table
                // scan; onValidateSchema also expects it to exist.
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_messages_threadId` ON `messages` (`threadId`)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `attachments` (`id` TEXT NOT NULL, `message_id` TEXT NOT NULL, `idx` INTEGER NOT NULL, `mime` TEXT NOT NULL, `width` INTEGER NOT NULL, `height` INTEGER NOT NULL, `path` TEXT NOT NULL, `thumbnail` BLOB NOT NULL, PRIMARY KEY(`id`), FOREIGN KEY(`message_id`) REFERENCES `messages`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_attachments_message_id` ON `attachments` (`message_id`)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                // INSERT OR REPLACE on the fixed id 42 keeps exactly one hash row, even when the
                // tables are created again.
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5fa156dc78fb14019910252bd47e1454')")
            }

            // Drops only the entity tables; room_master_table stays, and createAllTables replaces
            // its hash row afterwards.
            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `threads`")
                connection.execSQL("DROP TABLE IF EXISTS `messages`")
                connection.execSQL("DROP TABLE IF EXISTS `attachments`")
            }

            public override fun onOpen(connection: SQLiteConnection) {
                connection.execSQL("PRAGMA foreign_keys = ON")
                internalInitInvalidationTracker(connection)
            }

            public override fun onPreMigrate(connection: SQLiteConnection) {
                // The schema has no FTS tables, so this call finds no FTS sync triggers to remove.
                dropFtsSyncTriggers(connection)
            }

            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // Builds the expected TableInfo for threads, then messages, then attachments, and
            // compares each with what read() finds on the connection; the first mismatch returns a
            // failed result with both layouts, which Room reports as an error.
            public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
                val _columnsThreads: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                // Column arguments are name, type, notNull, primary-key position (1 for the first
                // key column, 0 for none), default value, and origin.
                _columnsThreads.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsThreads.put("title", TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsThreads.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysThreads: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
                val _indicesThreads: MutableSet<TableInfo.Index> = LinkedHashSet()
                val _infoThreads: TableInfo = TableInfo("threads", _columnsThreads, _foreignKeysThreads, _indicesThreads)
                val _existingThreads: TableInfo = read(connection, "threads")
                // Equality covers columns, foreign keys and indices; for example, a file where
                // threads.title was NOT NULL would fail here.
                if (!_infoThreads.equals(_existingThreads)) {
                    return RoomOpenDelegate.ValidationResult(false, "threads(ai.galdator.chat.ThreadEntity).\n Expected:\n" + _infoThreads + "\n Found:\n" + _existingThreads)
                }
                val _columnsMessages: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                _columnsMessages.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMessages.put("threadId", TableInfo.Column("threadId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMessages.put("role", TableInfo.Column("role", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMessages.put("content", TableInfo.Column("content", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                // The "0" default must equal the DDL's DEFAULT 0, because the comparison includes
                // default values.
                _columnsMessages.put("isE2EE", TableInfo.Column("isE2EE", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
                _columnsMessages.put("sourcesJson", TableInfo.Column("sourcesJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMessages.put("generatingTimeMs", TableInfo.Column("generatingTimeMs", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMessages.put("status", TableInfo.Column("status", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsMessages.put("sentBeforeConfirmed", TableInfo.Column("sentBeforeConfirmed", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysMessages: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
                // Arguments are the referenced table, onDelete CASCADE, onUpdate NO ACTION, the
                // child columns and the parent columns, mirroring the DDL.
                _foreignKeysMessages.add(TableInfo.ForeignKey("threads", "CASCADE", "NO ACTION", listOf("threadId"), listOf("id")))
                val _indicesMessages: MutableSet<TableInfo.Index> = LinkedHashSet()
                // Non-unique index on threadId, ascending.
                _indicesMessages.add(TableInfo.Index("index_messages_threadId", false, listOf("threadId"), listOf("ASC")))
                val _infoMessages: TableInfo = TableInfo("messages", _columnsMessages, _foreignKeysMessages, _indicesMessages)
                val _existingMessages: TableInfo = read(connection, "messages")
                if (!_infoMessages.equals(_existingMessages)) {
                    return RoomOpenDelegate.ValidationResult(false, "messages(ai.galdator.chat.MessageEntity).\n Expected:\n" + _infoMessages + "\n Found:\n" + _existingMessages)
                }
                val _columnsAttachments: MutableMap<String, TableInfo.Column> = LinkedHashMap()
                _columnsAttachments.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAttachments.put("message_id", TableInfo.Column("message_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAttachments.put("idx", TableInfo.Column("idx", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAttachments.put("mime", TableInfo.Column("mime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAttachments.put("width", TableInfo.Column("width", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAttachments.put("height", TableInfo.Column("height", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAttachments.put("path", TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                _columnsAttachments.put("thumbnail", TableInfo.Column("thumbnail", "BLOB", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
                val _foreignKeysAttachments: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
                _foreignKeysAttachments.add(TableInfo.ForeignKey("messages", "CASCADE", "NO ACTION", listOf("message_id"), listOf("id")))
                val _indicesAttachments: MutableSet<TableInfo.Index> = LinkedHashSet()
                _indicesAttachments.add(TableInfo.Index("index_attachments_message_id", false, listOf("message_id"), listOf("ASC")))
                val _infoAttachments: TableInfo = TableInfo("attachments", _columnsAttachments, _foreignKeysAttachments, _indicesAttachments)
                val _existingAttachments: TableInfo = read(connection, "attachments")
                if (!_infoAttachments.equals(_existingAttachments)) {
                    return RoomOpenDelegate.ValidationResult(false, "attachments(ai.galdator.chat.AttachmentEntity).\n Expected:\n" + _infoAttachments + "\n Found:\n" + _existingAttachments)
                }
                // Reached only when all three tables match.
                return RoomOpenDelegate.ValidationResult(true, null)
            }

            public override fun onCreate(connection: SQLiteConnection) {
            }
        }
        return _openDelegate
    }

    protected override fun createInvalidationTracker(): InvalidationTracker {
        // Both maps are empty because the schema declares no FTS tables and no views.
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, "threads", "messages", "attachments")
    }

    public override fun clearAllTables() {
        // true signals that the tables have foreign keys, so Room defers their checks while
        // deleting and the order of the table names cannot break a constraint.
        super.performClear(true, "threads", "messages", "attachments")
    }

    protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
        val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
        // Room checks that every converter class ChatDao_Impl requires was supplied to the
        // database builder.
        _typeConvertersMap.put(ChatDao::class, ChatDao_Impl.getRequiredConverters())
        return _typeConvertersMap
    }

    /**
     * No auto-migration specs are needed, since no auto-migrations are declared.
     */
    public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = mutableSetOf()

    /**
     * Returns an empty list, so any migration must come from elsewhere.
     */
    public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
        val _autoMigrations: MutableList<Migration> = mutableListOf()
        return _autoMigrations
    }

    /**
     * Returns the same DAO instance on every call.
     */
    public override fun chatDao(): ChatDao = _chatDao.value
}
