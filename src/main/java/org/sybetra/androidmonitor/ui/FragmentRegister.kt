package org.sybetra.androidmonitor.ui

import android.app.Fragment
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.register.RegisterClickListener
import org.sybetra.androidmonitor.databinding.FragmentRegisterBinding

/** The register screen: the UID field and the Register button. */
@Suppress("DEPRECATION")
class FragmentRegister : Fragment() {
    lateinit var binding: FragmentRegisterBinding

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentRegisterBinding.inflate(inflater, container, false)
        binding.buttonFirst.setOnClickListener(RegisterClickListener(this, binding.root))
        return binding.root
    }

    fun requireContext(): Context = context ?: throw IllegalStateException("Fragment $this not attached to a context.")
}
