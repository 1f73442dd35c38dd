// Stand-in for the host that loads this module: the result of an issue search.
package jetbrains.charisma.smartui.filter

import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.parser.IContext

class ParseError(private val message: String) {
    fun getMessage(context: IContext) = message
}

class FilterData(private val issues: List<Entity>, val parseErrors: List<ParseError>, val context: IContext) {
    fun getPage(skip: Int, max: Int) = issues.drop(skip).take(max)

    fun getIssues(sorted: Boolean, includeDeleted: Boolean) = issues
}
