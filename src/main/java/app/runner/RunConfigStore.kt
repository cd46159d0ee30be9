/*
 * Stores run configurations in one SQLite table, keeping each whole configuration as a JSON string
 * beside its id, root and creation time columns. Reads decode that JSON back into responses, and
 * writes upsert or delete the row for an id. Every call goes through the database's read or write
 * block. Instances come only from open, which uses runner.db in the given directory with schema
 * version 1.
 */
package app.runner

import com.altatix.client.Json
import com.altatix.client.response.RunConfigurationResponse
import com.altatix.sqlite.SqliteDatabase
import java.nio.file.Path
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.upsert

/** SQLite-backed [RunStore] kept in `runner.db`. */
class RunConfigStore private constructor(private val db: SqliteDatabase) : RunStore {

    /**
     * Rows are decoded from stored JSON and sorted in memory by RunStore.order, not by SQL
     * order.
     */
    override fun list(root: String?): List<RunConfigurationResponse> =
        db.read {
            val query = RunConfigurationsTable.selectAll()
            // A null root lists the configurations of every root.
            (if (root == null) query else query.where { RunConfigurationsTable.root eq root })
                .map { row ->
                    Json.mapper.readValue(row[RunConfigurationsTable.json], RunConfigurationResponse::class.java)
                }.sortedWith(RunStore.order)
        }

    override fun find(id: String): RunConfigurationResponse? =
        db.read {
            // singleOrNull returns null both when no row matches and when more than one does.
            RunConfigurationsTable.selectAll()
                .where { RunConfigurationsTable.id eq id }
                .singleOrNull()
                ?.let { row ->
                    Json.mapper.readValue(row[RunConfigurationsTable.json], RunConfigurationResponse::class.java)
                }
        }

    override fun save(response: RunConfigurationResponse) =
        db.write {
            // Only the JSON column is decoded on read; id and root are the columns the queries
            // filter on.
            RunConfigurationsTable.upsert { statement ->
                statement[id] = response.id
                statement[root] = response.root
                statement[createdAt] = response.createdAt
                statement[json] = Json.write(response)
            }
        }

    /**
     * Deleting an id that has no row changes nothing.
     */
    override fun delete(id: String) =
        db.write { RunConfigurationsTable.deleteWhere { RunConfigurationsTable.id eq id } }

    /**
     * Closes the database that every other method reads or writes through.
     */
    override fun close() = db.close()

    companion object {
        /** Opens the runner database in [dir]. */
        fun open(dir: Path): RunConfigStore =
            RunConfigStore(
                SqliteDatabase.open(
                    dir.resolve("runner.db"),
                    SqliteDatabase.Schema(version = 1, tables = listOf(RunConfigurationsTable), name = "runner"),
                ),
            )
    }
}
