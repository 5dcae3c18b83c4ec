/*
 * Formats phone text as "+CC (XXX) XXX-XX-XX". Only digits are kept, and a leading "80" gets a '3'
 * prefix. Digit strings that do not start with 3 return the input unchanged.
 */
@file:JvmName("PhoneUtils")

package ru.ixtebex.api.kotlin.widget

private val regExPattern = """^(.?.?)(.?.?.?)(.?.?.?)(.?.?)(.?.?)(.*)$"""
private val regExpReplacement = "+$1 ($2) $3-$4-$5"
val RAW_PHONE_LENGTH = 12

fun formatPhone(text: String): String {
  var raw = text.replace("\\D".toRegex(), "")
  if (raw.startsWith("80")) {
    raw = addSign(raw, '3')
  }
  if (!raw.startsWith("3")) {
    raw = addSign(raw, '+')
  }
  var result = text
  if (raw.startsWith("3")) {
    // For example, "8 050 123 45 67" becomes raw "380501234567" and then "+38 (050) 123-45-67".
    val semiPretty = raw.replace(regExPattern.toRegex(), regExpReplacement)
    result = semiPretty.replace("""\D*$""".toRegex(), "")
  }
  return result
}

fun addSign(raw: String, sign: Char): String = if (raw.length < RAW_PHONE_LENGTH) {
  sign.toString()+raw
} else {
  sign.toString()+raw.substring(1, raw.length)
}
