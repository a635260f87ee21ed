// Stand-in for ConfigPrint of the Gertec device library (the POS's built-in printer SDK).
package com.app.revenda.printer.gertec

/**
 * Print settings handed to [GertecPrinter.setConfigImpressao]. The app only uses the defaults, so
 * it carries none.
 */
class ConfigPrint
