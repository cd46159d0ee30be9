package app.runner

import org.jetbrains.exposed.v1.core.Table

/**
 * Run configurations, one row each: the serialized definition is kept whole in `value`, keyed by
 * id and indexed by workspace root.
 */
object RunConfigurationsTable : Table("run_configurations") {
    /**
     * 40 characters fits the 36-character UUID strings that buildResponse creates.
     */
    val id = varchar("id", 40)
    /**
     * The index serves listing by workspace root.
     */
    val root = text("root").index()
    val createdAt = long("created_at")
    val json = text("value")

    override val primaryKey = PrimaryKey(id)
}
