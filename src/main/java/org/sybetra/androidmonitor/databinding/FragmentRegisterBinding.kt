package org.sybetra.androidmonitor.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import org.sybetra.androidmonitor.R

/** The views of fragment_register.xml that the code uses, as view binding would give them. */
class FragmentRegisterBinding(val root: View) {
    val uidInput: EditText = root.requireViewById(R.id.uid_input)
    val buttonFirst: Button = root.requireViewById(R.id.button_first)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean) =
            FragmentRegisterBinding(inflater.inflate(R.layout.fragment_register, parent, attachToParent))
    }
}
