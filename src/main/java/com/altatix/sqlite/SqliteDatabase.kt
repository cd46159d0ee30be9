package com.altatix.sqlite

import java.nio.file.Path
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.StatementType
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/** One SQLite file opened through Exposed, its tables created at [Schema.version] (kept in `user_version`). */
class SqliteDatabase private constructor(private val db: Database) {

    data class Schema(val version: Int, val tables: List<Table>, val name: String)

    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(db, readOnly = true) { block() }

    fun write(block: JdbcTransaction.() -> Unit) {
        transaction(db) { block() }
    }

    fun close() = TransactionManager.closeAndUnregister(db)

    companion object {
        fun open(path: Path, schema: Schema): SqliteDatabase {
            // explicit_readonly lets read transactions switch the connection to read-only.
            val db = Database.connect("jdbc:sqlite:$path?jdbc.explicit_readonly=true", driver = "org.sqlite.JDBC")
            transaction(db) {
                val version = exec("PRAGMA user_version") { if (it.next()) it.getInt(1) else 0 } ?: 0
                // A file written by a newer schema is left alone rather than read wrongly.
                check(version <= schema.version) {
                    "The ${schema.name} database was written by a newer version (${version} > ${schema.version})."
                }
                if (version < schema.version) {
                    SchemaUtils.create(*schema.tables.toTypedArray())
                    // PRAGMA takes no bound parameters; the version is an Int.
                    exec("PRAGMA user_version = ${schema.version}", explicitStatementType = StatementType.OTHER)
                }
            }
            return SqliteDatabase(db)
        }
    }
}
