package com.app.revenda.utils

/**
 * Duplicates share the first occurrence's rotation. Each string is parsed as a decimal number, so
 * every value must be a digit's char code or toInt throws.
 */
fun Collection<Int>.combined(): List<Int> {
	val mappedList = this.map {
		val index = this.indexOf(it)
		// Rotation of the collection starting at this element, each value taken as a char code
		(arrayOf<Int>() + (this.drop(index) + this.take(index))).map { value -> value.toChar() }.joinToString("")
	}
	return (mappedList + (mappedList.map{ it.toCharArray().reversed().joinToString("")})).map { it.toInt() }
}
