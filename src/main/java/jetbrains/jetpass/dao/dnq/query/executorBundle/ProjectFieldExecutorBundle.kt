package jetbrains.jetpass.dao.dnq.query.executorBundle

import jetbrains.jetpass.userManagement.persistence.dnq.XdProject
import kotlinx.dnq.query.eq
import kotlinx.dnq.query.query
import org.springframework.stereotype.Component

/**
 * Project filter fields; the project DAO hides archived projects with `not is: archived`.
 */
@Component
class ProjectFieldExecutorBundle : XdFieldExecutorBundle<XdProject>(XdProject) {
    init {
        primaryFields.add("is")

        queryIs("archived", "Archived projects") { XdProject.all().query(XdProject::archived eq true) }
    }
}
