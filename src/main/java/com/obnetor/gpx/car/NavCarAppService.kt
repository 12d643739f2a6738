package com.obnetor.gpx.car

import android.content.Intent
import androidx.car.app.CarAppService
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.validation.HostValidator

/** Android Auto's entry: the host binds this service and shows the session's NavScreen. */
class NavCarAppService : CarAppService() {
  override fun createHostValidator(): HostValidator =
    HostValidator.Builder(applicationContext).addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample).build()

  override fun onCreateSession(): Session = object : Session() {
    override fun onCreateScreen(intent: Intent): Screen = NavScreen(carContext)
  }
}
