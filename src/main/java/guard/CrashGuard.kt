/*
 * Lets code in this package refer to crashshield.CrashGuard under this name.
 */
package guard

typealias CrashGuard = crashshield.CrashGuard
