package com.app.revenda.utils

fun String.formatCnpj(): String = String.format(
    "",
    substring(0, 2), substring(2, 5), substring(5, 8),
    substring(8, 12), substring(12, 14)
)

fun String.isValidCnpj(): Boolean = CpfUtils.isValidCNPJ(this)


fun String.isValidCpf(): Boolean = CpfUtils.isValidCPF(this)
