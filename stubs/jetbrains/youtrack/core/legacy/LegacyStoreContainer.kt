// Stand-in for the host that loads this module.
package jetbrains.youtrack.core.legacy

import jetbrains.youtrack.gaprest.transientEntityStore
import kotlinx.dnq.StoreContainer

object LegacyStoreContainer : StoreContainer {
    override val store get() = transientEntityStore
}
