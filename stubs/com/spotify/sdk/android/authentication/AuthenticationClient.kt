// Stand-in for the Spotify Android sign-in SDK, which no registry here serves. openLoginActivity
// asks for the sign-in page for a result; getResponse reads the OAuth 2.0 implicit-grant answer
// that comes back as the redirect URI in the result's data (token, type and lifetime in the
// fragment, or an error). It never makes a token itself.
package com.spotify.sdk.android.authentication

import android.app.Activity
import android.content.Intent
import android.net.Uri

class AuthenticationRequest(val uri: Uri) {
    class Builder(private val clientId: String, private val type: AuthenticationResponse.Type, private val redirectUri: String) {
        private var scopes = arrayOf<String>()

        fun setScopes(scopes: Array<String>) = apply { this.scopes = scopes }

        fun build() = AuthenticationRequest(Uri.parse("https://accounts.spotify.com/authorize").buildUpon()
                .appendQueryParameter("client_id", clientId)
                .appendQueryParameter("response_type", type.name.toLowerCase())
                .appendQueryParameter("redirect_uri", redirectUri)
                .appendQueryParameter("scope", scopes.joinToString(" "))
                .build())
    }
}

class AuthenticationResponse(val type: Type, val accessToken: String?, val expiresIn: Int, val error: String?) {
    enum class Type { TOKEN, ERROR, EMPTY }
}

object AuthenticationClient {
    /**
     * Starts a VIEW intent for the authorize page here; the real SDK opens its own login activity.
     */
    fun openLoginActivity(activity: Activity, requestCode: Int, request: AuthenticationRequest) {
        activity.startActivityForResult(Intent(Intent.ACTION_VIEW, request.uri), requestCode)
    }

    fun getResponse(resultCode: Int, data: Intent?): AuthenticationResponse {
        val uri = data?.data
        if (resultCode != Activity.RESULT_OK || uri == null) return AuthenticationResponse(AuthenticationResponse.Type.EMPTY, null, 0, null)
        uri.getQueryParameter("error")?.let { return AuthenticationResponse(AuthenticationResponse.Type.ERROR, null, 0, it) }
        val answer = Uri.parse("?" + uri.encodedFragment)
        val token = answer.getQueryParameter("access_token")
                ?: return AuthenticationResponse(AuthenticationResponse.Type.ERROR, null, 0, answer.getQueryParameter("error"))
        return AuthenticationResponse(AuthenticationResponse.Type.TOKEN, token, answer.getQueryParameter("expires_in")?.toIntOrNull() ?: 0, null)
    }
}
