/*
 * Function object that passes its String argument through unchanged as CharSequence.
 */
package zenvilor.com.skymdm.skyserver.workers

internal object ApplyKioskConfigItem : (String) -> CharSequence {
    override fun invoke(it: String) = it
}
