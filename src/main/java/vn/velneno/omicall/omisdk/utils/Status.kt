/*
 * Declares three status constants, SUCCESS, ERROR and LOADING, with no data.
 */
package vn.velneno.omicall.omisdk.utils

enum class Status {
    SUCCESS, ERROR, LOADING
}
