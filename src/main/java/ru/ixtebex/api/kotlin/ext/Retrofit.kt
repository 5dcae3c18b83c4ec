/*
 * Builds the Retrofit client parts: an OkHttp client with 60-second connect, read and write
 * timeouts and optional certificate and hostname checks, an interceptor that adds a fixed header
 * map to each request, and a Jackson converter. getOkClient wraps getOkHttpClient, and
 * getDefaultJacksonConverter chains the default mapper into getJacksonConverter.
 */
package ru.ixtebex.api.kotlin.ext

import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.squareup.okhttp.OkHttpClient

import java.util.concurrent.TimeUnit

import retrofit.RequestInterceptor
import retrofit.client.OkClient
import retrofit.converter.JacksonConverter

fun getOkClient(verifySsl: Boolean): OkClient = OkClient(getOkHttpClient(verifySsl))

fun getOkHttpClient(verifySsl: Boolean): OkHttpClient {
  val okHttpClient = OkHttpClient()
  if (verifySsl) {
    // verifySSL changes this same client in place, so its return value is not needed here.
    okHttpClient.verifySSL()
  }
  okHttpClient.setConnectTimeout(60, TimeUnit.SECONDS)
  okHttpClient.setReadTimeout(60, TimeUnit.SECONDS)
  okHttpClient.setWriteTimeout(60, TimeUnit.SECONDS)
  return okHttpClient
}

fun getHeadersSetter(headers: Map<String, String>): RequestInterceptor {
  return object : RequestInterceptor {
    override fun intercept(request: RequestInterceptor.RequestFacade) {
      // An empty map adds no headers.
      for ((header, value) in headers) {
        request.addHeader(header, value)
      }
    }
  }
}

/**
 * JSON fields that have no matching property are skipped instead of failing deserialization.
 */
fun getDefaultObjectMapper() = ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
fun getJacksonConverter(mapper: ObjectMapper): JacksonConverter = JacksonConverter(mapper)
fun getDefaultJacksonConverter(): JacksonConverter = getJacksonConverter(getDefaultObjectMapper())
