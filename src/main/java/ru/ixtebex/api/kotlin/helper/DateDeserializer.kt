package ru.ixtebex.api.kotlin.helper

import com.fasterxml.jackson.core.JsonParser
import com.fasterxml.jackson.databind.DeserializationContext
import com.fasterxml.jackson.databind.JsonDeserializer

import java.util.Date

/**
 * The server sends dates as seconds since the epoch.
 */
class DateDeserializer : JsonDeserializer<Date>() {
    override fun deserialize(p: JsonParser, ctxt: DeserializationContext): Date = Date(p.longValue * 1000)
}
