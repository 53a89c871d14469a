/*
 * Holds optional medical and emergency-contact details as mutable fields that default to empty.
 */
package com.zalvivel.app.data

/** Optional medical/emergency record. */
data class MedicalInfo(
    var conditions: List<String> = emptyList(),
    var allergies: List<String> = emptyList(),
    var disabilities: List<String> = emptyList(),
    var emergencyContactName: String = "",
    var emergencyContactPhone: String = "",
    var notes: String = ""
) {
    /**
     * Whitespace-only strings count as blank, so a record holding only spaces is still blank.
     */
    val isBlank: Boolean
        get() = conditions.isEmpty() && allergies.isEmpty() && disabilities.isEmpty()
                && emergencyContactName.isBlank() && emergencyContactPhone.isBlank()
                && notes.isBlank()
}
