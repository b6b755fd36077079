package jetbrains.jetpass.userManagement.persistence.dnq

import jetbrains.exodus.entitystore.Entity
import org.joda.time.DateTime

/** The anonymous user: the principal of requests without a login. There is exactly one. */
class XdGuestUser(entity: Entity) : XdBaseUser(entity) {
    companion object : XdUUIDSingletonEntityType<XdGuestUser>() {
        override fun XdGuestUser.initSingleton() {
            login = "guest"
            name = "Guest"
            created = DateTime.now()
        }
    }
}
