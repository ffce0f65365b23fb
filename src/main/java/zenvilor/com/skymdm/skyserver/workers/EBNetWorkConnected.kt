/*
 * A class with no fields, so only its type carries meaning.
 */
package zenvilor.com.skymdm.skyserver.workers

class EBNetWorkConnected
