// Stand-in for the Google account on the phone behind Credential Manager (a sign-in service:
// credentials-play-services-auth and Play services, neither served). Credential Manager picks it
// from the app manifest's <service> meta-data "androidx.credentials.CREDENTIAL_PROVIDER_KEY", the
// way the real library plugs in when the framework credential service is absent. It answers a
// Google ID option with an unsigned, JWT-shaped ID token for one stand-in account, set by Java
// system properties: standin.google.name, standin.google.email, standin.google.admin=true (adds
// the "admin": true claim) and standin.google.cancel=true (the picker is closed by the user).
package androidx.credentials.playservices

import android.content.Context
import android.os.CancellationSignal
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CreateCredentialRequest
import androidx.credentials.CreateCredentialResponse
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CredentialProvider
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.ClearCredentialException
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.CreateCredentialUnsupportedException
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import org.json.JSONObject
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64
import java.util.concurrent.Executor

class CredentialProviderPlayServicesImpl(context: Context) : CredentialProvider {

    override fun isAvailableOnDevice(): Boolean = true

    override fun onGetCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<GetCredentialResponse, GetCredentialException>,
    ) {
        val option = request.credentialOptions.filterIsInstance<GetGoogleIdOption>().firstOrNull()
        executor.execute {
            when {
                option == null -> callback.onError(NoCredentialException("No Google account option was requested."))
                setting("cancel") == "true" ->
                    callback.onError(GetCredentialCancellationException("The account picker was closed."))
                else -> callback.onResult(GetCredentialResponse(account(option.serverClientId)))
            }
        }
    }

    override fun onCreateCredential(
        context: Context,
        request: CreateCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException>,
    ) {
        executor.execute { callback.onError(CreateCredentialUnsupportedException("Google accounts are not created here.")) }
    }

    /** The account keeps no per-app sign-in state, so there is nothing to clear. */
    override fun onClearCredential(
        request: ClearCredentialStateRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: CredentialManagerCallback<Void?, ClearCredentialException>,
    ) {
        executor.execute { callback.onResult(null) }
    }

    private fun setting(key: String): String? = System.getProperty("standin.google.$key")

    private fun account(audience: String): GoogleIdTokenCredential {
        val name = setting("name") ?: "Sam Taylor"
        val email = (setting("email") ?: "sam.taylor@example.com").trim().lowercase()
        val digest = MessageDigest.getInstance("SHA-256").digest(email.toByteArray())
        val now = System.currentTimeMillis() / 1000
        val payload = JSONObject()
            .put("iss", "https://accounts.google.com")
            .put("aud", audience)
            .put("sub", BigInteger(1, digest).toString().take(21))
            .put("email", email)
            .put("email_verified", true)
            .put("name", name)
            .put("iat", now)
            .put("exp", now + 3600)
        if (setting("admin") == "true") payload.put("admin", true)
        val idToken = listOf(JSONObject().put("alg", "none").put("typ", "JWT"), payload)
            .joinToString(".", postfix = ".") { encode(it.toString()) }
        return GoogleIdTokenCredential.Builder()
            .setId(email)
            .setIdToken(idToken)
            .setDisplayName(name)
            .build()
    }

    private fun encode(text: String) = Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray())
}
