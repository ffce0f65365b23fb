/*
 * Supplies the application singleton as a function, throwing if it is unset.
 */
package zenvilor.com.skymdm

internal object MyAppProvider : Function0<MyApplication> {
    override fun invoke(): MyApplication {
        return MyApplication.instance!!
    }
}
