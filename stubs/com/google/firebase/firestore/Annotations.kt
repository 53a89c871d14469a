// Stand-in for Cloud Firestore (a server; its client library is not served): the mapping
// annotations. Kept at runtime; a bare @ServerTimestamp on a Kotlin property lands on its field.
package com.google.firebase.firestore

/** The stored field name of a property, overriding the JavaBean name. */
@Retention(AnnotationRetention.RUNTIME)
@Target(
    AnnotationTarget.FIELD,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER,
)
annotation class PropertyName(val value: String)

/** A property that is written as the server's commit time while it is null. */
@Retention(AnnotationRetention.RUNTIME)
@Target(
    AnnotationTarget.FIELD,
    AnnotationTarget.FUNCTION,
    AnnotationTarget.PROPERTY_GETTER,
    AnnotationTarget.PROPERTY_SETTER,
)
annotation class ServerTimestamp
