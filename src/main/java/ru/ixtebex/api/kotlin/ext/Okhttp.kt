package ru.ixtebex.api.kotlin.ext

import com.squareup.okhttp.OkHttpClient

import java.security.SecureRandom
import java.security.cert.X509Certificate

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

fun OkHttpClient.allowInvalidSSL() : OkHttpClient {
  this.let {

    // Create a trust manager that does not validate certificate chains
    val trustAllCerts: Array<TrustManager> = arrayOf(object : X509TrustManager {
      override fun checkClientTrusted(
          chain: Array<X509Certificate>, authType: String) {
      }

      override fun checkServerTrusted(
          chain: Array<X509Certificate>, authType: String) {
      }

      override fun getAcceptedIssuers() : Array<X509Certificate>? = null
    })

    // Install the all-trusting trust manager
    val sslContext : SSLContext = SSLContext.getInstance("SSL")
    sslContext.init(null, trustAllCerts, SecureRandom())
    // Create an ssl socket factory with our all-trusting manager
    it.setSslSocketFactory(sslContext.getSocketFactory())
    it.setHostnameVerifier(object : HostnameVerifier {
      override fun verify(hostname: String, session: SSLSession) : Boolean = true
    })
    return this
  }
}
