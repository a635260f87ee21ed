/*
 * Computes factors for a bet's value from the typed numbers, a Modalidade and a premio code. Each
 * method checks for a tag in tipoCalculoVlPalpite and returns 1 when the tag is absent, so callers
 * can multiply the results. When the tag list is null, contains gives null and null != false is
 * true, so the calculation runs.
 */
package com.app.revenda.utils

import com.app.revenda.data.models.Modalidade

class CalculationHelper(val numeros: List<String>, val modalidade: Modalidade, val premio : Int) {

	/**
	 * Sums the combinations of each number's digit pairs, taken qtMinCaracteresPalpite/2 at a
	 * time, then applies the x3 and prize-range factors.
	 */
	fun porCombinacoes(): Int {

		var total = 0

		if (modalidade.tipoCalculoVlPalpite?.contains("combinacoes") != false) {
			numeros.forEach {
				total += CombinacaoHelper.combinacao(it.length / 2, modalidade.qtMinCaracteresPalpite / 2)
			}
		} else
			return 1

		if(modalidade.tipoCalculoVlPalpite?.contains("porMultiplicadorX3") != false){
			total *= 3
		}

		// Reads premio as a first-to-last digit range. For example, 15 gives 5-1=4, so
		// totalPremios is 5. Multiples of ten count the last digit as 10, so 30 gives 10-3=7 and
		// totalPremios is 8.
		val difUnidadeDezena =
				if(premio != 10 && premio != 20 && premio != 30 && premio != 40 && premio != 50 && premio != 60 && premio != 70 && premio != 80 && premio != 90)
					premio.toString().last().toString().toInt() - premio.toString().first().toString().toInt()
				else
					10 - premio.toString().first().toString().toInt()

		val totalPremios = 1 + difUnidadeDezena
		if(modalidade.tipoCalculoVlPalpite?.contains("multiplicaPor10") != false){
			// Multiplies only when the prize range is larger than the pairs per guess.
			if(totalPremios > modalidade.qtMinCaracteresPalpite / 2){
				total *= CombinacaoHelper.combinacao(totalPremios, modalidade.qtMinCaracteresPalpite / 2)
			}
		}
		return total
	}

	fun porInversoes(): Int {

		var total = 0

		if (modalidade.tipoCalculoVlPalpite?.contains("inversoes") != false) {
			numeros.forEach {

				total += CombinacaoHelper.inversoes(it, modalidade.qtMinCaracteresPalpite)

			}
		} else
			return 1

		return total

	}

	/**
	 * Adds the inversions of every number for each length in qtMinCaracteres.
	 */
	fun porInversoes2Modalidades(qtMinCaracteres: List<Int>): Int {

		var total = 0

		if (modalidade.tipoCalculoVlPalpite?.contains("inversoes2Modalidades") != false) {
			qtMinCaracteres.forEach {s ->
				numeros.forEach {
					total += CombinacaoHelper.inversoes(it, s)
				}
			}
		} else
			return 1

		return total

	}

	fun porCombinacaoComRepeticoes(): Int {
		var fatorial = 0

		if (modalidade.tipoCalculoVlPalpite?.contains("combinacaoComRepeticoes") != false) {
			numeros.forEach {
				fatorial += CombinacaoHelper.combinacaoComRepeticao(it, modalidade.qtMinCaracteresPalpite)
			}
		} else
			return 1

		return fatorial
	}

	/**
	 * The same range count as totalPremios, so 15 gives 5.
	 */
	fun porPremio(): Int {
		if(modalidade.tipoCalculoVlPalpite?.contains("vlPremioSeparado") != false){
			val premios = if(premio != 10 && premio != 20 && premio != 30 && premio != 40 && premio != 50 && premio != 60 && premio != 70 && premio != 80 && premio != 90)
				premio.toString().last().toString().toInt() - premio.toString().first().toString().toInt() + 1
			else
				10 - premio.toString().first().toString().toInt() + 1

			return premios
		} else
			return 1
	}

	fun porMultiplicador(): Int {
		// first throws when no tag matches, giving ""; a null list gives null.
		val tagMultiplicador = try { modalidade.tipoCalculoVlPalpite?.first { s -> s.contains("vlMultiplicadorX") } }catch (e: Exception){""}
		// Keeps only the digits, so "vlMultiplicadorX3" becomes 3, while an empty string fails
		// toInt and the method returns 1.
		val mult = "[^0-9]".toRegex().replace(tagMultiplicador ?: "", "")
		return try { mult.toInt() } catch (e: Exception) { 1 }
	}

	fun porQtdPalpiteDigitado(): Int {
		if(modalidade.tipoCalculoVlPalpite?.contains("qtdPalpiteDigitado") != false){
			return numeros.count()
		} else
			return 1
	}

}
