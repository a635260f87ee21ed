/*
 * Three cache kinds, each carrying a fixed Int code in value.
 */
package com.app.revenda.data.database

enum class CacheType(val value: Int) {
    RESULTADOS(1),
    BONUS(2),
    EXTRATO(3)
}
