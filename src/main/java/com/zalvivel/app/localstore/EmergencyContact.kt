package com.zalvivel.app.localstore

/** A locally-held emergency contact. */
data class EmergencyContact(val name: String, val phone: String)
