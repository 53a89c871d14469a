/*
 * Manages family groups in Firestore: creating a group, joining one by invite code, and reading a
 * group and its members' profiles. An invite code is stored on the family document only as its
 * sha256Hex value. Joining hashes the entered code the same way to find the family. Both create
 * and join write the family document first, then set familyId on the user's document in the users
 * collection.
 */
package com.zalvivel.app.data

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.zalvivel.app.util.sha256Hex
import kotlinx.coroutines.tasks.await
import java.security.SecureRandom
import kotlin.random.asKotlinRandom

class FamilyRepository {
    private val db = FirebaseFirestore.getInstance()

    /** Creates a new family group, makes [ownerUid] the owner + first member,
     *  and returns the plaintext invite code. */
    suspend fun createFamily(ownerUid: String, name: String): Pair<Family, String> {
        // With no path given, document() makes a reference with a new generated id, so ref.id can
        // be used as familyId before anything is written.
        val ref = db.collection("families").document()
        val inviteCode = generateInviteCode()
        val family = Family(
            familyId = ref.id,
            name = name,
            ownerUid = ownerUid,
            memberUids = listOf(ownerUid),
            inviteCodeHash = sha256Hex(inviteCode)
        )
        // The family document is written before the owner's user document is linked to it.
        ref.set(family).await()
        db.collection("users").document(ownerUid).update("familyId", ref.id).await()
        return family to inviteCode
    }

    /** Joins a family by invite code. Returns false if the code matches no family. */
    suspend fun joinFamily(joiningUid: String, inviteCode: String): Boolean {
        // Hashing the same way as createFamily means a correct code yields the stored
        // inviteCodeHash.
        val hash = sha256Hex(inviteCode)
        val query = db.collection("families")
            .whereEqualTo("inviteCodeHash", hash)
            .limit(1)
            .get()
            .await()
        val doc = query.documents.firstOrNull() ?: return false
        val family = doc.toObject(Family::class.java) ?: return false
        // arrayUnion adds the uid only if it is absent, so joining twice leaves one entry.
        db.collection("families").document(doc.id)
            .update("memberUids", FieldValue.arrayUnion(joiningUid))
            .await()
        // Only minors get the family owner added as a guardian.
        val joiningProfile = db.collection("users").document(joiningUid).get().await()
            .toObject(UserProfile::class.java)
        val updates = mutableMapOf<String, Any>("familyId" to doc.id)
        // A missing or unconvertible profile gives null here, so no guardian is added.
        if (joiningProfile?.accountType == "MINOR" && family.ownerUid.isNotBlank()) {
            updates["guardianUids"] = FieldValue.arrayUnion(family.ownerUid)
        }
        db.collection("users").document(joiningUid).update(updates).await()
        return true
    }

    suspend fun getFamily(familyId: String): Family? {
        val doc = db.collection("families").document(familyId).get().await()
        return doc.toObject(Family::class.java)
    }

    /**
     * Reads each member's document one after another; documents that don't convert are dropped, so
     * the list can be shorter than memberUids.
     */
    suspend fun getMemberProfiles(family: Family): List<UserProfile> {
        return family.memberUids.mapNotNull { uid ->
            db.collection("users").document(uid).get().await().toObject(UserProfile::class.java)
        }
    }

    /**
     * Eight picks from a 32-symbol alphabet give 32^8 = 2^40 possible codes.
     */
    private fun generateInviteCode(): String {
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"  // no 0/O/1/I
        val random = SecureRandom().asKotlinRandom()
        return (1..8).map { alphabet.random(random) }.joinToString("")
    }
}
