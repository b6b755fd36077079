package jetbrains.jetpass.userManagement.persistence.merge.findDuplicates

import java.util.SortedMap
import javax.inject.Inject
import javax.inject.Named
import jetbrains.jetpass.dao.duplicate.user.DuplicateUserCluster
import jetbrains.jetpass.dao.duplicate.user.Reliability
import jetbrains.jetpass.dao.duplicate.user.SearchProgress
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import kotlinx.dnq.query.XdQuery
import kotlinx.dnq.query.asSequence
import kotlinx.dnq.query.size

/**
 * Users found alike by one rule, under one key (for example one e-mail address).
 * [duplicateCandidates] maps each value the users share to the users sharing it.
 */
class UserDuplicateCluster(val key: String) {
    val duplicateCandidates: MutableMap<String, MutableList<Entry>> = LinkedHashMap()

    fun add(value: String, entry: Entry) {
        duplicateCandidates.getOrPut(value) { ArrayList() }.add(entry)
    }

    /** A [user] found as a duplicate, and the [reason] (the shared value). */
    data class Entry(val user: XdUser, val reason: String)
}

/** One way to find duplicate users. */
interface FindUserDuplicatesAlgorithm {
    /** Whether this algorithm's matches are as reliable as [r] asks. */
    fun supports(r: Reliability): Boolean

    /** The number of steps [findDuplicates] reports progress in. */
    fun getTotal(amongUsers: XdQuery<XdUser>): Int

    /** Adds the duplicates among [amongUsers] to [clusters], calling [progress] with steps done. */
    fun findDuplicates(clusters: MutableMap<String, UserDuplicateCluster>, amongUsers: XdQuery<XdUser>, progress: (Int) -> Unit)
}

/** A set of duplicate-finding algorithms, contributed as a Spring bean. */
interface FindUserDuplicatesPlugin {
    val algorithms: Iterable<FindUserDuplicatesAlgorithm>
}

/** Receives the progress and the result of a search for duplicate users. */
interface FindUserDuplicatesJobListener {
    fun updateProgress(p: SearchProgress)

    /** [clusters] by cluster id, and the cluster id of each user uuid. */
    fun setResults(clusters: SortedMap<Int, DuplicateUserCluster>, user2cluster: Map<String, Int>)
}

/** Holds every [FindUserDuplicatesPlugin] bean. */
@Named
class FindUserDuplicatesManager @Inject constructor(val plugins: List<FindUserDuplicatesPlugin>)

/**
 * The built-in plugin: users sharing an e-mail address (ignoring case) are duplicates. A shared
 * address is reliable at every level.
 */
@Named
class SameEmailDuplicatesPlugin : FindUserDuplicatesPlugin, FindUserDuplicatesAlgorithm {
    override val algorithms: Iterable<FindUserDuplicatesAlgorithm> get() = listOf(this)

    override fun supports(r: Reliability) = true

    override fun getTotal(amongUsers: XdQuery<XdUser>) = amongUsers.size()

    override fun findDuplicates(clusters: MutableMap<String, UserDuplicateCluster>, amongUsers: XdQuery<XdUser>, progress: (Int) -> Unit) {
        val byEmail = LinkedHashMap<String, MutableList<XdUser>>()
        amongUsers.asSequence().forEachIndexed { index, user ->
            user.profile.email?.email?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }?.let { byEmail.getOrPut(it) { ArrayList() }.add(user) }
            progress(index + 1)
        }
        byEmail.filterValues { it.size > 1 }.forEach { (email, users) ->
            val cluster = clusters.getOrPut("email:$email") { UserDuplicateCluster("email:$email") }
            users.forEach { cluster.add(email, UserDuplicateCluster.Entry(it, email)) }
        }
    }
}
