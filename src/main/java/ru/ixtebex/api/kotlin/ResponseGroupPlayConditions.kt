/*
 * Binds a JSON reply describing one group's play conditions onto the shared IResponse fields, with
 * a single object as payload.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * The group key fills content.
 */
data class ResponseGroupPlayConditions(@JsonProperty("status") override val status: ResponseStatus,
                                       @JsonProperty("error") override val error: Error?,
                                       @JsonProperty("last_page") override val last_page: Boolean?,
                                       @JsonProperty("group") override val content: GroupPlayConditions?) : IResponse<GroupPlayConditions>
