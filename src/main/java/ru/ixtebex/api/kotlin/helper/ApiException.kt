/*
 * Exception that carries an API status code, INTERNAL_ERROR by default, and an optional cause.
 */
package ru.ixtebex.api.kotlin.helper

import ru.ixtebex.api.kotlin.StatusCode

class ApiException(val statusCode: StatusCode=StatusCode.INTERNAL_ERROR, source: Throwable?=null)
  : Exception(source)
