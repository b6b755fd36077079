package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

/**
 * Settings of the server. Each kind but licences has one instance, reachable through [XdRoots] and
 * its companion's `instance`; [type] is the kind's name (the companion's `TYPE`), which also
 * resolves to that instance.
 */
abstract class XdSettings(entity: Entity) : XdUUIDObject(entity) {
    companion object : XdUUIDObjectNaturalEntityType<XdSettings>()

    abstract val type: String

    /** Restores the default values. */
    abstract fun reset()
}
