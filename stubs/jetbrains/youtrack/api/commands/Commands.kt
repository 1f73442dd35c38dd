// Stand-in for the host that loads this module: its command language. Words: a field value ("Fixed"), a
// field name and value ("Priority Critical"), the comment command's name, "delete"; any other word, or a
// field name with no value, is an error cell.
package jetbrains.youtrack.api.commands

import jetbrains.charisma.persistence.customfields.findField
import jetbrains.charisma.persistence.customfields.findFieldOfValue
import jetbrains.charisma.persistence.customfields.suggestFields
import jetbrains.charisma.persistent.currentUser
import jetbrains.charisma.persistent.security
import jetbrains.charisma.smartui.persistent.Context
import jetbrains.exodus.entitystore.Entity
import jetbrains.mps.webr.runtime.templateComponent.LogicException
import jetbrains.youtrack.api.l10n.localizer
import jetbrains.youtrack.core.security.Permission
import jetbrains.youtrack.gaprest.transientEntityStore
import jetbrains.youtrack.persistent.XdIssue
import org.springframework.stereotype.Service
import java.util.Locale

enum class PredefinedCommandType {
    comment;

    fun getName(locale: Locale) = localizer.getMsgInLocale("predefined_command_type.$name", locale)
}

class CommandExecutor(val presentation: String, val isDelete: Boolean = false, val apply: (Entity) -> Unit)

interface ICommand {
    val commandExecutor: CommandExecutor
    val isError: Boolean
}

class Command(override val commandExecutor: CommandExecutor) : ICommand {
    override val isError = false
}

class Cell(val start: Int, val end: Int, val text: String, val isError: Boolean) {
    /** The field names and values that start with this cell's text up to the offset. */
    fun getSuggestions(offset: Int) = suggestFields(text.substring(0, offset - start))
}

interface ICommandList {
    val commands: List<ICommand>
    val cells: List<Cell>
    fun hasErrors(): Boolean
    fun execute()
    fun hasDeleteIssueCommand(): Boolean
}

class CommandList(override val commands: List<ICommand>, override val cells: List<Cell>, private val context: Context) : ICommandList {
    override fun hasErrors() = cells.any { it.isError }

    override fun execute() = commands.forEach { command -> context.selectedIssues.forEach { command.commandExecutor.apply(it) } }

    override fun hasDeleteIssueCommand() = commands.any { it.commandExecutor.isDelete }
}

@Service
class CommandService {
    fun parse(command: String, context: Context): ICommandList {
        val words = Regex("\\S+").findAll(command).toList()
        val commands = ArrayList<ICommand>()
        val cells = ArrayList<Cell>()
        var i = 0
        while (i < words.size) {
            val word = words[i].value
            val field = findField(word)
            val valueField = field ?: findFieldOfValue(word)
            val value = valueField?.findValue(if (field != null) words.getOrNull(i + 1)?.value.orEmpty() else word)
            val executor = when {
                word.equals(PredefinedCommandType.comment.getName(localizer.serverLocale), true) -> CommandExecutor(word) {}
                word.equals("delete", true) -> CommandExecutor(word, true) { delete(it) }
                valueField != null && value != null -> CommandExecutor("${valueField.name} $value") { it.setProperty(valueField.name, value) }
                else -> null
            }
            val last = if (field != null && value != null) i + 1 else i
            val start = words[i].range.first
            val end = words[last].range.last + 1
            cells += Cell(start, end, command.substring(start, end), executor == null)
            executor?.let { commands += Command(it) }
            i = last + 1
        }
        return CommandList(commands, cells, context)
    }

    private fun delete(issue: Entity) {
        if (!security.hasPermission(currentUser.get(), Permission.DELETE_ISSUE)) {
            throw LogicException("You have no permission to delete issue ${XdIssue(issue).idReadable}")
        }
        transientEntityStore.delete(issue)
    }
}
