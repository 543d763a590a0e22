/*
 * Carries only an integer data type.
 */
package loading

class LoadData(val dataType: Int)
