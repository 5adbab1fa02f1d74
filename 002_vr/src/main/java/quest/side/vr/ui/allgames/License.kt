/*
 * Three license choices, with ALL alongside FREE and PAID.
 */
package quest.side.vr.ui.allgames

enum class License {
    ALL, FREE, PAID
}
