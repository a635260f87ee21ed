/*
 * Models a lottery's schedule, mapped to uppercase JSON keys on both the constructor and the
 * fields, and answers date questions about it. estaAtivaNoDia checks holidays and weekday flags.
 * getDateTime gives the cutoff only on active days. aindaEstaEmTempoDeApostar compares a day's
 * cutoff with the current time.
 */
package com.app.revenda.data.models

import com.app.revenda.utils.extensions.asString
import com.app.revenda.utils.extensions.dateParse
import com.app.revenda.utils.extensions.dateTimeNow
import com.app.revenda.utils.extensions.getDayOfTheWeek
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.util.Date

data class Loteria(
    @JsonProperty("DS_LOT") @field:JsonProperty("DS_LOT") val dsLoteria: String,
    @JsonProperty("ID_LOT") @field:JsonProperty("ID_LOT") val idLoteria: Int,
    @JsonProperty("DS_HS_LIM") @field:JsonProperty("DS_HS_LIM") val horaLimite: String,
    @JsonProperty("NR_DD_SORT") @field:JsonProperty("NR_DD_SORT") val nrDiasSorteio: String,
    @JsonProperty("FER") @field:JsonProperty("FER") val feriados: MutableList<String>,
    @JsonProperty("QT_PREMIOS") @field:JsonProperty("QT_PREMIOS") val qtPremios: Int,
) : Serializable {
    /**
     * Returns false on a listed holiday, matched as dd/MM/yyyy. Otherwise nrDiasSorteio holds one
     * flag per weekday at index getDayOfTheWeek() - 1, and the day is active when that character
     * is '1' or the index is past the string's end. For example, with "0111111" the day numbered 1
     * is inactive.
     */
    fun estaAtivaNoDia(date: Date): Boolean {
        val feriadoDoDia = mutableListOf<String>()
        feriados.forEach { feriado ->
            if (feriado == date.asString("dd/MM/yyyy")) {
                feriadoDoDia.add(feriado)
            }
        }

        var estaDentroDosSorteios = false
        if (feriadoDoDia.isEmpty()) {
            val nrDiasSorteioNoDia = buildString {
                nrDiasSorteio.forEachIndexed { index, c ->
                    if (c == '1') return@forEachIndexed
                    if (index == (date.getDayOfTheWeek() - 1)) {
                        append(c)
                    }
                }
            }

            estaDentroDosSorteios = nrDiasSorteioNoDia.isEmpty()
        }

        return estaDentroDosSorteios
    }

    /**
     * The cutoff is horaLimite, expected as HH:mm, on the given date with :00 seconds. It returns
     * true only while now is strictly before it, and holidays and weekdays are not checked here.
     */
    fun aindaEstaEmTempoDeApostar(date: Date): Boolean {
        val dataHoraLimite = "${date.asString("dd/MM/yyyy")} $horaLimite:00"
        val dataHoraLimiteDate = dataHoraLimite.dateParse("dd/MM/yyyy HH:mm:ss")
        val diferencaEmMilliSegundos = dataHoraLimiteDate.time - dateTimeNow().time

        return if (diferencaEmMilliSegundos > 0) {
            true
        } else {
            false
        }
    }

    /**
     * Unlike aindaEstaEmTempoDeApostar, this parses horaLimite without seconds.
     */
    fun getDateTime(date: Date): Date? {
        return if (estaAtivaNoDia(date)) {
            "${date.asString("dd/MM/yyyy")} $horaLimite".dateParse("dd/MM/yyyy HH:mm")
        } else {
            null
        }
    }

    /**
     * The lottery name is used as its display text.
     */
    override fun toString(): String {
        return dsLoteria
    }
}
