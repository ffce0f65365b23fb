/*
 * Function object whose invoke returns its String input unchanged as CharSequence.
 */
package zenvilor.com.skymdm.skyserver.workers

internal object ApplyHiddenAppItem : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = it
}
