/*
 * A callable wrapper whose invoke is delegated to apiFun, returning PurchaseContent.
 */
package ru.ixtebex.api.kotlin

internal class UploadGudokApiRef(val apiFun: () -> PurchaseContent) : (() -> PurchaseContent) by apiFun
