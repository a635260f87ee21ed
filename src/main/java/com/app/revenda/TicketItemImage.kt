/*
 * TicketBuilder.image fills height and width from the bitmap's own pixel size.
 */
package com.app.revenda

import android.graphics.Bitmap

class TicketItemImage (
     var image: Bitmap,
     override var height: Double,
     override var width: Double,
     override var align: TicketItemAlign,
     override var dropLine: Boolean
) : TicketItem
