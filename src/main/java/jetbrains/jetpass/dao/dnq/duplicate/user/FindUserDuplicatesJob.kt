/*
 * Finds duplicate user accounts with every plugin algorithm that supports the requested
 * reliability, groups them and hands the groups to a listener. execute first asks each algorithm
 * for its item count, which fills the first 5000 progress units, then runs every algorithm into
 * one shared cluster map, which fills the next 5000. merge turns each candidate list into links
 * between users and joins linked users into groups by depth-first search. buildClusters numbers
 * those groups and passes them, with a uuid-to-group index, to the listener. A
 * CancellationException ends the work with a trace log, and the finally block reports finished
 * progress after the try.
 */
package jetbrains.jetpass.dao.dnq.duplicate.user

import java.util.TreeMap
import java.util.concurrent.CancellationException

import jetbrains.jetpass.dao.duplicate.user.DuplicateUserCluster
import jetbrains.jetpass.dao.duplicate.user.Reliability
import jetbrains.jetpass.dao.duplicate.user.SearchProgress
import jetbrains.jetpass.dnq.legacyTransactional
import jetbrains.jetpass.userManagement.persistence.dnq.XdUser
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesJobListener
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.FindUserDuplicatesManager
import jetbrains.jetpass.userManagement.persistence.merge.findDuplicates.UserDuplicateCluster
import jetbrains.jetpass.userManagement.userJob.UserJob

import kotlinx.dnq.query.XdQuery

import mu.KLogging

class FindUserDuplicatesJob(private val userDuplicatesManager: FindUserDuplicatesManager,
                            private val reliability: Reliability,
                            private val amongUsers: XdQuery<XdUser>,
                            private val listener: FindUserDuplicatesJobListener)
    : UserJob(JOB_ID) {

    override fun execute() {
        logger.trace { "Start find user duplicates job" }

        // Reports progress before any work starts, with no current value yet.
        listener.updateProgress(SearchProgress.inProgress(null, TOTAL))

        // This list is built before the try block, so the finally block's final progress update
        // covers only what follows.
        val algorithms = legacyTransactional {
            userDuplicatesManager.plugins
                    .flatMap { it.algorithms }
                    .filter { it.supports(reliability) }
        }
        try {
            checkCancelled()

            legacyTransactional {
                var itemsCount = 0
                val algorithmsSubTotal = algorithms.size
                var algorithmsSubProgress = 0
                for (algorithm in algorithms) {
                    itemsCount += algorithm.getTotal(amongUsers)
                    // Example: with 4 algorithms, after the second one this reports floor(2 / 4 *
                    // 5000) = 2500.
                    setProgress(0, COUNT_ITEMS_PHASE_TOTAL, algorithmsSubTotal.toDouble(), (++algorithmsSubProgress).toDouble())

                    checkCancelled()
                }

                var prevProgress = 0
                var curProgress = 0
                val clusters = HashMap<String, UserDuplicateCluster>()
                for (algorithm in algorithms) {
                    algorithm.findDuplicates(clusters, amongUsers) { localProgress ->
                        curProgress = prevProgress + localProgress
                        setProgress(
                                COUNT_ITEMS_PHASE_TOTAL, PROCESS_ITEMS_PHASE_TOTAL,
                                itemsCount.toDouble(), curProgress.toDouble())

                        checkCancelled()
                    }
                    // The next algorithm continues from the last value reported. If an algorithm
                    // never calls back, curProgress stays where it was.
                    prevProgress = curProgress
                }

                checkCancelled()

                val mergedClusters = merge(clusters)

                checkCancelled()

                buildClusters(mergedClusters)

                checkCancelled()
            }
        } catch (e: CancellationException) {
            logger.trace(e) { "Cancel find user duplicates job" }
        } finally {
            listener.updateProgress(SearchProgress.after(TOTAL))
        }

        logger.trace { "Finish find user duplicates job" }
    }

    private fun setProgress(base: Int, normalizedSubTotal: Int, subTotal: Double, subProgress: Double) {
        // If itemsCount is 0, then 0 / 0 is NaN, which toInt turns into 0. With no algorithms at
        // all, the loops never call this method.
        val delta = Math.floor(subProgress / subTotal * normalizedSubTotal).toInt()
        listener.updateProgress(SearchProgress.inProgress(base + delta, TOTAL))
    }

    private fun merge(clusters: Map<String, UserDuplicateCluster>): List<Map<XdUser, Set<UserDuplicateCluster.Entry>>> {
        val edges = HashMap<XdUser, MutableList<UserDuplicateCluster.Entry>>()
        for (cluster in clusters.values) {
            for (duplicates in cluster.duplicateCandidates.values) {
                // Candidate lists are split by name only for NAME_EMAIL. Otherwise each list is
                // one group as it stands.
                for (splittedDuplicates in splitCluster(duplicates, reliability == Reliability.NAME_EMAIL)) {
                    for (entry in splittedDuplicates) {
                        val user = entry.user
                        // Each entry's user is linked to every other entry in the same group, so
                        // the links go both ways.
                        val adjacent = edges.computeIfAbsent(user) { ArrayList() }
                        splittedDuplicates
                                .filterNot { entry == it }
                                .mapTo(adjacent) { it }
                    }
                }
            }

            checkCancelled()
        }

        val visited = HashSet<XdUser>()
        val mergedClusters = ArrayList<Map<XdUser, Set<UserDuplicateCluster.Entry>>>()
        // Each user not yet reached by an earlier search starts a new, separate group.
        for (user in edges.keys) {
            if (!visited.contains(user)) {
                val mergedCluster = HashMap<XdUser, MutableSet<UserDuplicateCluster.Entry>>()
                dfs(user, edges, mergedCluster, visited)
                mergedClusters.add(mergedCluster)
            }

            checkCancelled()
        }
        return mergedClusters
    }

    // Groups entries whose visible names contain one another; groups of a single entry are dropped.
    private fun splitCluster(cluster: List<UserDuplicateCluster.Entry>, similarNames: Boolean): Set<List<UserDuplicateCluster.Entry>> {
        // Without name splitting, even a single-entry list is returned as one group.
        if (!similarNames) {
            return setOf(cluster)
        }

        val split = HashSet<List<UserDuplicateCluster.Entry>>()

        val similar = HashSet<List<UserDuplicateCluster.Entry>>()
        for (entry in cluster) {
            similar.clear()
            for (splitEl in split) {
                // An entry can match several existing groups, and all of them are joined with it.
                // Example: for Ann, Bob and Annie, the result is {[Ann]}, then {[Ann],[Bob]}, then
                // {[Bob],[Ann,Annie]}. After that, [Bob] is dropped.
                if (splitEl.any { hasSimilarNames(entry, it) }) {
                    similar.add(splitEl)
                }
            }

            val newSplitEl = ArrayList<UserDuplicateCluster.Entry>(2)
            for (similarSplitEl in similar) {
                split.remove(similarSplitEl)
                newSplitEl.addAll(similarSplitEl)
            }

            newSplitEl.add(entry)
            split.add(newSplitEl)
        }

        val iterator = split.iterator()
        while (iterator.hasNext()) {
            val splitEl = iterator.next()
            if (splitEl.size <= 1) {
                iterator.remove()
            }
        }
        return split
    }

    private fun hasSimilarNames(a: UserDuplicateCluster.Entry, b: UserDuplicateCluster.Entry): Boolean {
        val aName = a.user.visibleName
        val bName = b.user.visibleName
        // Names are similar when either contains the other, ignoring case. Equal strings also
        // count.
        return aName.indexOf(bName, ignoreCase = true) >= 0 ||
                bName.indexOf(aName, ignoreCase = true) >= 0
    }

    private fun dfs(current: XdUser, edges: Map<XdUser, List<UserDuplicateCluster.Entry>>, mergedCluster: MutableMap<XdUser, MutableSet<UserDuplicateCluster.Entry>>, visited: MutableSet<XdUser>) {
        // Links go both ways, so this guard stops the search from looping back and visits each
        // user once.
        if (visited.contains(current)) {
            return
        }

        visited.add(current)

        val list = edges[current]
        if (list != null) {
            for (adjacentEntry in list) {
                val user = adjacentEntry.user
                // Users are added as they are reached through links. The LinkedHashSet keeps
                // entries in insertion order and ignores repeated entries.
                val entries = mergedCluster.computeIfAbsent(user) { LinkedHashSet() }
                entries.add(adjacentEntry)
                dfs(user, edges, mergedCluster, visited)
            }
        }
    }

    private fun buildClusters(mergedClusters: List<Map<XdUser, Set<UserDuplicateCluster.Entry>>>) {
        logger.trace { "Duplicate cluster found: build duplicate users..." }

        // A TreeMap keeps the clusters ordered by their sequential id.
        val clusters = TreeMap<Int, DuplicateUserCluster>()
        val user2cluster = HashMap<String, Int>()
        legacyTransactional {
            var clusterId = 0
            for (cluster in mergedClusters) {
                val duplicateUsers = ArrayList<JetPassDuplicateUser>(cluster.size)
                val login: String
                val name: String
                val email: String?
                val jabber: String?
                cluster.keys.first().apply {
                    login = this.login
                    name = visibleName
                    email = profile.email?.email
                    jabber = profile.jabber?.jabber
                }

                var banned = false

                for ((user, entries) in cluster) {
                    duplicateUsers.add(JetPassDuplicateUser(user, entries))
                    // Groups from merge do not overlap, so each uuid maps to exactly one cluster
                    // id.
                    user2cluster[user.uuid] = clusterId

                    // A cluster is marked banned if any member is banned.
                    banned = banned || user.banned
                }
                clusters[clusterId] = DuplicateUserCluster(duplicateUsers, login, name, email, jabber, banned)

                ++clusterId
            }
        }

        // Results are passed on after the transaction block has finished.
        listener.setResults(clusters, user2cluster)
    }

    companion object : KLogging() {

        private val JOB_ID = FindUserDuplicatesJob::class.java.name

        private const val COUNT_ITEMS_PHASE_TOTAL = 5000
        private const val PROCESS_ITEMS_PHASE_TOTAL = 5000
        /**
         * 10000 units in all: counting fills 0–5000 and duplicate search fills 5000–10000.
         */
        private const val TOTAL = COUNT_ITEMS_PHASE_TOTAL + PROCESS_ITEMS_PHASE_TOTAL
    }
}
