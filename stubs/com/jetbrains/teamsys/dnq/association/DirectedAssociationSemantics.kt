// Stand-in for the host that loads this module.
package com.jetbrains.teamsys.dnq.association

import jetbrains.exodus.entitystore.Entity

object DirectedAssociationSemantics {
    fun setToOne(source: Entity, linkName: String, target: Entity?) = source.setLink(linkName, target)
}
