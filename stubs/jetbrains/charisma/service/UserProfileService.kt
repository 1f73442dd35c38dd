// Stand-in for the host that loads this module: its issue search. Words: "#Value" (a field value, or
// "#Unresolved"), "Field: v1, v2", an issue id, else text found in the summary or description.
package jetbrains.charisma.service

import jetbrains.charisma.persistence.customfields.fieldPrototypes
import jetbrains.charisma.persistence.customfields.findField
import jetbrains.charisma.persistence.customfields.findFieldOfValue
import jetbrains.charisma.smartui.filter.FilterData
import jetbrains.charisma.smartui.filter.ParseError
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.persistent.XdIssue

object userProfileService {
    fun getSearchRequest(user: Entity) = SearchRequest(user)
}

class SearchRequest(private val user: Entity) {
    fun search(query: String, folder: Entity?): FilterData {
        val errors = ArrayList<ParseError>()
        val tests = ArrayList<(XdIssue) -> Boolean>()
        val words = query.split(Regex("\\s+")).filter { it.isNotEmpty() }.iterator()
        for (word in words) {
            when {
                word.startsWith("#") -> {
                    val value = word.substring(1)
                    val field = findFieldOfValue(value)
                    val fieldValue = field?.findValue(value)
                    when {
                        value.equals(localizer.localizedMsg("youtrack.states.unresolved"), true) ->
                            tests += { issue -> fieldPrototypes().none { issue.entity.getProperty(it.name) in it.resolvedValues } }
                        field == null -> errors += ParseError("Unknown value: $value")
                        else -> tests += { it.entity.getProperty(field.name) == fieldValue }
                    }
                }
                ':' in word -> {
                    var values = word.substringAfter(':')
                    while ((values.isEmpty() || values.endsWith(",")) && words.hasNext()) values += words.next()
                    val fieldName = word.substringBefore(':')
                    val field = findField(fieldName)
                    if (field == null) {
                        errors += ParseError("Unknown field: $fieldName")
                        continue
                    }
                    val accepted = values.split(',').filter { it.isNotBlank() }.map { field.findValue(it) ?: it }
                    accepted.filter { it !in field.values }.forEach { errors += ParseError("Unknown value of ${field.name}: $it") }
                    tests += { it.entity.getProperty(field.name) in accepted }
                }
                ISSUE_ID.matches(word) -> tests += { it.idReadable.equals(word, true) }
                else -> tests += { it.text.contains(word, true) }
            }
        }
        val issues = XdIssue.all().filter { issue -> issue.project.admits(user) && tests.all { it(issue) } }
        return FilterData(issues.map { it.entity }, errors, Context())
    }

    companion object {
        val ISSUE_ID = Regex("[a-zA-Z0-9_]+-\\d+")
    }
}
