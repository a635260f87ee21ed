package com.app.revenda.ui.pagamento_premios

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import com.app.revenda.R
import com.journeyapps.barcodescanner.CaptureManager
import com.journeyapps.barcodescanner.DecoratedBarcodeView

class CustomScannerActivity : Activity(), DecoratedBarcodeView.TorchListener {

    private var capture: CaptureManager? = null
    private var barcodeScannerView: DecoratedBarcodeView? = null
    /**
     * Holds the torch state last requested by switchFlashlight. The torch callbacks below do not
     * update it.
     */
    var isFlashlightOn = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcodescan)

        barcodeScannerView = findViewById(R.id.zxing_barcode_scanner)
        // This activity receives the onTorchOn and onTorchOff callbacks.
        barcodeScannerView!!.setTorchListener(this)
        // The scanner view must already be found, because CaptureManager is bound to it here.
        // Passing savedInstanceState lets the capture restore its state when the activity is
        // recreated.
        capture = CaptureManager(this, barcodeScannerView!!)
        capture!!.initializeFromIntent(this.intent, savedInstanceState)
        // This starts decoding.
        capture!!.decode()

        // Verifica se o dispositivo tem um flash e esconde o botão se não tiver
        if (hasFlash()) {
            findViewById<ImageButton>(R.id.ib_flashLight).setOnClickListener {
                switchFlashlight()
            }
        } else {
            findViewById<ImageButton>(R.id.ib_flashLight).visibility = View.GONE
        }
    }

    // Verifica se o dispositivo tem um flash
    private fun hasFlash(): Boolean {
        return applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
    }

    // Alterna o estado da lanterna
    private fun switchFlashlight() {
        if (isFlashlightOn) {
            // Desliga a lanterna
            barcodeScannerView!!.setTorchOff()
            isFlashlightOn = false
        } else {
            // Liga a lanterna
            barcodeScannerView!!.setTorchOn()
            isFlashlightOn = true
        }
    }

    // Métodos de callback para a lanterna
    override fun onTorchOn() {
        // Callback quando a lanterna é ligada
    }

    override fun onTorchOff() {
        // Callback quando a lanterna é desligada
    }

    /**
     * Each lifecycle call is forwarded to capture. The !! assumes onCreate has completed, since
     * capture is only assigned there.
     */
    override fun onDestroy() {
        super.onDestroy()
        capture!!.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        capture!!.onPause()
    }

    override fun onResume() {
        super.onResume()
        capture!!.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        capture!!.onSaveInstanceState(outState)
    }
}
