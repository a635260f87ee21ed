/*
 * Center and Right derive the x position from the ticket width.
 */
package com.app.revenda

enum class TicketItemAlign {
    Left, Center, Right
}
