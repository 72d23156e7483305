/*
 * Locates the app's main OBB expansion archive and extracts ABI-specific native libraries from it
 * into a versioned private directory. The libraries come either from the OBB on disk or from an
 * OBB copy stored as an APK asset. In both cases a nested sos.zip is read as a stream, and
 * matching entries go through saveStreamToFile, which writes a temp file and then renames it into
 * place. getSoDir supplies the target directory, createShellArgs points the Flutter engine at
 * libapp.so inside it, and deleteOldSoDirs removes directories left by other version codes. Almost
 * every step reports its outcome as an "ei" event with free disk space attached.
 */
package com.alletia.meemo.utils

import android.content.Context
import android.content.Intent
import android.os.Environment
import android.util.Log
import com.google.gson.Gson
import com.alletia.meemo.utils.config.PBConfigMgr
import helpers.FileHelper
import common.KvStore
import common.SizeFormatter
import io.flutter.embedding.engine.FlutterShellArgs
import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipInputStream
import report.EventReporter
import log.Logger

/**
 * Holds no mutable state; each method works only from its arguments, the Context and AppInfo.impl,
 * so calls may happen in any order. The exception is createShellArgs, which only finds libapp.so
 * after an extraction has written it.
 */
object ObbFileUtil {
    private const val TAG = "ObbFileUtil"

    /**
     * 获取 obb 文件路径, 依次检查多个备选位置, 找不到时上报
     */
    fun getObbFilePath(context: Context): String {
        // Declared outside the try so the finally log can show whichever candidate was checked
        // last.
        var obbFile: File? = null
        try {
            // 1. 检测obb文件夹中文件
            var hasObbFailed = 0;
            var sError = ""
            val obbDir = context.obbDir
            if (obbDir == null || !obbDir.exists()) {
                Log.e(TAG, "obb dir does not exist")
                hasObbFailed = 1;
                sError = "1:obb dir invalid"
            } else if (obbDir.listFiles()?.size == 0) {
                Log.d(TAG, "obb dir ${obbDir} has no file")
                hasObbFailed = 1;
                sError = "1:obb dir empty"
            }
            // 2. 检测obb文件夹中的obb文件, 不存在则使用obbstore备份路径
            val mainObbName =
                "main." + AppInfo.impl.versionCode(context) + "." + context.packageName + ".obb"
            obbFile = obbDir?.let { File(it.absolutePath, mainObbName) }
            if (obbFile == null || !obbFile.exists()) {
                hasObbFailed = 1;
                // Records the path two levels above obbDir, which helps show where the obb
                // directory was expected to live.
                sError += " 2:${obbDir?.parentFile?.parent}"
                Log.e(TAG, "getObbFilePath $obbFile not exist use backup path")
                // This is the second candidate, filesDir/obbstore/<name>.
                obbFile = File(context.filesDir, "obbstore/$mainObbName")
            }
            // 3. 检测obbstore备份obb文件, 不存在则使用外部存储路径
            if (!obbFile.exists()) {
                hasObbFailed = 1;
                sError += " 3:obbstore"
                Log.e(TAG, "getObbFilePath $obbFile not exist")
                // This is the third candidate, <external storage>/Android/obb/<package>.
                val externalFilesPath1 =
                    Environment.getExternalStorageDirectory().absolutePath + "/Android/obb/" + context.packageName
                obbFile = File(externalFilesPath1, mainObbName)
                Log.e(TAG, "externalFilesPath1 $obbFile")
                if (!obbFile.exists()) {
                    hasObbFailed = 1;
                    sError += " 4:external/Android/obb"
                    Log.e(TAG, "getObbFilePath $obbFile not exist")
                    // This is the fourth candidate, <external storage>/obb/<package>.
                    val externalFilesPath2 =
                        Environment.getExternalStorageDirectory().absolutePath + "/obb/" + context.packageName
                    obbFile = File(externalFilesPath2, mainObbName)
                    Log.e(TAG, "externalFilesPath2 $obbFile")
                }
                if (!obbFile.exists()) {
                    hasObbFailed = 1;
                    sError += " 5:external/obb"
                }
            }
            // 4. 使用/sdcard/Android/obb
            if (!obbFile.exists()) {
                hasObbFailed = 1;
                sError += " 6:game_obb"
                Log.e(TAG, "getObbFilePath $obbFile not exist")
                // This is the last candidate. It is a fixed /sdcard path and is tried even when
                // the external storage root resolves elsewhere.
                obbFile = File("/sdcard/Android/obb/" + context.packageName, mainObbName)
            }
            if (!obbFile.exists()) {
                hasObbFailed = 1;
                sError += " 7:/sdcard"
            }
            // The error text collects one marker per miss, for example "1:obb dir empty 3:obbstore
            // 5:external/obb", and the code is "1" if the final candidate exists and "-1" if not.
            if (hasObbFailed == 1) {
                Log.d(TAG, "getFailMsg: $sError")
                reportObbFileError(
                    sError,
                    if (obbFile.exists()) "1" else "-1",
                    Environment.getExternalStorageDirectory().absolutePath
                )
            }
            // Returns the last candidate's path even if that file does not exist, so callers must
            // check existence themselves. An empty string is returned only when an exception is
            // thrown.
            return obbFile.absolutePath
        } catch (throwable: Throwable) {
            Log.e(TAG, "getObbFilePath", throwable)
        } finally {
            Log.i(TAG, "getObbFilePath finally $obbFile")
        }
        return ""
    }

    /**
     * Sends an "ei" event named getObbFileError. The desc field carries the accumulated miss
     * markers and the extra field carries the external storage root.
     */
    private fun reportObbFileError(sDesc: String, sCode: String, sExtra: String) {
        val map: MutableMap<String, String> = HashMap()
        map.put("name", "getObbFileError")
        map.put("code", sCode)
        map.put("desc", sDesc)
        map.put("extra", sExtra)
        EventReporter.report("ei", map)
    }

    /**
     * Extracts a single library named sSoName from the sos.zip nested inside the on-disk OBB. It
     * saves the library flat into getSoDir as sSoName, whatever folder the entry sat in. Failures
     * are reported rather than thrown.
     */
    fun decompressSoFile(context: Context, sSoName: String) {
        var fileInput: InputStream? = null
        var zipInputStream: ZipInputStream? = null
        var obbZipFile: ZipFile? = null
        val obbFile = File(getObbFilePath(context))
        try {
            // Converts available space by dividing by 1024*1024, so 524288000 becomes 500.0 before
            // formatting.
            val sAvailDataSize: String =
                SizeFormatter.format(AppInfo.impl.availableDataSize() * 1.0 / (1024 * 1024))
            val startTime = System.currentTimeMillis()

            val zipSoPath = getSosZipPath()
            if (!obbFile.exists()) {
                val sAvailDataSize: String =
                    SizeFormatter.format(AppInfo.impl.availableDataSize() * 1.0 / (1024 * 1024))
                val msg: Map<String, Any?> = mapOf(
                    "obb_path" to obbFile.path,
                    "sos_zip_Path" to zipSoPath,
                )
                Log.d(TAG, "decompressSoFile obbFile not exit obbFile:$obbFile availDataSize:$sAvailDataSize")
                val map = HashMap<String, String>()
                map.put("name", "obb_not_found")
                map.put("pkg_id", context.packageName)
                map.put("size", sAvailDataSize)
                map.put("desc", Gson().toJson(msg).toString())
                EventReporter.report("ei", map)
                return
            }
            val libsDir = getSoDir(context)
            if (!libsDir.exists()) {
                libsDir.mkdirs()
            }
            val map = HashMap<String, String>()
            map.put("name", "decompress_so_file")
            map.put("code", sAvailDataSize)
            map.put("desc", sSoName)
            map.put("extra", if (libsDir.exists()) "1" else "0")
            EventReporter.report("ei", map)

            // The OBB itself is opened with random access, while the nested sos.zip can only be
            // read sequentially through a ZipInputStream over its entry stream.
            obbZipFile = ZipFile(obbFile.path)
            val soZipEntry = obbZipFile.getEntry(zipSoPath)
            if (soZipEntry == null) {
                val mainObbSize = FileHelper.size(obbFile.path)
                val map = HashMap<String, String>()
                map.put("name", "OBB_MOD")
                map.put("desc", "sos_zip_miss")
                map.put("third_code", mainObbSize.toString())
                EventReporter.report("ei", map)
                return
            }
            fileInput = obbZipFile.getInputStream(soZipEntry)
            zipInputStream = ZipInputStream(fileInput)
            var entry: ZipEntry? = null
            // Walks the nested archive in order and stops at the first entry that matches.
            while (zipInputStream.nextEntry.also { entry = it } != null) {
                val entryName = entry!!.name
                val entryFile = File(libsDir, entryName)
                val entryPath = entryFile.canonicalPath
                val soDirPath = libsDir.canonicalPath + File.separator
                // Any entry whose canonical path would resolve outside libsDir, for example
                // "../x.so", throws SecurityException. The catch block below reports it as
                // decompress_so_file_exception.
                if (!entryPath.startsWith(soDirPath)) {
                    throw SecurityException("Illegal this: ${entryName}")
                }
                // Matches either the bare name or any path ending in "/<name>", so both
                // "libapp.so" and "arm64/libapp.so" match sSoName "libapp.so".
                if (entryName == sSoName || entryName.endsWith("/$sSoName")) {
                    val result = saveStreamToFile(zipInputStream, sSoName, libsDir.path)
                    val map = HashMap<String, String>()
                    map.put("name", "decompress_cost")
                    map.put("code", if (result) "1" else "0")
                    map.put("size", sAvailDataSize)
                    map.put("duration", (System.currentTimeMillis() - startTime).toString())
                    EventReporter.report("ei", map)
                    Logger.info(
                        TAG, "decompressSoFile " +
                                libsDir + " " + File(
                            libsDir,
                            sSoName
                        ).exists() + " result:" + result
                    )
                    return
                }
            }

            // Reached only when no entry in sos.zip matched sSoName.
            val sCurAvailDataSize: String =
                SizeFormatter.format(AppInfo.impl.availableDataSize() * 1.0 / (1024 * 1024))
            val map2 = HashMap<String, String>()
            map2.put("name", "decompress_failed")
            map2.put("code", "0")
            map2.put("size", sCurAvailDataSize)
            map2.put("duration", (System.currentTimeMillis() - startTime).toString())
            EventReporter.report("ei", map2)
        } catch (e: Throwable) {
            Log.e(TAG, "decompressSoFile failed", e)
            // 定位原因
            var code = 2
            if (!obbFile.exists())
                code = 1
            else if (!obbFile.exists() || !obbFile.canRead())
                code = 3
            val map = HashMap<String, String>()
            map.put("name", "decompress_so_file_exception")
            map.put("code", code.toString())
            map.put("extra", obbFile.parent ?: "")
            map.put("desc", EventReporter.describe(e))
            EventReporter.report("ei", map)
        } finally {
            // Streams are closed innermost first. If one close throws IOException, the closes
            // after it are skipped.
            try {
                zipInputStream?.close()
                fileInput?.close()
                obbZipFile?.close()
            } catch (e: IOException) {
                Log.e(TAG, "Failed to close ZipInputStream", e)
            }
        }
    }

    /**
     * Handles the case where the OBB is shipped inside the APK as the asset "assets/main.obb.png".
     * That asset is read as a zip stream, and every sos.zip entry whose name appears in
     * soFileNames is extracted into getSoDir. sSoName is not used by the body. Exceptions are only
     * logged.
     */
    fun decompressSoFromApk(
        context: Context,
        apkFile: ZipFile,
        soFileNames: List<String>,
        sSoName: String? = null
    ) {
        var obb: InputStream? = null
        var sosZip: InputStream? = null
        try {
            val soDir = getSoDir(context).absolutePath
            Log.d(TAG, "apkFile:${apkFile.name} soFileNames:$soFileNames")
            val startTime = System.currentTimeMillis()
            val sAvailDataSize: String =
                SizeFormatter.format(AppInfo.impl.availableDataSize() * 1.0 / (1024 * 1024))
            val obbEntry = apkFile.getEntry("assets/main.obb.png");
            if (obbEntry != null) {
                Log.i(TAG, "decompressSoFileFromApk ing...")
                obb = apkFile.getInputStream(obbEntry);
                if (obb != null) {
                    // Returns a ZipInputStream positioned at the sos.zip entry. Reading from it
                    // yields the nested archive's bytes, which extractMatchingEntries unzips
                    // again.
                    sosZip = findZipEntryStream(obb, getSosZipPath())
                    if (sosZip != null) {
                        val result = extractMatchingEntries(sosZip, soFileNames, soDir)
                        Logger.info(TAG, "decompressSoFileFromApk result:$result")
                        val map = HashMap<String, String>()
                        map.put("name", "decompress_apk")
                        map.put("code", if (result) "1" else "0")
                        map.put("size", sAvailDataSize)
                        map.put("duration", (System.currentTimeMillis() - startTime).toString())
                        map.put("extra", AppInfo.impl.abi())
                        EventReporter.report("ei", map)
                    } else {
                        Logger.error(TAG, "decompressSoFileFromApk get entry null")
                        val map = HashMap<String, String>()
                        map.put("name", "decompress_apk")
                        map.put("code", "-1")
                        map.put("size", sAvailDataSize)
                        map.put("duration", (System.currentTimeMillis() - startTime).toString())
                        map.put("extra", AppInfo.impl.abi())
                        EventReporter.report("ei", map)
                    }
                    sosZip?.close()
                }
            } else {
                Log.i(TAG, "apk contains no obb file")
                // Reports apk_decompress_failed with extra "obb_not_found".
                reportDecompressFailed("obb_not_found")
            }
        } catch (throwable: Throwable) {
            Log.e(TAG, "", throwable)
        } finally {
            try {
                sosZip?.close()
                obb?.close()
            } catch (e: IOException) {
                Log.e(TAG, "Failed to close the obb streams", e)
            }
        }
    }

    /**
     * Scans entries sequentially and, on a match, returns the ZipInputStream itself positioned at
     * that entry, leaving the caller to close it. If nothing matches it closes the stream, which
     * also closes inputStream, and returns null.
     */
    private fun findZipEntryStream(inputStream: InputStream, entryNameToFind: String): InputStream? {
        val zipInputStream = ZipInputStream(inputStream)
        var zipEntry: ZipEntry? = null
        while (zipInputStream.nextEntry?.also { zipEntry = it } != null) {
            if (zipEntry?.name == entryNameToFind) {
                return zipInputStream
            }
        }
        zipInputStream.close()
        return null
    }

    /**
     * Names must match soNames exactly, so an entry stored as "dir/liba.so" matches only if that
     * full path is listed. The result is true only if at least one entry matched and every match
     * was saved. With soNames [liba.so, libb.so] and only liba.so present and saved, it still
     * returns true.
     */
    private fun extractMatchingEntries(sosZip: InputStream, soNames: List<String>, soDir: String): Boolean {
        var hasLibrary = false
        var allSuc = true;
        val zipInputStream = ZipInputStream(sosZip)
        try {
            while (true) {
                val currentEntry = zipInputStream.nextEntry ?: break
                if (currentEntry.name in soNames) {
                    hasLibrary = true
                    val suc = saveStreamToFile(zipInputStream, currentEntry.name, soDir)
                    Logger.info(TAG, " save entry ${currentEntry.name} suc:${suc}")
                    // Uses a non-short-circuit and, so one failed save still lets later entries be
                    // extracted.
                    allSuc = allSuc and suc
                }
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            val sAvailDataSize = SizeFormatter.format(AppInfo.impl.availableDataSize() * 1.0 / (1024 * 1024))
            val map = HashMap<String, String>()
            map.put("name", "extract_apk_obb_failed")
            map.put("code", "0")
            map.put("size", sAvailDataSize)
            map.put("desc", e.message.toString())
            EventReporter.report("ei", map)
            return false
        }
        return allSuc && hasLibrary
    }

    /**
     * Copies the current zip entry's bytes into a temp file inside soDir, then moves it to
     * soDir/fileName. The BufferedInputStream wrapper is deliberately left open, because closing
     * it would close the caller's ZipInputStream mid-iteration. The method returns false on any
     * exception.
     */
    private fun saveStreamToFile(stream: InputStream, fileName: String, soDir: String): Boolean {
        var tmpFile: File? = null
        var fileOutputStream: FileOutputStream? = null
        var result = false
        try {
            tmpFile = File.createTempFile(fileName, ".tmp", File(soDir))
            val outputFile = File("$soDir/$fileName")
            val fileInput = BufferedInputStream(stream)
            fileOutputStream = FileOutputStream(tmpFile.path)
            val buffer = ByteArray(4096)
            var bytesRead = fileInput.read(buffer)

            // read returns -1 at the end of the current zip entry, so only that entry's bytes are
            // copied.
            while (bytesRead != -1) {
                fileOutputStream.write(buffer, 0, bytesRead)
                bytesRead = fileInput.read(buffer)
            }
            fileOutputStream.close()

            // delete file if not equal length
            if (outputFile.exists() && tmpFile.length() > 0 && outputFile.length() != tmpFile.length()) {
                outputFile.delete()
                Log.d(
                    TAG,
                    "$outputFile length(${outputFile.length()} not equals to tmp(${tmpFile.length()}), delete"
                )
            }
            // renameTo's result becomes the return value, so a failed move yields false. The temp
            // file is then removed in the finally block.
            result = if (!outputFile.exists()) {
                tmpFile.renameTo(outputFile)
            } else {
                if (tmpFile.exists()) {
                    tmpFile.delete()
                }
                Log.d(TAG, "$outputFile exist. delete tmp $tmpFile")
                // 目标文件已存在时视为成功
                true
            }
        } catch (throwable: Throwable) {
            Log.e(TAG, "", throwable)
            val sAvailDataSize: String =
                SizeFormatter.format(AppInfo.impl.availableDataSize() * 1.0 / (1024 * 1024))
            val map = HashMap<String, String>()
            map.put("name", "save_so_failed")
            map.put("size", sAvailDataSize)
            map.put("desc", throwable.message.toString())
            map.put("extra", soDir)
            EventReporter.report("ei", map)
        } finally {
            // After a successful rename the temp path no longer exists. The delete here only
            // cleans up after a failed rename or an exception.
            try {
                fileOutputStream?.close()
                if (tmpFile != null && tmpFile.exists()) {
                    tmpFile.delete()
                }
            } catch (throwable: Throwable) {
            }
        }
        return result
    }

    /**
     * Sends an "ei" event named apk_decompress_failed, with sMsg in extra and the formatted free
     * space in size.
     */
    private fun reportDecompressFailed(sMsg: String) {
        // 上报解压缩失败
        val sAvailDataSize: String =
            SizeFormatter.format(AppInfo.impl.availableDataSize() * 1.0 / (1024 * 1024))
        val map = HashMap<String, String>()
        map.put("name", "apk_decompress_failed")
        map.put("code", "0")
        map.put("size", sAvailDataSize)
        map.put("extra", sMsg)
        EventReporter.report("ei", map)
    }

    /**
     * Path of the nested archive inside the OBB, selected by the device ABI reported by
     * AppInfo.impl.abi().
     */
    private fun getSosZipPath(): String {
        return "ShadowTrackerExtra/Content/libs/${AppInfo.impl.abi()}/sos.zip"
    }

    /**
     * Starts from the shell arguments carried by the launching Intent. When useAotSharedLibrary is
     * set, it adds a flag that makes the Flutter engine load compiled app code from libapp.so in
     * getSoDir instead of its default location.
     */
    fun createShellArgs(context: Context, intent: Intent, useAotSharedLibrary: Boolean): FlutterShellArgs {
        val shellArgs = FlutterShellArgs.fromIntent(intent)
        if (useAotSharedLibrary) {
            val slicePath = getSoDir(context).toString() + "/libapp.so"
            Logger.info(TAG, "final slice path:$slicePath")
            shellArgs.add("--aot-shared-library-name=${slicePath}")
        }
        return shellArgs
    }

    /**
     * Resolves filesDir/obblib/<versionCode>/<abi>, for example obblib/120/arm64-v8a, and creates
     * it if needed. The finally block runs even after the early return, so the optional
     * report_so_dir event covers success as well.
     */
    fun getSoDir(context: Context): File {
        val abi = AppInfo.impl.abi()
        val soDirName = "obblib/" + AppInfo.impl.versionCode(context) + "/" + abi
        // Stays an empty string unless an exception supplies a message, and is sent as desc in the
        // get_so_dir report.
        var errorMsg: String? = ""
        var soDir: File? = null
        try {
            soDir = File(context.filesDir, soDirName)
            if (ensureDirectory(soDir)) {
                return soDir
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            errorMsg = e.message
            Log.e(TAG, "", e)
            val map = HashMap<String, String>()
            map.put("name", "get_so_dir_ex")
            map.put("extra", e.message.toString())
            map.put("desc", e.stackTrace.toString())
            EventReporter.report("ei", map)
        } finally {
            try {
                if (PBConfigMgr.getInstance().getBoolean("report_so_dir", false)) {
                    val writable = soDir != null && soDir.exists() && soDir.canWrite()
                    val map = HashMap<String, String>()
                    map.put("name", "get_so_dir")
                    map.put("code", if (writable) "1" else "-1")
                    map.put("from", soDir?.absolutePath.toString())
                    map.put("desc", errorMsg.toString())
                    EventReporter.report("ei", map)
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
        // Returned when the directory could not be ensured or an exception occurred. This path is
        // built by hand under /data/data and is not created here.
        return File("/data/data/" + context.packageName + "/files/" + soDirName)
    }

    /**
     * A plain file sitting at the directory path is deleted first, and a failed delete throws. The
     * method returns true if the directory already existed, otherwise mkdirs' result.
     */
    private fun ensureDirectory(dir: File): Boolean {
        if (dir.isFile) {
            Log.e(TAG, "delete $dir, it should not a file")
            if (!dir.delete()) {
                throw RuntimeException("delete placeholder file $dir failed")
            }
        }
        var result = true
        if (!dir.exists()) {
            result = dir.mkdirs()
            if (!result) {
                Logger.error(TAG, "create dir failed")
            }
        }
        return result
    }

    /**
     * Clears two KvStore failure flags, then deletes every child of obblib except the current
     * version code's directory, both under internal filesDir and under external app files. Because
     * getSoDir nests libraries as obblib/<versionCode>/<abi>, this keeps only the current
     * version's libraries. Plain files directly under obblib are deleted as well.
     */
    fun deleteOldSoDirs(context: Context) {
        try {
            KvStore.putBoolean("obb_get_so_internal_fail", false)
            KvStore.putBoolean("obb_get_so_external_fail", false)
            val curVersion = AppInfo.impl.versionCode(context)

            val filesDir = File(context.filesDir, "obblib/")
            Log.e(TAG, "delete history $filesDir")
            if (filesDir.exists() && filesDir.isDirectory) {
                val subDirs = filesDir.listFiles()
                if (subDirs != null) {
                    for (dir in subDirs) {
                        // File equality compares paths, so a child is kept only if its path is
                        // exactly obblib/<curVersion>.
                        if (dir != File(filesDir, curVersion.toString())) {
                            Log.e(TAG, "Deleting data: ${dir.absolutePath}")
                            FileHelper.delete(dir)
                        }
                    }
                }
            } else {
                Log.e(TAG, "Directory does not exist or is not a directory: $filesDir")
            }

            // May be null when external storage is unavailable, in which case that cleanup is
            // skipped.
            val externalDir = context.getExternalFilesDir("obblib/")
            Log.e(TAG, "delete history $externalDir")
            if (externalDir != null && externalDir.exists() && externalDir.isDirectory) {
                val subDirs = externalDir.listFiles()
                if (subDirs != null) {
                    for (dir in subDirs) {
                        if (dir != File(externalDir, curVersion.toString())) {
                            Log.e(TAG, "Deleting externalDir: ${dir.absolutePath}")
                            FileHelper.delete(dir)
                        }
                    }
                }
            } else {
                Log.e(TAG, "externalDir does not exist or is not a directory: $externalDir")
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            Log.e(TAG, "", throwable)
        }
    }
}
