package mp.ott.main

import android.content.Context
import java.io.File
import java.io.ObjectInputStream
import java.io.ObjectOutputStream

/**
 * Keeps the recorded downloads as one Java-serialized list in the app's files folder, in the
 * order they were recorded.
 */
object Ser {
    private const val FILE_NAME = "downloads.ser"

    @Suppress("UNCHECKED_CAST")
    fun deserializeResults(context: Context): ArrayList<DownloadResult> {
        val file = File(context.filesDir, FILE_NAME)
        if (!file.exists())
            return ArrayList()
        return ObjectInputStream(file.inputStream()).use { it.readObject() as ArrayList<DownloadResult> }
    }

    fun serializeResult(context: Context, result: DownloadResult) {
        val results = deserializeResults(context)
        results.add(result)
        ObjectOutputStream(File(context.filesDir, FILE_NAME).outputStream()).use { it.writeObject(results) }
    }
}
