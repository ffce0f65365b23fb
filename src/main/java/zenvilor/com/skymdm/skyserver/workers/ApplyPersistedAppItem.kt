/*
 * Function object returning its String argument unchanged as a CharSequence.
 */
package zenvilor.com.skymdm.skyserver.workers

internal object ApplyPersistedAppItem : (String) -> CharSequence {
    override fun invoke(it: String) = it
}
