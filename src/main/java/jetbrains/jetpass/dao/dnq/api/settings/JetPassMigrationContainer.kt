package jetbrains.jetpass.dao.dnq.api.settings

import jetbrains.jetpass.spring.bean
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.stereotype.Component

/**
 * A change of the stored data made once; XdDatabaseMigration records the applied ones by [id].
 */
interface DatabaseMigration {
    val id: String
}

/**
 * The migrations the server knows: every DatabaseMigration bean, in the order Spring gives them.
 */
@Component
class JetPassMigrationContainer {
    @Autowired(required = false)
    var migrations: List<DatabaseMigration> = emptyList()

    fun getAllMigrations(): List<DatabaseMigration> = migrations
}

internal val jetPassMigrationContainer by bean<JetPassMigrationContainer>()
