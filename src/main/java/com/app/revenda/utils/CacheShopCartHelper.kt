/*
 * Saves a serialized cart string with its save time in private shared preferences, and rebuilds it
 * into an ApostaUnico when it is read back within three hours. A companion-level processing flag
 * is raised while getCache restores items, and setCache writes nothing while it is set. getCache
 * reads the JSON and matches each cached bilhete and palpite to a Produto, Modalidade and Loteria
 * from loadProdutosRealm, then adds them to the cart. Any missing piece throws, is logged, and the
 * finally block clears the flag. Expired entries are removed through deleteCache.
 */
package com.app.revenda.utils

import android.content.Context
import android.util.Log
import com.app.revenda.data.models.ApostaUnico
import com.app.revenda.data.models.ApostaUnicoCache
import com.app.revenda.data.models.Produto
import com.app.revenda.ui.main.MainActivity
import java.util.Date

class CacheShopCartHelper {
    companion object {
        private const val SHOP_CART_KEY   = "SHOP_CART_KEY"
        private const val ID_KEY          = "SHOP_CART"
        private const val ID_TIME         = "SHOP_TIME"

        /**
         * Shared by every caller of the companion; setCache checks it and skips the write while it
         * is true.
         */
        private var processing            : Boolean = false

        /**
         * Stores data with the current epoch milliseconds, which is the time getCache measures the
         * three-hour window from; apply() writes in the background.
         */
        fun setCache(context: MainActivity, data: String){
            if(getProcessing()) return

            val pref = context.getSharedPreferences(SHOP_CART_KEY, Context.MODE_PRIVATE)
            with(pref.edit()){
                putString(ID_KEY, data)
                val timeLong = Date().time
                putLong(ID_TIME, timeLong)
                apply()
            }
        }
        /**
         * Removes both keys, so a later getCache sees time 0 and treats the cache as expired.
         */
        fun deleteCache(context: Context) {
            val pref = context.getSharedPreferences(SHOP_CART_KEY, Context.MODE_PRIVATE)
            with(pref.edit()){
                remove(ID_KEY)
                remove(ID_TIME)
                apply()
            }
        }

        fun setProcessando(){
            setProcessing(true)
        }
        fun setNaoProcessando(){
            setProcessing(false)
        }

        fun getProcessing() = processing

        fun setProcessing(isProcessing: Boolean){
            processing = isProcessing
        }

        /**
         * Fills apostaUnica in place instead of returning a result. Saved at T and read at T+2h,
         * diff is 7,200,000, below 10,800,000, so the cart is restored; at T+4h the entry is
         * deleted. With nothing saved, timeCache defaults to 0, so diff is huge and the else
         * branch runs.
         */
        fun getCache(context: Context, apostaUnica: ApostaUnico){
            try {
                val pref= context.getSharedPreferences(SHOP_CART_KEY, Context.MODE_PRIVATE)
                val data = pref.getString(ID_KEY, "")
                val timeCache = pref.getLong(ID_TIME, 0)
                val diff = (Date().time - timeCache)
                // cache expires after three hours
                if(diff < 10800000){
                    setProcessando()
                    // An empty string is the default for a missing key, so there is nothing to
                    // restore.
                    if(data.equals("")){
                        setNaoProcessando()
                        return
                    }
                    val cacheApostaUnico = (data?: throw NullPointerException()).fromJSON(ApostaUnicoCache::class.java)
                    // If products cannot be loaded, this clears the flag and returns without
                    // adding anything.
                    val produtosRealm = loadProdutosRealm() ?: return setNaoProcessando()

                    apostaUnica.idUnico = cacheApostaUnico?.idUnico
                    apostaUnica.idBilheteUnico = cacheApostaUnico?.idBilheteUnico ?: throw NullPointerException()
                    apostaUnica.idHistorico = cacheApostaUnico?.idHistorico
                    apostaUnica.version = cacheApostaUnico?.version ?: ""

                    for(bilhete in cacheApostaUnico?.bilhetes ?: throw NullPointerException()) {
                        for(palpite in bilhete?.palpites ?: throw NullPointerException()){
                            // first throws when no loaded product matches the cached idProduto;
                            // the catch then ends the restore, leaving any palpites already added
                            // in apostaUnica.
                            val produto = produtosRealm.first {
                                it.idProduto == palpite.idProduto
                            }
                            // If modalidades is null this yields null, and the null check below
                            // then aborts the restore.
                            val modalidade = produto.modalidades?.first {
                                it.idModalidade == palpite.idModalidade
                            }
                            val loteria = produto.loterias?.first {
                                it.idLoteria == bilhete.idLoteria
                            }

                            val vlPalpite = palpite.valorPalpite
                            val premios = palpite.premios
                            modalidade ?: throw NullPointerException()
                            val nrRepeticao = palpite.nrRepeticao
                            val numeros =palpite.numeros
                            val operacao = palpite.operacao
                            val palpiteUnico = ApostaUnico.PalpiteUnico(vlPalpite, premios, produto, modalidade, nrRepeticao, numeros, operacao)

                            val idModalidade = palpite.idModalidade
                            val dataApostaAgendamento = bilhete.dataApostaAgendamento
                            loteria ?: throw NullPointerException()
                            val listLoteria = listOf(loteria)

                            // Each palpite is added with a one-item lottery list and grouped by
                            // lottery.
                            apostaUnica.addPalpite(produto, idModalidade, dataApostaAgendamento,listLoteria,palpiteUnico, agruparPorLoteria = true)
                        }
                    }
                }else{
                    deleteCache(context)
                    setNaoProcessando()
                }
            } catch (e: Exception){
                // Every failure above ends here, and is only logged.
                Log.d("CacheShopCart", e.message ?: "lixo")
            }finally {
                // Runs after every path, including the early returns and the expired branch, so
                // the flag never stays set.
                setNaoProcessando()
            }
        }


        /**
         * Turns any exception from StartupDataHelper.loadProdutos into null, so getCache can stop
         * quietly.
         */
        private fun loadProdutosRealm(): List<Produto>? {
            return try {
                StartupDataHelper.loadProdutos()
            } catch (e: Exception) {
                Log.d("Erro leitura", e.message.toString())
                null
            }
        }

    }
}
