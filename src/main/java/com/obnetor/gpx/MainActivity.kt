/*
 * Capacitor activity that registers SpkrNavPlugin before super.onCreate, so the bridge has it at
 * startup.
 */
package com.obnetor.gpx

import android.os.Bundle
import com.getcapacitor.BridgeActivity
import com.obnetor.gpx.nav.SpkrNavPlugin

class MainActivity : BridgeActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    registerPlugin(SpkrNavPlugin::class.java)
    super.onCreate(savedInstanceState)
  }
}
