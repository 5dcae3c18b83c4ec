/*
 * Binds a JSON reply holding a list of group play conditions onto the shared IResponse fields.
 */
package ru.ixtebex.api.kotlin

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Content is read from the plural groups key.
 */
data class ResponseGroupPlayEmptyConditions(@JsonProperty("status") override val status: ResponseStatus,
                                    @JsonProperty("error") override val error: Error?,
                                    @JsonProperty("last_page") override val last_page: Boolean?,
                                    @JsonProperty("groups") override val content: List<GroupPlayConditions>?) : IResponse<List<GroupPlayConditions>>
