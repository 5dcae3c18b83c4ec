package ru.ixtebex.api.kotlin.ext

import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.internal.tls.OkHostnameVerifier

import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.X509Certificate

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

fun OkHttpClient.verifySSL() : OkHttpClient {
  this.let {

    // Create a trust manager that validates certificate chains with the platform's trusted CAs
    val platformTrust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }.trustManagers[0] as X509TrustManager
    val trustManagers: Array<TrustManager> = arrayOf(object : X509TrustManager {
      override fun checkClientTrusted(
          chain: Array<X509Certificate>, authType: String) {
        platformTrust.checkClientTrusted(chain, authType)
      }

      override fun checkServerTrusted(
          chain: Array<X509Certificate>, authType: String) {
        platformTrust.checkServerTrusted(chain, authType)
      }

      override fun getAcceptedIssuers() : Array<X509Certificate>? = platformTrust.acceptedIssuers
    })

    // Install the validating trust manager
    val sslContext : SSLContext = SSLContext.getInstance("SSL")
    sslContext.init(null, trustManagers, SecureRandom())
    // Create an ssl socket factory with the validating manager
    it.setSslSocketFactory(sslContext.getSocketFactory())
    it.setHostnameVerifier(object : HostnameVerifier {
      override fun verify(hostname: String, session: SSLSession) : Boolean = OkHostnameVerifier.INSTANCE.verify(hostname, session)
    })
    return this
  }
}
