/*
 * A callable wrapper whose invoke is delegated to apiFun, returning EmptyResponse.
 */
package ru.ixtebex.api.kotlin

internal class UpdatePlayRulesApiRef(val apiFun: ()-> EmptyResponse) : (()-> EmptyResponse) by apiFun
