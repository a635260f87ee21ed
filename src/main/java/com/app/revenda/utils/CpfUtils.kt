/*
 * Checks CPF and CNPJ numbers by recomputing both mod-11 check digits and comparing the rebuilt
 * string with the input. Also masks CPF input as the user types: the watcher strips non-digits
 * with unmask, rebuilds the mask on each change, and uses a flag to skip the change caused by its
 * own setText. The String extensions forward to the validators.
 */
package com.app.revenda.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

object CpfUtils {
    private val pesoCPF = intArrayOf()
    private val pesoCNPJ = intArrayOf()

    // verifica dados e calcula o DV
    private fun calcularDigito(str: String, peso: IntArray): Int {
        var soma = 0
        // Weights are right-aligned, so the last digit always takes the last weight; this lets one
        // array serve both check digits, even though the second digit's input is one digit longer.
        for (indice in str.length - 1 downTo 0) {
            val digito: Int = str.substring(indice, indice + 1).toInt()
            soma += digito * peso[peso.size - str.length + indice]
        }
        // A remainder of 0 or 1 gives 11 or 10, which become 0 below. For example, a sum of 100
        // leaves remainder 1, giving 10 and so 0, while a sum of 90 leaves remainder 2, giving 9.
        soma = 11 - soma % 11
        return if (soma > 9) {
            0
        } else {
            soma
        }
    }


    fun isValidCNPJ(cnpj: String): Boolean {
        if (cnpj.length != 14)
            return false
        val digito1 = calcularDigito(cnpj.substring(0, 12), pesoCNPJ)
        val digito2 = calcularDigito((cnpj.substring(0, 12) + digito1), pesoCNPJ)
        return cnpj == cnpj.substring(0, 12) + digito1.toString() + digito2.toString()
    }

    fun isValidCPF(cpf: String): Boolean {
        // A string of one repeated digit is rejected before any digit math; a non-digit character
        // makes toInt throw, and that is not caught here.
        if ((cpf.length != 11) || cpf.toCharArray().distinct().size == 1)
            return false
        val digito1 = calcularDigito(cpf.substring(0, 9), pesoCPF)
        val digito2 = calcularDigito((cpf.substring(0, 9) + digito1), pesoCPF)
        return cpf == cpf.substring(0, 9) + digito1.toString() + digito2.toString()
    }

    object CpfTextWatcher {
        private var maskCPF = "###.###.###-##"

        fun insert(editText: EditText): TextWatcher {
            return object : TextWatcher {
                /**
                 * isUpdating is set just before the watcher's own setText, so the re-entrant call
                 * only stores the new unmasked text in old and returns.
                 */
                var isUpdating = false
                var old = ""
                override fun onTextChanged(
                    s: CharSequence,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                    val str: String = unmask(s.toString())
                    var mascara = ""
                    if (isUpdating) {
                        old = str
                        isUpdating = false
                        return
                    }
                    var i = 0
                    for (m: Char in maskCPF.toCharArray()) {
                        // Separators are added while the digit count grows, or while it shrinks
                        // unless every digit is already placed, so deleting drops a trailing
                        // separator: typing 1234 yields 123.4, and going back to 123 yields 123.
                        if (m != '#' && str.length > old.length || m != '#' && str.length < old.length && str.length != i) {
                            mascara += m
                            continue
                        }
                        try {
                            mascara += str[i]
                        } catch (e: Exception) {
                            break
                        }
                        i++
                    }
                    isUpdating = true
                    editText.setText(mascara)
                    editText.setSelection(
                        mascara.length
                    )
                }

                override fun beforeTextChanged(
                    s: CharSequence,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun afterTextChanged(s: Editable) {}
            }
        }


        fun unmask(s: String): String {
            return s.replace("[^0-9]*".toRegex(), "")
        }

    }

}

fun String.formatCnpj(): String = String.format(
    "",
    substring(0, 2), substring(2, 5), substring(5, 8),
    substring(8, 12), substring(12, 14)
)

fun String.isValidCnpj(): Boolean = CpfUtils.isValidCNPJ(this)


fun String.isValidCpf(): Boolean = CpfUtils.isValidCPF(this)
