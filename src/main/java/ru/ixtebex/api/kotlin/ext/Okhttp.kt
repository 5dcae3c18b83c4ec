package ru.ixtebex.api.kotlin.ext

import com.squareup.okhttp.OkHttpClient
import com.squareup.okhttp.internal.tls.OkHostnameVerifier

import java.security.KeyStore
import java.security.SecureRandom

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory

fun OkHttpClient.verifySSL() : OkHttpClient {
  this.let {

    // The platform's trust managers validate certificate chains with its trusted CAs
    val trustManagers: Array<TrustManager> = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        .apply { init(null as KeyStore?) }.trustManagers

    // Install the validating trust manager
    val sslContext : SSLContext = SSLContext.getInstance("SSL")
    sslContext.init(null, trustManagers, SecureRandom())
    // Create an ssl socket factory with the validating manager
    it.setSslSocketFactory(sslContext.getSocketFactory())
    it.setHostnameVerifier(OkHostnameVerifier.INSTANCE)
    return this
  }
}
