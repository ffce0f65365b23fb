/*
 * Declares EBNetworkChanged, a class holding no data and no behavior.
 */
package zenvilor.com.skymdm

class EBNetworkChanged(
)
