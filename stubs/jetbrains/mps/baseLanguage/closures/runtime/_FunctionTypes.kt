// Stand-in for the host that loads this module.
package jetbrains.mps.baseLanguage.closures.runtime

object _FunctionTypes {
    fun interface _void_P1_E0<T> {
        fun invoke(t: T)
    }
}
