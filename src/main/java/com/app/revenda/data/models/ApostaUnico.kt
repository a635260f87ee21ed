/*
 * Builds a bet from tickets, each grouping guesses for one draw date and lottery, and serializes
 * it with Jackson under short property names. ApostaUnico owns the BilheteUnico list. Each ticket
 * owns its PalpiteUnico guesses, and each guess holds PremioEnvio entries whose values are
 * computed on read from the guess's numbers, modality and operation. Adds, removes and clears go
 * through ApostaUnico so the optional update listener fires after each change. Totals are summed
 * upward from the prize entries and rounded with BigDecimal, and toCache turns the whole tree into
 * the cache types.
 */
package com.app.revenda.data.models

import com.app.revenda.utils.CalculationHelper
import com.app.revenda.utils.CombinacaoHelper
import com.app.revenda.utils.PremioFormatHelper
import com.app.revenda.utils.StartupDataHelper
import com.app.revenda.utils.extensions.dateParse
import com.app.revenda.utils.extensions.dateTimeNow
import com.app.revenda.utils.extensions.formatDecimal
import com.app.revenda.utils.extensions.toArmyIntDate
import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonProperty
import java.io.Serializable
import java.math.BigDecimal
import java.math.RoundingMode
import java.text.SimpleDateFormat
import java.util.Date

/**
 * Mutable bet root. Several getters ignore their stored value and compute from config, clock or
 * children on every read, so assigning to them does not change what is serialized.
 */
class ApostaUnico : Serializable {
    /**
     * Invoked after adds, removes and clears done through this class, and excluded from JSON.
     */
    @JsonIgnore
    var updateListener: (() -> Unit)? = null

    @JsonProperty("T")
    var valorTotal: Double = 0.0
        get() {
            var total = 0.0
            if (bilhetes.size > 0) {
                total = bilhetes.map { bilhete ->
                    bilhete.palpites.map { it.valorTotal }.sum()
                }.sum()
            }
            // Sums every guess total across all tickets. Rounding goes through the Double's text
            // with HALF_EVEN to 2 places, so 0.1 + 0.2 = 0.30000000000000004 becomes 0.3.
            return BigDecimal(total.toString()).setScale(2, RoundingMode.HALF_EVEN).toDouble()
        }

    /**
     * Every read formats the current time through toArmyIntDate, so the value assigned in the copy
     * constructor or clearApostas is never returned.
     */
    @JsonProperty("D")
    var dtTerminal: String = ""
        get() = dateTimeNow().toArmyIntDate(true).toString()

    @JsonProperty("H")
    var idHistorico: String? = "";

    @JsonProperty("B")
    var bilhetes = mutableListOf<BilheteUnico>()

    @JsonProperty("LatLon")
    var latLong = ""

    @JsonProperty("Ver")
    var version = ""

    /**
     * Falls back to "RP08" when no config is loaded or it has no program id, and the stored value
     * is never read.
     */
    @JsonProperty("PR")
    var versaoPrograma: String = "RP08"
        get() = (StartupDataHelper.loadConfig()?.idPrograma) ?: "RP08"

    /**
     * Creates a new ticket list holding the same BilheteUnico objects, so changing a ticket
     * affects both bets. latLong, version and the listener are not copied.
     */
    constructor(origin: ApostaUnico) {
        bilhetes = origin.bilhetes.toMutableList()
        dataAposta = origin.dataAposta
        dsLink = origin.dsLink
        dtTerminal = origin.dtTerminal
        idBilheteUnico = origin.idBilheteUnico
        idUnico = origin.idUnico
        nrCpf = origin.nrCpf
        idHistorico = origin.idHistorico
        idRequisicao = origin.idRequisicao
    }

    @JsonIgnore
    var dataAposta: String = ""

    @JsonIgnore
    var idBilheteUnico: String = ""

    @JsonIgnore
    var dsLink: String? = null

    @JsonProperty("I")
    var idUnico: String? = null

    @JsonIgnore
    var nrCpf: String? = null

    @JsonIgnore
    var idRequisicao: Int? = null

    /**
     * Starts with no CPF, link or request id and an empty ticket list.
     */
    constructor() : this(null, null, null)

    constructor(
        nrCpf: String?,
        dsLink: String?,
        idRequisicao: Int?,
        bilhetes: MutableList<BilheteUnico>? = mutableListOf()
    ) {
        this.nrCpf = nrCpf
        this.dsLink = dsLink
        this.idRequisicao = idRequisicao

        // A null list keeps the empty list from the property initializer. A non-null one is used
        // as given, not copied.
        if (bilhetes != null) {
            this.bilhetes = bilhetes
        }
    }

    /**
     * Adds the same guess object to one ticket per lottery. A ticket is reused only when grouping
     * is on and a matching key exists; otherwise a new ticket is appended, so with
     * agruparPorLoteria false every call makes new tickets. The listener fires once after the
     * loop, even for an empty lottery list.
     */
    fun addPalpite(
        produto: Produto,
        idModalidade: String,
        dataAposta: String,
        loterias: List<Loteria>,
        palpite: PalpiteUnico,
        agruparPorLoteria: Boolean = true
    ) {
        for (loteria in loterias) {
            // The key is built the same way as BilheteUnico.idLoteriaUnico, e.g. date text "A" and
            // lottery 7 give "A7", and the last match wins.
            var tmpBilhete = bilhetes.lastOrNull{ b -> b.idLoteriaUnico == dataAposta + loteria.idLoteria }

            if(tmpBilhete != null && agruparPorLoteria) {
                tmpBilhete.palpites.add(palpite)
            } else {
                tmpBilhete = BilheteUnico(produto, idModalidade, dataAposta, loteria.idLoteria, loteria.dsLoteria, loteria)
                tmpBilhete.palpites.add(palpite)
                bilhetes.add(tmpBilhete)
            }
        }

        updateListener?.invoke()
    }

    /**
     * Resets ids to empty strings rather than null and the request id to 0. Empties the existing
     * ticket list in place, so anything holding that list sees it empty too.
     */
    fun clearApostas() {
        dataAposta = ""
        dsLink = ""
        dtTerminal = ""
        idBilheteUnico = ""
        idUnico = ""
        nrCpf = ""
        idHistorico = ""
        idRequisicao = 0

        bilhetes.clear()
        updateListener?.invoke()
    }

    // Segundos desde 2018-01-01 escritos em base 31 (dígitos e consoantes)
    fun gerarCodigoBilheteUnico(): String {
        // Thirty-one symbols, so each digit below is the remainder of division by 31.
        var allowedCharacters = "0123456789BCDFGHJKLMNPQRSTVWXYZ".toCharArray()

        // Reference instant parsed in the default time zone. The difference to now in milliseconds
        // becomes whole seconds.
        val ini = SimpleDateFormat("yyyy-MM-dd hh:mm:ss").parse("2018-01-01 00:00:00")
        val data = Date()

        var tempo = data.time
        tempo -= ini.time
        tempo /= 1000

        var result = ""

        // Digits come out least significant first and are reversed at the end. For example, 100
        // seconds gives 100 % 31 = 7, then (100 - 7) / 31 = 3, which is below 31 and ends the
        // loop, so "73" is reversed to "37".
        while (tempo > allowedCharacters.size - 1) {
            val pos = (tempo % allowedCharacters.size).toInt()
            tempo = (tempo - pos) / allowedCharacters.size

            result += allowedCharacters[pos]
        }

        result += allowedCharacters[tempo.toInt()]
        result = StringBuilder(result).reverse().toString()

        return result
    }

    /**
     * Builds "region.terminal.code" with the region cut or zero-padded to 3 characters, the
     * terminal to 6 and the code padded to at least 6. For example, "12", "1234567" and code "37"
     * give "012.123456.000037". Both idUnico and idBilheteUnico are stored, so the JSON id and the
     * cache carry the same code.
     */
    fun gerarIDBilheteUnico(idRegiao: String, idTerminal: String): String {
        var regiao = idRegiao

        if (regiao.length > 3) {
            regiao = regiao.substring(0, 3)
        } else {
            regiao = regiao.padStart(3, '0')
        }

        var terminal: String = idTerminal

        if (terminal.length > 6) {
            terminal = terminal.substring(0, 6)
        } else {
            terminal = terminal.padStart(6, '0')
        }

        var uniqueId: String = gerarCodigoBilheteUnico()

        // Precisa de zeros à esquerda?
        if (uniqueId.length < 6) {
            uniqueId = uniqueId.padStart(6, '0')
        }

        this.idUnico = uniqueId
        this.idBilheteUnico = "${regiao}.${terminal}.${this.idUnico}"

        return this.idBilheteUnico
    }

    /**
     * Excluded from JSON so Jackson does not emit it as a size property.
     */
    @JsonIgnore
    fun getSize(): Int {
        return bilhetes.size
    }

    /**
     * An index out of range is swallowed: nothing is removed and the listener does not fire.
     */
    fun removeBilhete(idBilhete: Int) {
        try {
            bilhetes.removeAt(idBilhete)
            updateListener?.invoke()
        } catch (e: Exception) {

        }
    }

    fun removeBilhete(bilhete: BilheteUnico) {
        bilhetes.remove(bilhete)
        updateListener?.invoke()
    }

    /**
     * Has no catch, and unlike the object overload it leaves the ticket in place even when its
     * last guess is removed.
     */
    fun removePalpite(idBilhete: Int, idPalpite: Int) {
        bilhetes.get(idBilhete).palpites.removeAt(idPalpite)
        updateListener?.invoke()
    }

    /**
     * Drops the ticket once its last guess is gone. The listener fires once either way, through
     * removeBilhete in that case.
     */
    fun removePalpite(bilhete: BilheteUnico, palpite: PalpiteUnico) {
        bilhete.palpites.remove(palpite)
        if (bilhete.palpites.size == 0) {
            removeBilhete(bilhete)
        } else {
            updateListener?.invoke()
        }
    }

    /**
     * Returns this so the listener can be set inside a call chain.
     */
    @JsonIgnore
    fun setOnUpdateListener(onUpdateListener: () -> Unit): ApostaUnico {
        this.updateListener = onUpdateListener
        return this
    }

    /**
     * Copies the ids and version and converts each ticket. CPF, link, request id, bet date and
     * location stay out of the cache.
     */
    fun toCache(): ApostaUnicoCache {
        val cache = ApostaUnicoCache()

        cache.idUnico = this.idUnico
        cache.idBilheteUnico = this.idBilheteUnico
        cache.idHistorico = this.idHistorico

        this.bilhetes.forEach {
            cache.bilhetes.add(it.toCache())
        }

        cache.version = this.version

        return cache
    }

    /**
     * One ticket for one draw date and lottery, holding the guesses added to it. Its JSON date and
     * total are derived from the other fields.
     */
    class BilheteUnico(
        produto: Produto,
        idModalidade: String,
        dataApostaAgendamento: String,
        idLoteria: Int,
        dsLoteria: String,
        loteria: Loteria
    ): Serializable {
        /**
         * Requires dataApostaAgendamento in dd/MM/yyyy form, and it is parsed and re-encoded
         * through toArmyIntDate on each read.
         */
        @JsonProperty("A")
        var dataApostaParaJSON: String = ""
            get() = this.dataApostaAgendamento.dateParse("dd/MM/yyyy").toArmyIntDate(false).toString()
        @JsonIgnore
        var idProduto: Int = 0
        @JsonIgnore
        var produto: Produto
        @JsonIgnore
        var idModalidade: String
        @JsonIgnore
        var dataApostaAgendamento = ""
        @JsonIgnore
        var loteria: Loteria?
        @JsonIgnore
        var idLoteria: Int
        @JsonIgnore
        var dsLoteria: String = ""

        @JsonProperty("L")
        var idLoterias: List<Int> = mutableListOf()

        /**
         * Date text followed by the lottery id, which addPalpite matches tickets by.
         */
        @JsonIgnore
        var idLoteriaUnico: String = ""

        @JsonProperty("P")
        var palpites = mutableListOf<PalpiteUnico>()

        /**
         * Unrounded sum of the guesses' totals, unlike the bet total.
         */
        @JsonIgnore
        var valorTotal: Double = 0.0
            get() {
                return palpites.map { it.valorTotal }.sum()
            }

        @get:JsonIgnore
        val descProduto: String
            get() {
                return produto.toString()
            }

        init {
            idProduto = produto.idProduto
            this.produto = produto
            this.idModalidade = idModalidade
            this.dsLoteria = dsLoteria
            this.loteria = loteria
            this.dataApostaAgendamento = dataApostaAgendamento
            this.idLoteria = idLoteria
            // The key matches addPalpite's lookup. The += replaces the read-only list with a new
            // one, so idLoterias holds just this lottery id.
            this.idLoteriaUnico = this.dataApostaAgendamento + idLoteria.toString()
            this.idLoterias += idLoteria
        }

        /**
         * Takes the lottery id from the Loteria object, or 0 when it is null, and assigns the same
         * idLoterias list rather than a copy.
         */
        fun toCache(): BilheteUnicoCache {
            val cache = BilheteUnicoCache()

            cache.dataApostaAgendamento = this.dataApostaAgendamento
            cache.idLoterias = this.idLoterias
            cache.idLoteria = this.loteria?.idLoteria ?: 0
            cache.dsLoteria = this.dsLoteria

            this.palpites.forEach {
                cache.palpites.add(it.toCache())
            }

            return cache
        }
    }

    /**
     * One guess: numbers, modality, prizes and repetition count, with the stake total computed
     * once in init from the operation.
     */
    class PalpiteUnico(
        valorAposta: Double,
        premios: List<PremioNovo>,
        produto: Produto,
        modalidade: Modalidade,
        nrRepeticao: Int = 1,
        palpites: List<String>,
        operacao: CreditoOperacao = CreditoOperacao.Dividir
    ): Serializable {
        @JsonProperty("M")
        var idModalidade: String = ""

        @JsonProperty("V")
        var valorTotal: Double = 0.0
            get() {
                // Returns the value set in init unless the RP15 program check passes. In that case
                // it is the sum of the prize entries' totals, which are recomputed on each read.
                if (!StartupDataHelper.checkConfigProgram("RP15")) {
                    return field
                }

                return premiosEnvio.map { it.valorTotal }.reduce { acc, d -> acc + d }
            }
        @JsonProperty("R")
        var nrRepeticao: Int = 1
        @JsonIgnore
        var premios: List<PremioNovo>
        @JsonProperty("E")
        var premiosEnvio: List<PremioEnvio>
        @JsonIgnore
        var produto: Produto
        @JsonIgnore
        var modalidade: Modalidade
        @JsonIgnore
        var valorPalpite: Double = 0.0
        @JsonIgnore
        var operacao = CreditoOperacao.Dividir
        @JsonIgnore
        var numeros = listOf<String>()
        /**
         * Numbers with dots removed, which the nrVezes calculation reads.
         */
        @JsonProperty("J")
        var numerosParaEnvio = listOf<String>()

        @JsonIgnore
        var dsPalpite = ""

        @JsonIgnore
        var idPrograma = ""

        init {
            this.premios = premios
            this.idModalidade = modalidade.idModalidade
            this.produto = produto
            this.modalidade = modalidade

            // Prize entries are created before operacao and the numbers are assigned below. This
            // works because their getters read those outer fields only when called.
            premiosEnvio = this.premios.map {
                PremioEnvio(it.premio, it.valor)
            }

            this.nrRepeticao = nrRepeticao
            this.numeros = palpites.toMutableList()
            this.numerosParaEnvio = palpites.toMutableList().map { it.replace(".", "") }
            this.dsPalpite = palpites.joinToString("")
            this.operacao = operacao

            val config = StartupDataHelper.loadConfig()
            // A missing config yields the text "null", which differs from "RP08", so toCache and
            // the limit check take their other branch.
            idPrograma = (config?.idPrograma).toString()

            @Suppress("WHEN_ENUM_CAN_BE_NULL_IN_JAVA")
            var tmpValorTotal = when (operacao) {
                CreditoOperacao.Dividir -> valorAposta * nrRepeticao.toDouble()
                CreditoOperacao.Multiplicar -> valorAposta * palpites.size * nrRepeticao.toDouble()
            }

            this.valorTotal = BigDecimal(tmpValorTotal.toString()).setScale(2, RoundingMode.HALF_EVEN).toDouble()
        }

        /**
         * Splits a number into dot-separated groups of palpiteQtDigitos characters when its length
         * differs and the group size is over one. For example, "123456" with 2 becomes "12.34.56".
         * Characters past the last full group are left out, so "12345" gives "12.34".
         */
        fun formatNumeros() {
            var newNumeros = listOf<String>()
            this.numeros.forEach {
                var novo = it
                if (novo.length != this.modalidade.palpiteQtDigitos && this.modalidade.palpiteQtDigitos > 1) {
                    var n = ""
                    for (i in 0 until novo.length / this.modalidade.palpiteQtDigitos) {
                        n += novo.substring(i * this.modalidade.palpiteQtDigitos, this.modalidade.palpiteQtDigitos + (i * this.modalidade.palpiteQtDigitos))
                        n += "."
                    }
                    novo = n.trim('.')
                }
                newNumeros += novo
            }

            // Ordered modalities sort the groups inside each number and then the numbers, e.g.
            // "56.12" becomes "12.56", and refresh numerosParaEnvio. Otherwise numerosParaEnvio
            // keeps its value from init.
            if (modalidade.ordenarPalpites) {
                numeros = newNumeros
                    .map { s -> s.split(".").sorted().joinToString(".") }
                    .sorted()
                numerosParaEnvio = numeros.map { it.replace(".", "") }
            } else {
                numeros = newNumeros
            }
        }

        @get:JsonIgnore
        val premioLabel: String
            get() {
                // Modalities "0", "X", "!" and "h" list only prize counts. Others show each prize
                // with its unit value and total when the value is positive.
                return if (listOf("0", "X", "!", "h").indexOf(this.modalidade.idModalidade) != -1) {
                    premiosEnvio.joinToString(" ") {
                        "${it.premio} Dezenas"
                    }
                } else {
                    premiosEnvio.joinToString(", ") {
                        // Decimal places follow the digits after the point in the value's text,
                        // kept between 2 and 8: 0.5 gives 2 and 0.125 gives 3.
                        var fDecimal = it.valor.toString()
                        fDecimal = fDecimal.substring(fDecimal.indexOf(".") + 1)
                        var nrCasasDecimais: Int

                        nrCasasDecimais = if (fDecimal.length in 0..2) {
                            2
                        } else if (fDecimal.length in 3..8) {
                            fDecimal.length
                        } else {
                            8
                        }

                        "${PremioFormatHelper.formatPremio(it.premio)}${
                            if (it.valor > 0) {
                                " (" + it.valor.formatDecimal(nrCasasDecimais) + " ${it.valorTotal})"
                            } else {
                                ""
                            }
                        }"
                    }
                }
            }

        @get:JsonIgnore
        val isCombinada get() = this.modalidade.isCombinada

        /**
         * Non-combined modalities count one per number. Combined ones go by calculoCombinada: 0
         * counts one per number, 1 counts inversions per number, 2 counts combinations per number,
         * and any other value gives 0.
         */
        fun qtdPalpites(): Long {
            return when (this.modalidade.isCombinada) {
                true -> {
                    when (modalidade.calculoCombinada) {
                        0 -> {
                            this.numeros.size.toLong()
                        }
                        1 -> {
                            this.numeros.sumOf { this.sizePalpiteInvertido(it).toLong() }
                        }
                        2 -> {
                            this.numeros.sumOf { this.sizePalpiteCombinado(it) }
                        }
                        else -> {
                            0
                        }
                    }
                }
                else -> {
                    this.numeros.size.toLong()
                }
            }
        }

        /**
         * Adds the same combinacao of the number's length and the modality's minimum characters
         * once per entry in lstCombinacoes. A null or empty list gives 0, and a modality not found
         * in the product uses 0 as the minimum.
         */
        fun sizePalpiteCombinado(palpite: String): Long {
            val lstCombinacoes = this.modalidade.lstCombinacoes

            var nrMax = 0L

            if(lstCombinacoes != null && lstCombinacoes.size > 0) {
                lstCombinacoes.forEach {
                    nrMax += CombinacaoHelper.combinacao(
                        palpite.length,
                        this.produto.getModalidade(this.idModalidade)?.qtMinCaracteresPalpite
                            ?: 0
                    )
                }
            }

            return nrMax
        }

        /**
         * Same pattern as sizePalpiteCombinado, but calls CombinacaoHelper.inversoes on the number
         * text.
         */
        fun sizePalpiteInvertido(palpite: String): Int {
            var nrMax = 0
            val lstCombinacoes = this.modalidade.lstCombinacoes

            if(lstCombinacoes != null && lstCombinacoes.size > 0) {
                lstCombinacoes.forEach {
                    nrMax += CombinacaoHelper.inversoes(
                        palpite,
                        this.produto.getModalidade(this.idModalidade)?.qtMinCaracteresPalpite
                            ?: 0
                    )
                }
            }

            return nrMax
        }

        /**
         * Under RP08 the cache gets the total divided by the number count, so 6.0 over 3 numbers
         * is 2.0. Other programs pass valorPalpite.
         */
        fun toCache(): PalpiteUnicoCache {
            return when (idPrograma) {
                "RP08" -> PalpiteUnicoCache(
                    this.idModalidade,
                    this.nrRepeticao,
                    this.premios,
                    this.numeros,
                    this.produto.idProduto,
                    this.operacao,
                    this.valorTotal / this.numeros.size
                )
                else -> PalpiteUnicoCache(
                    this.idModalidade,
                    this.nrRepeticao,
                    this.premios,
                    this.numeros,
                    this.produto.idProduto,
                    this.operacao,
                    this.valorPalpite
                )
            }
        }

        /**
         * Under RP08 the average per number and prize is checked, so 12.0 over 3 numbers and 2
         * prizes gives 2.0 against vlLimiteAposta. Otherwise one prize whose unit value exceeds
         * the limit is enough.
         */
        fun valorPalpiteAcimaDoLimite(): Boolean {
            return if (idPrograma == "RP08") {
                valorTotal / (numeros.count() * premios.count()) > modalidade.vlLimiteAposta
            } else premiosEnvio.any { it.valor > modalidade.vlLimiteAposta }
        }

        /**
         * Prize entry of a guess. As an inner class, its getters read the owning guess's operacao,
         * numerosParaEnvio and modalidade at each read, so later changes such as formatNumeros
         * alter its values.
         */
        inner class PremioEnvio(premio: Int, valor: Double = 0.0): Serializable {
            @JsonProperty("PR")
            var premio: Int = 0

            @JsonIgnore
            var idPrograma = "RP08"

            @JsonProperty("VU")
            var valor: Double = 0.0
                get() {
                    // Under RP08 both unit value and total serialize as 0.0.
                    if(idPrograma == "RP08") return 0.0

                    // Dividir spreads the entered amount over nrVezes. The result is rounded to 8
                    // places and floored at 0.00000001, so 10.0 over 3 gives 3.33333333.
                    var vlPremio = when (operacao) {
                        CreditoOperacao.Dividir -> valorDigitado / nrVezes
                        else -> valorDigitado
                    }

                    vlPremio = BigDecimal(vlPremio.toString()).setScale(8, RoundingMode.HALF_EVEN).toDouble()

                    if (vlPremio < 0.00000001) {
                        vlPremio = 0.00000001
                    }

                    return vlPremio
                }

            @JsonProperty("VT")
            var valorTotal: Double = 0.0
                get() {
                    if(idPrograma == "RP08") return 0.0

                    // Multiplies back and rounds to 2 places with a floor of 0.01, so 3.33333333 ×
                    // 3 = 9.99999999 becomes 10.0.
                    var vlPalpite = valor * nrVezes

                    if(vlPalpite < 0.01) vlPalpite = 0.01

                    return BigDecimal(vlPalpite.toString()).setScale(2, RoundingMode.HALF_EVEN).toDouble()
                }

            @JsonIgnore
            var valorDigitado: Double

            @JsonIgnore
            var nrVezes: Int = 0
                get() {
                    // Each read rewrites tipoCalculoVlPalpite on the shared modalidade from its
                    // id. It returns the product of the CalculationHelper factors built from the
                    // numbers to send, the modality and this prize.
                    val calculo = CalculationHelper(numerosParaEnvio, modalidade, this.premio)
                    modalidade.tipoCalculoVlPalpite = when (modalidade.idModalidade) {
                        "B", "V" -> listOf("multiplicaPor10", "combinacoes")
                        "q", "v" -> listOf("multiplicaPor10", "combinacoes", "porMultiplicadorX3")
                        "O", "z" -> listOf("vlPremioSeparado", "qtdPalpiteDigitado", "vlMultiplicadorX2")
                        "7", "8" -> listOf("combinacoes", "porMultiplicadorX3")
                        "9" -> listOf("vlPremioSeparado", "combinacaoComRepeticoes")
                        "F", "H", "N" -> listOf("vlPremioSeparado", "inversoes")
                        "L" -> listOf("vlPremioSeparado", "inversoes2Modalidades")
                        "D", "T" -> listOf("combinacoes")
                        "0", "3", "4", "5", "Q", "R", "X", "h" -> listOf("qtdPalpiteDigitado")
                        else -> listOf("vlPremioSeparado", "qtdPalpiteDigitado")
                    }

                    return calculo.porPremio() *
                            1 *
                            calculo.porInversoes2Modalidades(listOf(3, 4)) *
                            calculo.porInversoes() *
                            calculo.porCombinacaoComRepeticoes() *
                            calculo.porCombinacoes() *
                            calculo.porMultiplicador() *
                            calculo.porQtdPalpiteDigitado()
                }

            init {
                this.premio = premio
                // Stores the entered amount rounded to 8 places through its text form.
                this.valorDigitado = BigDecimal(valor.toString()).setScale(8, RoundingMode.HALF_EVEN).toDouble()

                val config = StartupDataHelper.loadConfig()
                // Overwrites the default "RP08", and without a config this becomes the text
                // "null".
                idPrograma = (config?.idPrograma).toString()
            }

            /**
             * For "X" and "h" the label is the prize count with DZ, so 5 gives "5 DZ". Otherwise
             * prizes 10 to 99 show a range from the first digit: 30 gives "3ºao10º", 15 gives
             * "1ºao5º", 0 gives "10º" and 3 gives "3º". " Pr" is then appended.
             */
            @JsonIgnore
            fun getPremioLabel(idModalidade: String): String {
                return when (idModalidade) {
                    "X", "h" -> "${premio} DZ"
                    else -> "${
                        if (premio >= 10) {
                            if (listOf(10, 20, 30, 40, 50, 60, 70, 80, 90).contains(premio )) {
                                "${premio.toString()[0]}ºao10º"
                            } else {
                                "${premio.toString()[0]}ºao${premio.toString()[1]}º"
                            }
                        } else {
                            if (premio == 0) "10º" else premio.toString() + "º"
                        }
                    } Pr"
                }
            }
        }
    }
}
