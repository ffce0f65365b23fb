/*
 * Block-bodied identity function: returns the String parameter as a CharSequence.
 */
package zenvilor.com.skymdm.skyserver.workers

internal object ApplySuspendAppItem : (String) -> CharSequence {
    override fun invoke(s: String): CharSequence {
        return s
    }
}
