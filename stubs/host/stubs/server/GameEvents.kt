// Stand-in for the game server's answer to each event the app sends (RevendaAPIEvent ids): startup
// data, token, bets, ticket and pre-ticket search, prize check and payment, statements, results, day
// summary, balance, pre-settlement by cash or PIX, credit sale. It keeps what the app sent and works
// each answer out from that and the data file; no rules of a real lottery are rebuilt beyond what the
// app needs to run. Reply shapes follow the app's models (data/models, ui/**) and their JSON names.
package stubs.server

import com.fasterxml.jackson.databind.ObjectMapper
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import java.util.UUID
import java.util.zip.CRC32

internal class GameEvents(private val server: StandInServer, private val data: Map<*, *>) {
    private val startup = data["startup"] as Map<*, *>
    private val config = startup["CONFIG"] as Map<*, *>
    private val products = maps(startup["PROD"])
    private val terminal = data["terminal"] as Map<*, *>
    private val zone = ZoneId.of(config["TIME_ZONE"]?.toString() ?: "America/Sao_Paulo")
    val terminalId = terminal["ID"].toString()
    val regionId = terminal["ID_REGIAO"].toString()

    var holder: String? = null
    var invalid = false
    private var token = newToken()
    private var sequence = 0
    private var nrJogo = 0

    val bets = mutableListOf<Map<String, Any?>>()
    val payments = mutableListOf<MutableMap<String, Any?>>()
    val settlements = mutableListOf<MutableMap<String, Any?>>()
    val credits = mutableListOf<Map<String, Any?>>()
    private val tickets = mutableListOf<Ticket>()

    /** One numbered ticket: a bilhete of a bet on one lottery and draw date. */
    private class Ticket(
        val nrJogo: Int, val movimento: Long, val lot: Int, val drawDate: LocalDate,
        val betTime: LocalDateTime, val palpites: List<Map<*, *>>
    ) {
        val total get() = palpites.sumOf { num(it["V"]) }
    }

    fun handle(event: String, device: String?, d: Any?): Map<String, Any?> {
        val p = d as? Map<*, *> ?: emptyMap<Any?, Any?>()
        if (invalid) return fail("terminal_invalido")
        if (event == "token") {
            if (!owns(p["i"]?.toString() ?: device)) return ok("TKI")
            token = newToken()
            return ok(token)
        }
        if (!owns(p["did"]?.toString() ?: device)) return fail("terminal_invalido")
        return when (event) {
            "dataN" -> ok(startupInfo())
            "aposta" -> apostar(p)
            "busca_bilhete" -> buscaBilhete(p)
            "busca_pre_bilhete" -> ok(mapOf("BILHETE" to preBilhete(p)))
            "/aposta/verificarPremioBilhete" -> verificarPremio(p)
            "extrato" -> extrato(p)
            "result" -> resultados(p)
            "/sgd/resumo-dia" -> resumo()
            "/sgd/getSaldoAtual" -> ok(round2(totals(LocalDate.MIN, LocalDate.MAX).balance))
            "/sgd/enviarPreAcertoDinheiro" -> preAcertoDinheiro(p)
            "/sgd/enviarPreAcertoPix" -> preAcertoPix(p)
            "/sgd/validarPreAcertoPix" -> validarPix(p)
            "/sgd/venderCredito" -> venderCredito(p)
            else -> fail("Evento desconhecido: $event")
        }
    }

    // The first device to ask takes the terminal; any other is refused.
    private fun owns(device: String?): Boolean {
        if (holder == null) holder = device
        return holder == device
    }

    fun startupInfo(): Map<String, Any?> {
        val app = (startup["APP"] as Map<*, *>) + mapOf("DS_DNS" to listOf(server.tcpUrl), "URL_UPDATE" to server.httpUrl)
        val crc = CRC32().apply { update((JSON.writeValueAsString(startup) + server.tcpUrl + server.httpUrl).toByteArray()) }
        return mapOf(
            "CONFIG" to config + ("DT_SYS" to now().format(DATE_TIME)),
            "APP" to app,
            "PROD" to products,
            "CRC" to crc.value.toInt(),
            "TERMINAL" to mapOf("ID" to terminalId, "ID_REGIAO" to regionId, "TOKEN" to token, "PASS" to terminal["PASS"])
        )
    }

    fun badSerials() = items(data["seriais_bugados"]).joinToString(",")

    private fun now() = LocalDateTime.now(zone)

    private fun today() = now().toLocalDate()

    // ApostaUnico {T, D, H, B: [{A yyMMdd, L, P: [{M, V, R, E, J}]}], LatLon, Ver, PR, I} -> RespostaUnico.
    private fun apostar(p: Map<*, *>): Map<String, Any?> {
        val now = now()
        if (server.update != null) return fail("Versão do app antiga favor atualizar!")
        if (num(p["T"]) <= 0) return fail("Valor da aposta inválido!")
        val plan = mutableListOf<Triple<Map<*, *>, LocalDate, List<Map<*, *>>>>()
        for (b in maps(p["B"])) {
            val date = runCatching { LocalDate.parse(b["A"].toString(), YMD) }.getOrNull()
                ?: return fail("Data da aposta inválida!")
            val palpites = maps(b["P"])
            if (palpites.isEmpty()) return fail("Bilhete sem palpites!")
            for (id in items(b["L"])) {
                val lot = lottery(num(id).toInt()) ?: return fail("Loteria $id não encontrada!")
                if (!isOpen(lot, date, now)) return fail("Loteria ${lot["DS_LOT"]} encerrada para ${date.format(DATE)}!")
                palpites.firstOrNull { modality(it["M"].toString(), lot) == null }
                    ?.let { return fail("Modalidade ${it["M"]} indisponível na loteria ${lot["DS_LOT"]}!") }
                plan += Triple(lot, date, palpites)
            }
        }
        if (plan.isEmpty()) return fail("Aposta sem bilhetes!")
        val transacao = ++sequence
        val respostas = plan.map { (lot, date, palpites) ->
            val t = Ticket(++nrJogo, (++sequence).toLong(), num(lot["ID_LOT"]).toInt(), date, now, palpites)
            tickets += t
            mapOf(
                "D" to army(date.atTime(limit(lot))), "L" to t.lot, "R" to 0, "M" to t.movimento,
                "S" to code("$transacao|${t.nrJogo}|$now"), "C" to 0, "O" to null, "J" to t.nrJogo,
                "T" to null, "MB" to null, "MSG_CAB" to data["msg_cabecalho"]
            )
        }
        val reply = mapOf(
            "I" to transacao, "S" to code("$terminalId|$transacao|$now|${p["T"]}"),
            "U" to "${regionId.padStart(3, '0')}.${terminalId.padStart(6, '0')}.${p["I"]}",
            "A" to army(now), "B" to respostas
        )
        bets += mapOf("terminal" to terminalId, "aposta" to p, "resposta" to reply)
        return ok(reply)
    }

    // Open when the day is a draw day (NR_DD_SORT char, Sunday first), not a holiday, within IN_AGENDA
    // days, and before the lottery's limit hour.
    private fun isOpen(lot: Map<*, *>, date: LocalDate, now: LocalDateTime): Boolean {
        val drawDay = lot["NR_DD_SORT"].toString().getOrElse(date.dayOfWeek.value % 7) { '1' } == '1'
        val holiday = items(lot["FER"]).contains(date.format(DATE))
        val inRange = !date.isAfter(now.toLocalDate().plusDays(num(config["IN_AGENDA"]).toLong()))
        return drawDay && !holiday && inRange && date.atTime(limit(lot)).isAfter(now)
    }

    private fun limit(lot: Map<*, *>) = LocalTime.parse(lot["DS_HS_LIM"].toString())

    private fun allLotteries() = products.flatMap { maps(it["LOT"]) }.distinctBy { it["ID_LOT"] }

    private fun lottery(id: Int) = allLotteries().firstOrNull { num(it["ID_LOT"]).toInt() == id }

    // A modality of a product that offers the lottery (any product when lot is null).
    private fun modality(id: String, lot: Map<*, *>?) = products
        .filter { prod -> lot == null || maps(prod["LOT"]).any { it["ID_LOT"] == lot["ID_LOT"] } }
        .flatMap { maps(it["MODAL"]) }.firstOrNull { it["ID_MODAL"] == id }

    private fun findTicket(terminal: Any?, nr: Any?, day: LocalDate?): Ticket? {
        if (terminal.toString().trim().trimStart('0') != terminalId.trimStart('0')) return null
        val number = nr.toString().trim().toIntOrNull()
        return tickets.firstOrNull { it.nrJogo == number && (day == it.drawDate || day == it.betTime.toLocalDate()) }
    }

    // {terminal, data "dd/MM/yyyy HH:mm:00", nr_jogo} -> BuscaBilhete; an empty list when not found.
    private fun buscaBilhete(p: Map<*, *>): Map<String, Any?> {
        val day = runCatching { LocalDate.parse(p["data"].toString().take(10), DATE) }.getOrNull()
        val ticket = findTicket(p["terminal"], p["nr_jogo"], day)
        return ok(mapOf("BILHETE" to (ticket?.palpites?.map(::jogo) ?: emptyList())))
    }

    // A stored guess as Jogo; the app multiplies VL_APOSTA back by guesses and repetitions.
    private fun jogo(p: Map<*, *>): Map<String, Any?> {
        val guesses = items(p["J"])
        val repeat = num(p["R"]).toInt().coerceAtLeast(1)
        return mapOf(
            "ID_MODALIDADE" to p["M"], "NR_REPETICAO" to repeat, "DS_PALPITE" to guesses,
            "IN_PREMIO" to maps(p["E"]).map { mapOf("PR" to num(it["PR"]).toInt(), "VU" to num(it["VU"]), "VT" to num(it["VT"])) },
            "VL_APOSTA" to num(p["V"]) / (guesses.size.coerceAtLeast(1) * repeat)
        )
    }

    private fun preBilhete(p: Map<*, *>) = maps(data["pre_bilhetes"])
        .firstOrNull { it["codigo"].toString().equals(p["codigo_pre_bilhete"]?.toString()?.trim(), ignoreCase = true) }
        ?.get("BILHETE") ?: emptyList<Any>()

    /**
     * The prize of a ticket, null while its draw has no result. Kept simple on purpose: for each guess
     * and each prize code chosen for it, the guess hits when every one of its numbers (split at '.' or
     * '-', else QT_DIG_PALP digits each) equals the ending, of the same length, of a drawn number at one
     * of the positions the code covers (1 to 9 itself, 0 or 10 the tenth, two digits a range: 15 = 1st
     * to 5th). A hit pays the stake per guess and code (V / (guesses × codes), as the app's RP08 limit
     * check splits it) times the modality's quotation for that code (VL_COT at its index in CD_PREM).
     */
    private fun prize(t: Ticket): Double? {
        val drawn = result(t.lot, t.drawDate) ?: return null
        var sum = 0.0
        for (p in t.palpites) {
            val mod = modality(p["M"].toString(), null) ?: continue
            val guesses = items(p["J"]).map { it.toString() }
            val codes = maps(p["E"]).map { num(it["PR"]).toInt() }
                .ifEmpty { items(mod["CD_PREM"]).take(1).map { num(it).toInt() } }
            val unit = num(p["V"]) / (guesses.size * codes.size).coerceAtLeast(1)
            for (guess in guesses) for (code in codes) {
                val numbers = numbers(guess, num(mod["QT_DIG_PALP"]).toInt())
                val at = positions(code).mapNotNull { drawn.getOrNull(it - 1) }
                if (numbers.isNotEmpty() && numbers.all { n -> at.any { it.endsWith(n) } }) sum += unit * quotation(mod, code)
            }
        }
        return round2(sum)
    }

    private fun numbers(guess: String, digits: Int) = when {
        guess.contains('-') || guess.contains('.') -> guess.split('-', '.')
        digits in 1 until guess.length -> guess.chunked(digits)
        else -> listOf(guess)
    }.filter { it.isNotEmpty() }

    private fun positions(code: Int): IntRange = when {
        code == 0 || code == 10 -> 10..10
        code < 10 -> code..code
        else -> code.toString().first().digitToInt()..code.toString().last().digitToInt().let { if (it == 0) 10 else it }
    }

    private fun quotation(mod: Map<*, *>, code: Int): Double {
        val cot = items(mod["VL_COT"]).map { num(it) }
        return cot.getOrNull(items(mod["CD_PREM"]).indexOfFirst { num(it).toInt() == code }) ?: cot.lastOrNull() ?: 0.0
    }

    // The drawn numbers of a lottery on a date; the data file keys them by day offset from today.
    private fun result(lot: Int, date: LocalDate): List<String>? {
        val day = ChronoUnit.DAYS.between(today(), date)
        return maps(data["results"]).firstOrNull { num(it["lot"]).toInt() == lot && num(it["day"]).toLong() == day }
            ?.let { r -> items(r["prizes"]).map { it.toString() } }
    }

    // {id_terminal_baixa, id_terminal, nr_jogo, dt_aposta ddMMyyyyHHmmss, id_regiao, in_operacao
    // "Consulta"|"Pgto", pix_tipo, pix_chave} -> VerificaPremioResponse; "Pgto" records the payment.
    private fun verificarPremio(p: Map<*, *>): Map<String, Any?> {
        val day = runCatching { LocalDate.parse(p["dt_aposta"].toString().take(8), DMY) }.getOrNull()
        val t = findTicket(p["id_terminal"], p["nr_jogo"], day) ?: return fail("Bilhete não encontrado!")
        val valor = prize(t)
        var paid = payments.firstOrNull { it["nrJogo"] == t.nrJogo }
        if (p["in_operacao"] == "Pgto") {
            if (paid != null) return fail("Prêmio já foi pago!")
            if (valor == null || valor <= 0) return fail("Bilhete sem prêmio a pagar!")
            paid = mutableMapOf(
                "id" to ++sequence, "nrJogo" to t.nrJogo, "terminal" to terminalId,
                "terminalBaixa" to p["id_terminal_baixa"]?.toString(), "valor" to valor,
                "pixTipo" to p["pix_tipo"]?.toString(), "pixChave" to p["pix_chave"]?.toString(), "dt" to now()
            )
            payments += paid
        }
        val onde = when {
            valor == null -> "Aguardando resultado do sorteio."
            valor <= 0 -> "Bilhete não premiado."
            paid != null -> "Pago no terminal ${paid["terminalBaixa"]} em ${(paid["dt"] as LocalDateTime).format(DATE_TIME)}"
            else -> null
        }
        return ok(mapOf(
            "ID_MOVIMENTO" to t.movimento, "VL_PREMIO" to (valor ?: 0.0), "JA_RECEBEU" to (paid != null),
            "ONDE_RECEBEU" to onde, "ID_RECEBIMENTO_PREMIO_REV" to paid?.get("id"),
            "IN_PERMITE_BAIXAR_PREMIO" to (valor != null && valor > 0 && paid == null), "ID_DEPOSITO_PREMIO" to null,
            "PIX_KEY" to paid?.get("pixChave"), "PIX_TIPO" to paid?.get("pixTipo"), "ID_AGENCIA_ORIGEM" to terminalId
        ))
    }

    private class Totals(val count: Int, val sales: Double, val prizes: Double, val settled: Double, val credit: Double) {
        // What the terminal owes: its sales and the credit it sold, less the prizes it paid out and what
        // it already settled (cash with expenses, PIX once paid).
        val balance get() = sales + credit - prizes - settled
    }

    private fun totals(from: LocalDate, to: LocalDate): Totals {
        fun within(dt: Any?) = (dt as LocalDateTime).toLocalDate().let { !it.isBefore(from) && !it.isAfter(to) }
        val sold = tickets.filter { within(it.betTime) }
        return Totals(
            sold.size, sold.sumOf { it.total },
            payments.filter { within(it["dt"]) }.sumOf { num(it["valor"]) },
            settlements.filter { within(it["dt"]) && it["status"] == "Pago" }.sumOf { num(it["valor"]) + num(it["despesa"]) },
            credits.filter { within(it["dt"]) }.sumOf { num(it["valor"]) }
        )
    }

    // tipo "extrato" {data, data_final, crc} -> ImpressaoData; "bonus"|"cotacao"|"fita" {data,
    // id_promotor, senha} -> Impressao (the tape asks for the promoter's password).
    private fun extrato(p: Map<*, *>): Map<String, Any?> {
        val from = runCatching { LocalDate.parse(p["data"].toString(), DATE) }.getOrNull() ?: return fail("Data inválida!")
        return when (val tipo = p["tipo_extrato"]?.toString()) {
            "extrato" -> {
                val to = runCatching { LocalDate.parse(p["data_final"].toString(), DATE) }.getOrDefault(from)
                val t = totals(from, to)
                cached(title("EXTRATO") + listOf(
                    text("TERMINAL: $terminalId"), text("PERÍODO: ${from.format(DATE)} a ${to.format(DATE)}"), RULE,
                    text("APOSTAS: ${t.count}"), text("VENDAS: ${money(t.sales)}"),
                    text("PRÊMIOS PAGOS: ${money(t.prizes)}"), text("PRÉ-ACERTOS: ${money(t.settled)}"),
                    text("CRÉDITOS VENDIDOS: ${money(t.credit)}"), RULE, text("SALDO: ${money(t.balance)}", bold = true)
                ), p["crc"])
            }
            "cotacao" -> ok(impressao(title("LISTA DE COTAÇÃO") + products.flatMap { prod ->
                listOf(RULE, text(prod["DS_PROD"].toString(), "center", true)) + maps(prod["MODAL"]).flatMap { mod ->
                    listOf(text(mod["DS_MODAL"].toString(), bold = true)) + items(mod["CD_PREM"]).map {
                        val code = num(it).toInt()
                        text("  ${label(code)} prêmio: ${plain(quotation(mod, code))}x")
                    }
                }
            }))
            "bonus" -> {
                val pct = num(data["bonus_percentual"])
                val sales = totals(from, from).sales
                ok(impressao(title("EXTRATO DE BÔNUS") + listOf(
                    text("TERMINAL: $terminalId"), text("DATA: ${from.format(DATE)}"), RULE,
                    text("VENDAS: ${money(sales)}"), text("BÔNUS (${plain(pct)}%): ${money(sales * pct / 100)}", bold = true)
                )))
            }
            "fita" -> {
                if (!promoterOk(p)) return fail("Promotor ou senha inválidos!")
                val day = settlements.filter { (it["dt"] as LocalDateTime).toLocalDate() == from }
                ok(impressao(title("FITA DE PRÉ-CAIXA") + listOf(
                    text("TERMINAL: $terminalId"), text("PROMOTOR: ${p["id_promotor"]}"), text("DATA: ${from.format(DATE)}"), RULE
                ) + day.map {
                    val despesa = num(it["despesa"]).let { d -> if (d > 0) " (despesa ${money(d)})" else "" }
                    text("${(it["dt"] as LocalDateTime).format(TIME)} ${it["tipo"]} ${it["status"]} ${money(num(it["valor"]))}$despesa")
                } + listOf(RULE, text("TOTAL PAGO: ${money(day.filter { it["status"] == "Pago" }.sumOf { num(it["valor"]) })}", bold = true))))
            }
            else -> fail("Tipo de extrato desconhecido: $tipo")
        }
    }

    private fun label(code: Int) = positions(code).let { if (it.first == it.last) "${it.first}º" else "${it.first}º ao ${it.last}º" }

    // {data: today's day of year minus the chosen one, lot (0 = all), crc} -> ImpressaoData.
    private fun resultados(p: Map<*, *>): Map<String, Any?> {
        val diff = num(p["data"]).toInt()
        val today = today()
        // The app leaves the year out of the difference; undone the same way (a negative day of year
        // falls in the year before).
        val date = runCatching {
            val doy = today.dayOfYear - diff
            if (doy >= 1) today.withDayOfYear(doy) else today.minusYears(1).let { it.withDayOfYear(it.lengthOfYear() + doy) }
        }.getOrElse { today.minusDays(diff.toLong()) }
        val id = num(p["lot"]).toInt()
        val lots = if (id == 0) allLotteries() else listOfNotNull(lottery(id))
        if (lots.isEmpty()) return fail("Loteria $id não encontrada!")
        return cached(title("RESULTADOS") + text("DATA: ${date.format(DATE)}") + lots.flatMap { lot ->
            val drawn = result(num(lot["ID_LOT"]).toInt(), date)
            listOf(RULE, text(lot["DS_LOT"].toString(), bold = true)) +
                (drawn?.mapIndexed { i, n -> text("${i + 1}º PRÊMIO: $n") } ?: listOf(text("Sem resultado")))
        }, p["crc"])
    }

    // ImpressaoData: dados left out when the app already holds this crc.
    private fun cached(lines: List<Map<String, Any?>>, crc: Any?): Map<String, Any?> {
        val current = code(JSON.writeValueAsString(lines))
        return ok(mapOf("dados" to if (crc?.toString() == current) null else impressao(lines), "crc" to current))
    }

    // ResumoDiaModel of today's tickets; the date goes as epoch milliseconds, which Jackson reads as Date.
    private fun resumo(): Map<String, Any?> {
        val sold = tickets.filter { it.betTime.toLocalDate() == today() }
        return ok(mapOf(
            "dataEmissao" to now().atZone(zone).toInstant().toEpochMilli(), "terminal" to terminalId,
            "quantidade" to sold.size, "valorTotal" to round2(sold.sumOf { it.total })
        ))
    }

    private fun promoterOk(p: Map<*, *>) = maps(data["promotores"]).any {
        it["id"].toString() == p["id_promotor"]?.toString()?.trim() && it["senha"] == md5(p["senha"]?.toString() ?: "")
    }

    // {id_promotor, senha, valor, valor_despesa} -> Impressao receipt; the app rewrites lines[3] ("1a Via").
    private fun preAcertoDinheiro(p: Map<*, *>): Map<String, Any?> {
        if (!promoterOk(p)) return fail("Promotor ou senha inválidos!")
        val valor = round2(num(p["valor"]))
        val despesa = round2(num(p["valor_despesa"]))
        if (valor <= 0 || despesa < 0) return fail("Valor inválido!")
        val now = now()
        val id = "PA%06d".format(++sequence)
        settlements += mutableMapOf(
            "id" to id, "tipo" to "DINHEIRO", "valor" to valor, "despesa" to despesa,
            "promotor" to p["id_promotor"].toString(), "status" to "Pago", "dt" to now
        )
        return ok(impressao(title("PRÉ-ACERTO") + listOf(
            text("1a Via", "center"), text("TERMINAL: $terminalId"), text("PROMOTOR: ${p["id_promotor"]}"),
            text("DATA: ${now.format(DATE_TIME)}"), text("CÓDIGO: $id"), RULE, text("VALOR: ${money(valor)}", bold = true),
            text("DESPESA: ${money(despesa)}"), text("SALDO ATUAL: ${money(totals(LocalDate.MIN, LocalDate.MAX).balance)}")
        )))
    }

    // {valor} -> PixModel; it stays "Pendente" until StandInServer.markPixPaid.
    private fun preAcertoPix(p: Map<*, *>): Map<String, Any?> {
        val valor = round2(num(p["valor"]))
        if (valor <= 0) return fail("Valor inválido!")
        val id = "PX%06d".format(++sequence)
        settlements += mutableMapOf(
            "id" to id, "tipo" to "PIX", "valor" to valor, "despesa" to 0.0, "promotor" to null,
            "status" to "Pendente", "dt" to now()
        )
        return ok(mapOf("id" to id, "pixCod" to pixCode(id, valor)))
    }

    private fun validarPix(p: Map<*, *>): Map<String, Any?> {
        val pix = settlements.firstOrNull { it["id"] == p["id"]?.toString() && it["tipo"] == "PIX" } ?: return fail("PIX não encontrado!")
        return ok(mapOf("status" to pix["status"], "valor" to pix["valor"]))
    }

    // A copy-and-paste PIX code (EMV tag-length-value fields with the payee, value and id, CRC16 last).
    private fun pixCode(id: String, valor: Double): String {
        fun f(tag: String, v: String) = tag + v.length.toString().padStart(2, '0') + v
        val pix = data["pix"] as Map<*, *>
        val body = f("00", "01") + f("26", f("00", "br.gov.bcb.pix") + f("01", pix["chave"].toString())) +
            f("52", "0000") + f("53", "986") + f("54", "%.2f".format(Locale.US, valor)) + f("58", "BR") +
            f("59", pix["nome"].toString()) + f("60", pix["cidade"].toString()) + f("62", f("05", id)) + "6304"
        var crc = 0xFFFF
        for (b in body.toByteArray()) {
            crc = crc xor ((b.toInt() and 0xFF) shl 8)
            repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
        }
        return body + "%04X".format(crc and 0xFFFF)
    }

    // {VLR_CREDITO, NR_DDI, NR_DDD, NR_TELEFONE} -> BilheteVendaCredito with a computed access code.
    private fun venderCredito(p: Map<*, *>): Map<String, Any?> {
        val valor = round2(num(p["VLR_CREDITO"]))
        if (valor <= 0) return fail("Valor do crédito inválido!")
        if (p["NR_TELEFONE"]?.toString().isNullOrBlank()) return fail("Telefone inválido!")
        val phone = listOf("NR_DDI", "NR_DDD", "NR_TELEFONE").joinToString("") { p[it].toString() }
        val now = now()
        val seq = ++sequence
        val hash = CRC32().apply { update("$terminalId|$seq|$phone|$valor|$now".toByteArray()) }.value
        val codigo = "%012d".format(hash % 1_000_000_000L * 1000 + seq % 1000).chunked(4).joinToString("-")
        credits += mapOf("id" to seq, "codigo" to codigo, "valor" to valor, "telefone" to phone, "dt" to now)
        return ok(mapOf("ter" to terminalId, "dt" to now.format(DATE_TIME), "codigo_acesso" to codigo, "vl" to valor))
    }
}

private val JSON = ObjectMapper()
private val DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy")
private val DATE_TIME = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")
private val TIME = DateTimeFormatter.ofPattern("HH:mm")
private val ARMY = DateTimeFormatter.ofPattern("yyMMddHHmmss")
private val YMD = DateTimeFormatter.ofPattern("yyMMdd")
private val DMY = DateTimeFormatter.ofPattern("ddMMyyyy")
private val RULE: Map<String, Any?> = mapOf("line" to true)

// Numbers arrive as any msgpack number (Float from the app's Float fields) or text.
private fun num(v: Any?): Double = when (v) {
    is Float -> v.toString().toDouble()
    is Number -> v.toDouble()
    else -> v?.toString()?.trim()?.replace(',', '.')?.toDoubleOrNull() ?: 0.0
}

private fun items(v: Any?): List<Any?> = (v as? List<*>).orEmpty()

private fun maps(v: Any?): List<Map<*, *>> = items(v).filterIsInstance<Map<*, *>>()

private fun round2(v: Double) = if (v.isFinite()) BigDecimal(v.toString()).setScale(2, RoundingMode.HALF_EVEN).toDouble() else 0.0

private fun plain(v: Double) = if (v % 1.0 == 0.0) "%.0f".format(v) else "%.2f".format(Locale("pt", "BR"), v)

private fun money(v: Double) = "R$ " + "%,.2f".format(Locale("pt", "BR"), v)

private fun army(t: LocalDateTime) = t.format(ARMY).toLong()

private fun code(s: String) = "%08X".format(CRC32().apply { update(s.toByteArray()) }.value)

private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02X".format(it) }

private fun newToken() = UUID.randomUUID().toString().replace("-", "").uppercase()

private fun ok(d: Any?): Map<String, Any?> = mapOf("s" to true, "m" to "ok", "d" to d)

private fun fail(m: String): Map<String, Any?> = mapOf("s" to false, "m" to m, "d" to null)

// Linha: text lines (mono or bold), rules, and the logo image the app prints at the top.
private fun text(s: String, align: String = "left", bold: Boolean = false, size: Float = 24f): Map<String, Any?> =
    mapOf("text" to s, "align" to align, "fontType" to if (bold) "bold" else "mono", "fontSize" to size)

private fun title(s: String) = listOf(mapOf("img" to "logo"), RULE, text(s, "center", true, 28f))

private fun impressao(lines: List<Map<String, Any?>>) = mapOf("lines" to lines)
