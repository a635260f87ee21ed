/*
 * Builds a settings screen inside MainActivity with app update and progress, logo image refresh, a
 * notification sound picker, data clearing and Bluetooth printer choice. onViewCreated wires every
 * button, then fills the sound spinner and prepares the printer section. BluetoothPrinter calls
 * back into onListBluetooth to fill the printer spinner and into onBluetoothConnected after a
 * connection attempt. btChosenDevice links the spinner's selection listener to the save button. A
 * hidden click sequence on the logo and the version text, counted in imageClick and versionClick,
 * opens AdminActivity.
 */
package com.app.revenda.ui.about

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.app.revenda.R
import com.app.revenda.printer.BluetoothPrinter
import com.app.revenda.ui.login.AdminActivity
import com.app.revenda.ui.main.MainActivity
import com.app.revenda.utils.ConfigUtils
import com.app.revenda.utils.CustomImageHelper
import com.app.revenda.utils.DeviceUtils
import com.app.revenda.utils.SaveInfoHelper
import com.app.revenda.utils.SoundHelper
import com.app.revenda.utils.UpdateHelper

import org.jetbrains.anko.toast

@Suppress("DEPRECATION")
class AboutFragment : Fragment() {

    private lateinit var parentActivity: MainActivity
    /**
     * Device picked in the printer spinner; null while "- Nenhum -" is selected or before any list
     * arrives. The save button and onBluetoothConnected both read it.
     */
    var btChosenDevice: BluetoothDevice? = null
    /**
     * Progress counters for the hidden admin sequence in tratarClicks; a click out of order resets
     * the matching counter to 0.
     */
    var imageClick = 0
    var versionClick = 0

    companion object {
        /**
         * Declared as a getter, so every access creates a new fragment instead of returning a
         * shared one.
         */
        val startInstance: AboutFragment
            get() = AboutFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws ClassCastException unless the host is MainActivity; parentActivity is
        // then used for toasts, stored config and runOnUiThread.
        parentActivity = activity as MainActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_about, container, false)
    }



    /**
     * Runs the UI work through runOnUiThread because the callback may arrive off the main thread.
     * It re-enables the controls disabled before connectDevice, while they are still shown. The
     * MAC is saved only on a successful connection.
     */
    fun onBluetoothConnected(flag:Boolean){
        parentActivity.runOnUiThread {
            view?.findViewById<Spinner>(R.id.sp_itens_bluetooth)?.isEnabled=true
            view?.findViewById<Button>(R.id.bt_bluetooth)?.isEnabled=true
            if(flag){
                // The !! holds because the spinner stays disabled from the connectDevice call
                // until this callback, so the selection cannot be cleared in between.
                ConfigUtils.saveBluetoothPrinterMAC(parentActivity, btChosenDevice!!.address)
                parentActivity.toast("Conectado a impressora")
            }else{
                parentActivity.toast("Problema para conectar na impressora")
            }
        }
    }

    fun onListBluetooth(listBT:List<BluetoothDevice>){
        var btNames: List<String> = emptyList()
        // Position 0 is this placeholder, so spinner position p stands for listBT[p-1]; devices
        // without a name are listed by their address.
        btNames+="- Nenhum -"
        listBT.forEach {
            btNames+=it.name ?: it.address
        }
        val aa = ArrayAdapter(activity!!, android.R.layout.simple_spinner_item, btNames)

        // The listener is attached before the adapter, so the selection made below already updates
        // btChosenDevice.
        view!!.findViewById<Spinner>(R.id.sp_itens_bluetooth).onItemSelectedListener = object :
            AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                if(position>0){
                    btChosenDevice = listBT[position-1]
                }else{
                    btChosenDevice=null
                }
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }
        }
        // If no device matches the saved MAC, this stays -1 and the +1 below selects
        // "- Nenhum -". If several match, the last one wins.
        var selectedBTPosition = -1
        val chosenBTMac = ConfigUtils.getBluetoothPrinterMAC(parentActivity)
        for(i in 0..listBT.size-1){
            if(listBT[i].address == chosenBTMac){
                selectedBTPosition = i
            }
        }
        view!!.findViewById<Spinner>(R.id.sp_itens_bluetooth).adapter = aa
        // For example, a saved MAC matching listBT[2] selects spinner position 3.
        view!!.findViewById<Spinner>(R.id.sp_itens_bluetooth).setSelection(selectedBTPosition+1)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view!!.findViewById<Button>(R.id.bt_atualizar_app).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                updateApp()
            }
        })

        // Both views share tratarClicks, which tells them apart by comparing the clicked view with
        // the logo view.
        this.view!!.findViewById<ImageView>(R.id.imageViewLogo).setOnClickListener(this::tratarClicks)
        this.view!!.findViewById<TextView>(R.id.tv_versao).setOnClickListener(this::tratarClicks)

       this.view!!.findViewById<Button>(R.id.bt_atualizar_imagens).setOnClickListener(object :
           View.OnClickListener {
           override fun onClick(v: View) {
               // The button stays disabled until checkForLogo reports back, which blocks
               // overlapping downloads.
               v.isEnabled=false
               CustomImageHelper(context!!).checkForLogo(true) {
                   v.isEnabled=true
                   Toast.makeText(parentActivity, if(it) "Imagens atualizadas" else "Houve um problema no download", Toast.LENGTH_SHORT).show()
               }
           }
       })

        // The layout's own image is replaced only when the helper returns a drawable.
        CustomImageHelper(context!!).getDrawable("ic_login.png")?.let {
            this.view!!.findViewById<ImageView>(R.id.imageViewLogo).setImageDrawable(it)
        }

        // Both setup methods look up views through the fragment's view, so they can run only once
        // onCreateView has returned it.
        setupSpinner()
        setupBluetooth()
        this.view!!.findViewById<TextView>(R.id.tv_versao).text = "Versão: 29\nNome de Versão: 1.2.3.3982\nTipo: release\nSerial: ${DeviceUtils.getDeviceId(context!!)}"
    }


    fun progressFunction(byteRead:Long, maxSize:Long){
        // The max is set before progress so the new value is measured against the current total.
        view?.findViewById<ProgressBar>(R.id.pb_download)?.max = maxSize.toInt()
        view?.findViewById<ProgressBar>(R.id.pb_download)?.progress = byteRead.toInt()
    }

     fun setupBluetooth(){
         // Bluetooth is turned on and listed automatically only when a printer MAC was saved
         // earlier; otherwise this waits for the first press of bt_bluetooth.
         if(ConfigUtils.getBluetoothPrinterMAC(parentActivity).length>0) {
             view!!.findViewById<Spinner>(R.id.sp_itens_bluetooth).visibility = View.VISIBLE
             if (BluetoothPrinter.enableBluetoothOnDevice(parentActivity, this::onListBluetooth)) {
                 // The button caption doubles as the mode flag that the click handler tests.
                 view!!.findViewById<Button>(R.id.bt_bluetooth).text = "SALVAR BT"
             }
         }

        view!!.findViewById<Button>(R.id.bt_limpar_dados).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view:View){
                SaveInfoHelper.deleteFile(context!!)
            }
        })

        view!!.findViewById<Button>(R.id.bt_bluetooth).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View) {
                view!!.findViewById<Spinner>(R.id.sp_itens_bluetooth).visibility = View.VISIBLE
                // In save mode, a chosen device is connected with the controls locked; with "-
                // Nenhum -" an empty MAC is stored, so setupBluetooth skips automatic listing next
                // time.
                if (view!!.findViewById<Button>(R.id.bt_bluetooth).text == "SALVAR BT") {
                    if(btChosenDevice!=null) {
                        view!!.findViewById<Spinner>(R.id.sp_itens_bluetooth).isEnabled=false
                        view!!.findViewById<Button>(R.id.bt_bluetooth).isEnabled=false
                        BluetoothPrinter.connectDevice(btChosenDevice!!, this@AboutFragment::onBluetoothConnected)
                    }else{
                        ConfigUtils.saveBluetoothPrinterMAC(parentActivity, "")
                    }
                } else {
                    // The caption changes only when enableBluetoothOnDevice returns true, so a
                    // failed attempt leaves the button in listing mode for another try.
                    if (BluetoothPrinter.enableBluetoothOnDevice(
                            parentActivity,
                            this@AboutFragment::onListBluetooth
                        )
                    ) {
                        view!!.findViewById<Button>(R.id.bt_bluetooth).text = "SALVAR BT"
                    }
                }
            }
        })
    }

    fun setupSpinner(){
        var listSounds:List<String> = emptyList()
        listSounds+="- Nenhum -"
        // Every field of R.raw is found by reflection and listed after "- Nenhum -", so entries
        // are raw resource names.
        R.raw::class.java.fields.forEach {
            listSounds+=it.name
        }
        val aa = ArrayAdapter(activity!!, android.R.layout.simple_spinner_item, listSounds)
        view!!.findViewById<Spinner>(R.id.sp_soms).onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parentView: AdapterView<*>, selectedItemView: View?, position: Int, id: Long) {
                // No raw resource is named "- Nenhum -", so getIdentifier returns 0 for it; the
                // position is stored too so the selection can be restored later.
                val id = resources.getIdentifier(listSounds[position],"raw", context?.packageName)
                SoundHelper.setDefaultAudio(context!!, id, position)
                SoundHelper.playSound(context!!)
                Log.d("Aki", "Teste")
            }

            override fun onNothingSelected(parentView: AdapterView<*>) {
            }
        }
        view!!.findViewById<Spinner>(R.id.sp_soms).adapter=aa
        // Restores the index saved by setDefaultAudio in the listener above.
        view!!.findViewById<Spinner>(R.id.sp_soms).setSelection(SoundHelper.getDefaultAudioIndex(context!!))
    }

    fun showAdmin() {
        val i = Intent(parentActivity, AdminActivity::class.java)
        startActivity(i)
    }

    fun tratarClicks(v: View) {
        if (v == view!!.findViewById<ImageView>(R.id.imageViewLogo)) {
            // Traced from 0/0, the order logo, version, version, logo, logo, version moves the
            // counters to image 1, version 1, version 2, image 2, image 3, version 3, which opens
            // the admin screen.
            if (versionClick == 2 || (versionClick == 0 && imageClick == 0)) {
                imageClick++
            } else {
                imageClick = 0
            }
        } else {
            // A version click counts only right after the first logo click (up to two) or after
            // the third; any other version click resets versionClick.
            if (imageClick == 1 && versionClick < 2 || imageClick == 3) {
                versionClick++
            } else {
                versionClick = 0
            }
        }
        Log.d("Aki", "image $imageClick version $versionClick")
        // For example, a third logo click at image 3 and version 2 makes imageClick 4, which wraps
        // to 0 here.
        if (imageClick > 3) imageClick = 0
        if (versionClick > 3) versionClick = 0
        if (imageClick == 3 && versionClick == 3) {
            imageClick = 0
            versionClick = 0
            showAdmin()
        }
    }

    fun updateApp(){
        val bt = view!!.findViewById<Button>(R.id.bt_atualizar_app)
        // The button stays disabled until the completion callback runs; progressFunction receives
        // download progress meanwhile.
        bt.isEnabled=false
        UpdateHelper().checkForUpdate(parentActivity,true, this::progressFunction){
            bt.isEnabled=true
        }
    }
}
