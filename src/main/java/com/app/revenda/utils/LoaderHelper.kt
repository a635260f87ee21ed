/*
 * Each button's label and background go into two parallel lists when the button is disabled, and
 * are read back by position when it is re-enabled. Every disable call appends to both lists. Every
 * restore call empties them in its finally block, even after an error.
 */
package com.app.revenda.utils

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

// Puts buttons into a loading state and restores their previous label and background afterwards.
class LoaderHelper(val context: Context, val parent: ViewGroup){

    /**
     * Entries stay in call order, so index i here matches index i of oldBackground.
     */
    var oldLabel = listOf<String>()
    var oldBackground = listOf<Drawable>()

    fun enableOn(btn:Button, message:String? = "Carregando..."){
        btn.isEnabled = false
        // Appending instead of replacing means repeated calls without a restore pile up entries,
        // while the single-button restore only reads index 0.
        oldLabel = oldLabel + btn.text.toString()
        oldBackground = oldBackground + btn.background
        btn.text = message

        btn.setBackgroundColor(Color.GRAY)
    }

    fun enableParentOn(btns: List<Button>, message:String? = "Carregando..."){
        for (btn in btns) {
            oldLabel = oldLabel + btn.text.toString()
            // In this variant the saved background is the enclosing LinearLayout's, not the
            // button's; the cast throws if the parent is another kind of ViewGroup.
            oldBackground = oldBackground + (btn.parent as LinearLayout).background
            btn.isEnabled = false
            (btn.parent as LinearLayout).isEnabled = false
            (btn.parent as LinearLayout).setBackgroundColor(Color.parseColor("#bababa"))
            // A null message keeps the button's current text.
            btn.text = message?:btn.text.toString()
        }
    }

    fun enableOn(btns: List<Button>, message:String? = "Carregando..."){
        for (btn in btns) {
            oldLabel = oldLabel + btn.text.toString()
            oldBackground = oldBackground + btn.background
            btn.isEnabled = false
            btn.text = message?:btn.text.toString()

            btn.setBackgroundColor(Color.GRAY)
        }
    }

    fun disableOn(btn:Button){
        try{
            btn.isEnabled = true
            // Index 0 is the oldest saved state, which matches the button only when it was the
            // first one saved since the last restore.
            btn.text = oldLabel.get(0)
            btn.background = oldBackground.get(0)
            oldLabel = oldLabel.minus(oldLabel.get(0))
            oldBackground = oldBackground.minus(oldBackground.get(0))
        }catch(e: Exception){
            Log.d("LoaderHelper", e.message!!)
        }finally {
            // Clearing here drops every other saved state, so only one single-button loading state
            // can be pending at a time.
            oldLabel = listOf<String>()
            oldBackground = listOf<Drawable>()
        }
    }

    /**
     * The list must hold the same buttons in the same order as the matching enableParentOn call. A
     * missing index throws, is logged, and leaves the remaining buttons disabled.
     */
    fun disableParentOn(btns: List<Button>){
        try{
            for((i, btn) in btns.withIndex()){
                (btn.parent as LinearLayout).isEnabled = true;
                (btn.parent as LinearLayout).background = oldBackground.get(i)
                btn.isEnabled = true;
                btn.text = oldLabel.get(i)
            }
        }catch(e: Exception){
            Log.d("LoaderHelper", e.message!!)
        }finally {
            oldLabel = listOf<String>()
            oldBackground = listOf<Drawable>()
        }
    }

    fun disableOn(btns: List<Button>, useParent: Boolean = false){
        try{
            for((i, btn) in btns.withIndex()){
                if(useParent){
                    (btn.parent as LinearLayout).isEnabled = true;
                    (btn.parent as LinearLayout).setBackgroundColor(Color.GRAY)
                }else {
                    btn.isEnabled = true;
                    btn.setBackgroundColor(Color.GRAY)
                }
                btn.isEnabled = true;
                // The button's saved background is applied by position after the branch above, so
                // the order of btns must match the order in which the states were saved.
                btn.background = oldBackground.get(i)
                btn.text = oldLabel.get(i)
            }
        }catch(e: Exception){
            Log.d("LoaderHelper", e.message!!)
        }finally {
            oldLabel = listOf<String>()
            oldBackground = listOf<Drawable>()
        }
    }

}
