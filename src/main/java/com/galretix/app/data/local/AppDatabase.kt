/*
 * Room database at schema version 3 over location_records and beidou_conversation_records, with
 * one DAO per table. A version-1 file reaches version 3 only by running 1→2 and then 2→3.
 */
package com.galretix.app.data.local

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [LocationRecord::class, BeidouConversationRecord::class],
    version = 3,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun locationDao(): LocationDao
    abstract fun beidouConversationDao(): BeidouConversationDao

    companion object {
        /** v1 → v2: 给 location_records 加 alarmType 字段 */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows get NULL here, which the daily stats count as no alarm.
                db.execSQL("ALTER TABLE location_records ADD COLUMN alarmType TEXT")
            }
        }

        /** v2 → v3: 新建北斗通信记录表 + dedupe 唯一索引 + createdAt 索引 */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // These columns mirror BeidouConversationRecord, and Room checks the migrated
                // table against that entity on open, failing on any mismatch.
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS beidou_conversation_records (
                        id          INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        createdAt   INTEGER NOT NULL,
                        direction   TEXT NOT NULL,
                        peerCardId  TEXT NOT NULL,
                        content     TEXT NOT NULL,
                        category    TEXT NOT NULL,
                        status      TEXT NOT NULL,
                        protocol    TEXT NOT NULL,
                        rawFrame    TEXT NOT NULL,
                        dedupeKey   TEXT,
                        errorCode   INTEGER NOT NULL
                    )
                    """
                )
                // These index names match the entity's indices. SQLite treats NULL keys as
                // distinct, so the IGNORE insert skips only repeated non-null dedupeKeys.
                db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS idx_conversation_dedupe ON beidou_conversation_records(dedupeKey)")
                db.execSQL("CREATE INDEX IF NOT EXISTS idx_conversation_created ON beidou_conversation_records(createdAt)")
            }
        }
    }
}
