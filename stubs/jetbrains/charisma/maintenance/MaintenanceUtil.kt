// Stand-in for the host that loads this module.
package jetbrains.charisma.maintenance

object MaintenanceUtil {
    fun formatMemorySize(bytes: Long) = formatDiskSpace(bytes)

    fun formatDiskSpace(bytes: Long): String {
        val units = listOf("bytes", "KB", "MB", "GB")
        var size = bytes
        var unit = 0
        while (size >= 1024 && unit < units.size - 1) {
            size /= 1024
            unit++
        }
        return "$size ${units[unit]}"
    }
}
