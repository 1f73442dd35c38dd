// Stand-in for the host that loads this module: the in-memory entity store and the background jobs.
package jetbrains.youtrack.gaprest

import jetbrains.exodus.entitystore.Entity
import kotlinx.dnq.XdNaturalEntityType
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class TransientEntityStore {
    private val entities = CopyOnWriteArrayList<Entity>()
    private val changed = LinkedHashSet<Entity>()
    private val lock = ReentrantLock()

    fun newEntity(type: String): Entity = Entity(type).also {
        entities.add(it)
        changed(it)
    }

    fun getAll(type: String): List<Entity> = entities.filter { it.type == type }

    fun delete(entity: Entity) {
        entity.deleted = true
        entities.remove(entity)
    }

    fun changed(entity: Entity) {
        synchronized(changed) { changed.add(entity) }
    }

    /** Runs the block as one transaction (one at a time) and flushes at its end. */
    fun <T> transactional(block: () -> T): T = lock.withLock { block().also { flush() } }

    /** Every entity changed since the last flush gets beforeFlush() from its Xd class. */
    fun flush() {
        val flushed = synchronized(changed) { changed.toList().also { changed.clear() } }
        flushed.filterNot { it.deleted }.forEach { XdNaturalEntityType.entityTypes[it.type]?.wrap(it)?.beforeFlush() }
    }
}

class AsyncProcessor {
    val executor = ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, LinkedBlockingQueue())

    fun pendingJobs(): Int = executor.queue.size
}

class PersistentEntityStore {
    val asyncProcessor = AsyncProcessor()
}

val transientEntityStore = TransientEntityStore()

val persistentEntityStore = PersistentEntityStore()
