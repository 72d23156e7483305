package helpers

import java.io.File

object FileHelper {
    fun size(path: String): Long = File(path).length()

    /** Deletes the file, or the folder with all it holds. */
    fun delete(file: File): Boolean = file.deleteRecursively()
}
