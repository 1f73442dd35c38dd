// Stand-in for the host that loads this module: counts of the features that each user used.
package jetbrains.youtrack.api.statistics

import jetbrains.charisma.persistent.currentUser
import jetbrains.exodus.entitystore.Entity
import java.util.concurrent.ConcurrentHashMap

data class StatisticsFeatureDescription(val group: String, val name: String)

object statisticsService {
    val counts = ConcurrentHashMap<Pair<Entity, StatisticsFeatureDescription>, Int>()

    fun incForUser(feature: StatisticsFeatureDescription) {
        counts.merge(currentUser.get() to feature, 1, Int::plus)
    }
}
