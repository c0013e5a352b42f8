/*
 * Pairs a call's string UUID with an integer id, both fixed at construction.
 */
package vn.velneno.omicall.omisdk.data.model

class OmiCallModel(_uuid: String, _id: Int) {
    val uuid: String = _uuid
    val id: Int = _id
}
