/*
 * A callable that uploads a file through client.api and returns the resulting PurchaseContent.
 */
package ru.ixtebex.api.kotlin

import java.io.File
import retrofit.mime.TypedFile

internal class UploadGudokApiFun(val client: Client, val file: File) : () -> PurchaseContent {
    override fun invoke(): PurchaseContent {
        // The file is always sent with the audio/mpeg content type, whatever its actual format.
        return client.api.uploadGudok(TypedFile("audio/mpeg", file))
    }

}
