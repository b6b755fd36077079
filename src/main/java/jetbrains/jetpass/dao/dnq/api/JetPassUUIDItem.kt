/*
 * API wrapper base whose id is the entity uuid, read once when the wrapper is built.
 */
package jetbrains.jetpass.dao.dnq.api

import jetbrains.jetpass.userManagement.persistence.dnq.XdUUIDObject

abstract class JetPassUUIDItem<XD : XdUUIDObject>(xd: XD, container: JetPassDAOContainer) : JetPassIdItem<XD>
    (xd, container) {

    private val uuid: String = xd.uuid

    override val id: String
        get() = uuid

}
