// Stand-in for the host that loads this module.
package jetbrains.youtrack.core.security

enum class Permission { ADMIN_READ_APP, DELETE_ISSUE }
