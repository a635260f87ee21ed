/*
 * Turns prize position numbers into ordinal labels, either for one value or for a comma-joined
 * list.
 */
package com.app.revenda.utils

internal class PremioFormatHelper {
    companion object {
        fun formatPremio(premio: Int): String {
            if (premio >= 10) {
                if (
                    premio == 10 ||
                    premio == 20 ||
                    premio == 30 ||
                    premio == 40 ||
                    premio == 50 ||
                    premio == 60 ||
                    premio == 70 ||
                    premio == 80 ||
                    premio == 90
                ) {
                    // A multiple of ten is read as a range ending at the tenth place, e.g. 30
                    // gives "3º ao 10º".
                    return "${premio.toString()[0]}º ao 10º"
                }

                // The two digits become the range bounds, e.g. 15 gives "1º ao 5º"; for
                // three-digit values only the first two digits are used.
                return "${premio.toString()[0]}º ao ${premio.toString()[1]}º"
            }

            if (premio == 0) {
                // Zero stands for the tenth place.
                return "10º"
            }

            return "${premio}º"
        }

        /**
         * The default index -1 formats the whole list, e.g. [3, 15] gives "3º, 1º ao 5º"; any
         * other index must be within the list.
         */
        fun formatPremio(premios: List<Int>, index: Int = -1): String {
            if (index != -1) {
                return formatPremio(premios[index])
            }

            return premios.joinToString(", ") {
                formatPremio(it)
            }
        }
    }
}
