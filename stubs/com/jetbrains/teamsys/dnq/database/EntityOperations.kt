// Stand-in for the host that loads this module.
package com.jetbrains.teamsys.dnq.database

import jetbrains.exodus.entitystore.Entity

object EntityOperations {
    fun equals(a: Entity?, b: Entity?) = a == b
}
