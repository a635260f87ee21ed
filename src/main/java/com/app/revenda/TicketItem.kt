/*
 * Size, alignment and line-break flag TicketBuilder uses to position fragments.
 */
package com.app.revenda

interface TicketItem {

    var height: Double

    var width: Double

    var align: TicketItemAlign

    var dropLine: Boolean
}
