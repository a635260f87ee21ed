/*
 * Two-valued choice between Dividir and Multiplicar, with no values or behavior attached.
 */
package com.app.revenda.data.models

enum class CreditoOperacao {
    Dividir,
    Multiplicar
}
