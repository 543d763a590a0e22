/*
 * A type with no state or behavior.
 */
package loadevents

class LoadInfo
