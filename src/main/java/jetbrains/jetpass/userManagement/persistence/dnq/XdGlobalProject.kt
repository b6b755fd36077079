package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity

/**
 * The one global project: roles granted in it apply in every project. Its key and archived flag
 * cannot change; it survives merges and takes over deleted projects.
 */
class XdGlobalProject(entity: Entity) : XdProject(entity) {
    companion object : XdUUIDSingletonEntityType<XdGlobalProject>() {
        const val KEY = "GLOBAL"

        override fun XdGlobalProject.initSingleton() {
            key = KEY
            name = "Global"
            initProject()
        }
    }
}
