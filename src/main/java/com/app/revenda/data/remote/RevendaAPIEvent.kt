/*
 * Names each remote operation and keeps the string that identifies it in eventId.
 */
package com.app.revenda.data.remote

/**
 * eventId values come in two shapes, bare names such as "auth" and slash paths such as
 * "/sgd/resumo-dia". Kotlin's generated valueOf looks up the constant names exactly as written
 * here, never eventId, so it needs "apostar" and not "aposta".
 */
enum class RevendaAPIEvent(val eventId: String) {
    terminalAuth("auth"),
    onIsNewDeviceConection("/terminal/onIsNewDeviceConection"),
    onOtherDeviceConection("/terminal/onOtherDeviceConection"),
    atualizarToken("token"),
    apostar("aposta"),
    getSorteios("/aposta/sorteios"),
    buscaBilhete("busca_bilhete"),
    buscaPreBilhete("busca_pre_bilhete"),
    getTermosUso("/aposta/termos_uso"),
    getResultados("result"),
    verificarPremioBilhete("/aposta/verificarPremioBilhete"),
    efetuarPagamentoPremio("/aposta/efetuarPagamentoPremio"),
    resumoDia("/sgd/resumo-dia"),
    buscarExtrato("extrato"),
    venderCredito("/sgd/venderCredito"),
    getTransacoesPendentes("/sgd/transacoesPendentes"),
    getSaldoAtual("/sgd/getSaldoAtual"),
    enviarPreAcertoDinheiro("/sgd/enviarPreAcertoDinheiro"),
    enviarPreAcertoPix("/sgd/enviarPreAcertoPix"),
    validarPreAcertoPix("/sgd/validarPreAcertoPix"),
    getCotacaoModalidades("/aposta/cotacao-modalidades"),
    getStartupInfo("dataN"),
    getStartupInfoNovo("/aposta/getStartupInfoNovo"),
    alterarSenhaTerminal("/sgd/alterarSenhaTerminal"),
    checkSerialBugado("/sgd/checkSerialBugado");
}
