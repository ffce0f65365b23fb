/*
 * Holds a success flag, true by default, and an optional error message.
 */
package zenvilor.com.skymdm.skyserver.workers

class EBDeviceLogUploaded(val isSuccess: Boolean = true, val errorMessage: String? = null)
