/*
 * Tests how ObbFileUtil finds the game's OBB file and extracts libapp.so from a sos.zip nested in
 * the OBB or in an APK. It also covers removing library folders of other versions, the shell args
 * for slice mode, and SlicePreHandler holding intents until the library is there. The helpers
 * build zips in memory and write them as the OBB in external storage or as a backup under
 * filesDir/obbstore. The OBB is named main.<versionCode>.<package>.obb, with sos.zip under a
 * per-ABI path inside it.
 */
package com.alletia.meemo.utils

import android.content.Intent
import android.os.Environment
import com.alletia.flutter.interceptor.SlicePreHandler
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowEnvironment
import testing.ClubTest
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class ObbFileUtilTest : ClubTest() {
    /**
     * Fixed bytes for libapp.so, compared byte for byte after extraction.
     */
    private val library = "flutter library".toByteArray()
    private val obbName get() = "main.${AppInfo.impl.versionCode(app)}.${app.packageName}.obb"
    private val sosZipPath get() = "ShadowTrackerExtra/Content/libs/${AppInfo.impl.abi()}/sos.zip"
    /**
     * Extraction is expected to write libapp.so here, in getSoDir.
     */
    private val extracted get() = File(ObbFileUtil.getSoDir(app), "libapp.so")

    /** Mounts external storage, which gives the app its OBB folder, and returns that folder. */
    private fun mountExternalStorage(): File {
        ShadowEnvironment.setExternalStorageState(ShadowEnvironment.addExternalDir("sdcard"), Environment.MEDIA_MOUNTED)
        // Android keeps the OBB folder of the first test's storage for the whole run.
        return app.obbDir!!.also { File(it, obbName).delete() }
    }

    /**
     * Builds a zip in memory with one entry per pair, in the order given.
     */
    private fun zip(vararg entries: Pair<String, ByteArray>): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            entries.forEach { (name, bytes) ->
                zip.putNextEntry(ZipEntry(name))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        return out.toByteArray()
    }

    /**
     * The library sits under lib/ inside sos.zip, next to another entry.
     */
    private fun sosZip() = zip("lib/libapp.so" to library, "libother.so" to byteArrayOf(1))

    private fun writeObb(vararg entries: Pair<String, ByteArray>) =
        File(mountExternalStorage(), obbName).writeBytes(zip(*entries))

    private fun writeBackupObb(bytes: ByteArray) =
        File(app.filesDir, "obbstore/$obbName").apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    @Test
    fun obbIsLookedUpInTheBackupPlacesAndMissesAreReported() {
        val obbDir = mountExternalStorage()
        // With no OBB anywhere, the returned path names a file that doesn't exist.
        assertFalse(File(ObbFileUtil.getObbFilePath(app)).exists())
        val backup = writeBackupObb(byteArrayOf(1))
        // The backup is used while the OBB folder has none; once the folder has an OBB, that file
        // wins.
        assertEquals(backup.absolutePath, ObbFileUtil.getObbFilePath(app))
        val obb = File(obbDir, obbName).apply { writeBytes(byteArrayOf(1)) }
        assertEquals(obb.absolutePath, ObbFileUtil.getObbFilePath(app))
        await { backend.events("getObbFileError").size == 2 }
        settle()
        // Two lookups missed the OBB folder and are reported with codes -1 and 1, sorted because
        // their order isn't fixed.
        assertEquals(listOf("-1", "1"), backend.events("getObbFileError").map { it["code"] as String }.sorted())
    }

    @Test
    fun withoutAnObbFolderTheLibraryComesFromTheObbstore() {
        // Storage isn't mounted here, so the library comes from the backup alone.
        val backup = writeBackupObb(zip(sosZipPath to sosZip()))
        assertEquals(backup.absolutePath, ObbFileUtil.getObbFilePath(app))
        ObbFileUtil.decompressSoFile(app, "libapp.so")
        assertArrayEquals(library, extracted.readBytes())
    }

    @Test
    fun libraryIsExtractedFromTheObb() {
        mountExternalStorage()
        // With no OBB, and then with an OBB lacking sos.zip, nothing is extracted.
        ObbFileUtil.decompressSoFile(app, "libapp.so")
        writeObb("other" to byteArrayOf(1))
        ObbFileUtil.decompressSoFile(app, "libapp.so")
        assertFalse(extracted.exists())

        writeObb(sosZipPath to sosZip())
        ObbFileUtil.decompressSoFile(app, "libapp.so")
        assertArrayEquals(library, extracted.readBytes())
        // Reports: obb_not_found, OBB_MOD with sos_zip_miss, and one decompress_cost event with
        // code 1.
        await { listOf("obb_not_found", "OBB_MOD", "decompress_cost").all { backend.events(it).isNotEmpty() } }
        assertEquals("sos_zip_miss", backend.events("OBB_MOD").single()["desc"])
        assertEquals("1", backend.events("decompress_cost").single()["code"])
    }

    @Test
    fun librariesAreExtractedFromAnApk() {
        val apk = File(app.cacheDir, "base.apk")
        // An APK without the OBB asset fails with obb_not_found; an APK whose assets/main.obb.png
        // holds the OBB zip yields the library.
        apk.writeBytes(zip("classes.dex" to byteArrayOf(1)))
        ObbFileUtil.decompressSoFromApk(app, ZipFile(apk), listOf("libapp.so"))
        apk.writeBytes(zip("assets/main.obb.png" to zip(sosZipPath to zip("libapp.so" to library))))
        ObbFileUtil.decompressSoFromApk(app, ZipFile(apk), listOf("libapp.so"))
        assertArrayEquals(library, extracted.readBytes())
        await { backend.events("decompress_apk").isNotEmpty() && backend.events("apk_decompress_failed").isNotEmpty() }
        assertEquals("1", backend.events("decompress_apk").single()["code"])
        assertEquals("obb_not_found", backend.events("apk_decompress_failed").single()["extra"])
    }

    @Test
    fun onlyTheCurrentVersionsLibrariesAreKept() {
        val version = AppInfo.impl.versionCode(app).toString()
        mountExternalStorage()
        // Both the internal and the external obblib roots are cut down to the current versionCode
        // folder.
        val roots = listOf(File(app.filesDir, "obblib"), app.getExternalFilesDir("obblib")!!)
        roots.forEach { root -> listOf("$version/x86", "7/x86").forEach { File(root, it).mkdirs() } }
        ObbFileUtil.deleteOldSoDirs(app)
        roots.forEach { assertEquals(listOf(version), it.list()!!.toList()) }
    }

    @Test
    fun sliceModeNamesTheSlicedLibraryInTheShellArgs() {
        // Slice mode adds a single arg naming libapp.so in getSoDir; without slice mode the list
        // is empty.
        assertEquals(
            listOf("--aot-shared-library-name=${ObbFileUtil.getSoDir(app)}/libapp.so"),
            ObbFileUtil.createShellArgs(app, Intent(), true).toArray().toList()
        )
        assertEquals(emptyList<String>(), ObbFileUtil.createShellArgs(app, Intent(), false).toArray().toList())
    }

    @Test
    fun slicePreHandlerInterceptsUntilTheLibraryIsExtracted() {
        val handler = SlicePreHandler(startService())
        val lobby = Intent("enter_game_lobby")
        // enter_game_lobby is held while the library is absent, but launch_club is not.
        assertTrue(handler.intercept(lobby))
        assertFalse(handler.intercept(Intent("launch_club")))
        writeObb(sosZipPath to sosZip())
        // After init runs with the OBB in place, isFlutterReady turns true and the lobby intent is
        // no longer held.
        handler.init()
        await { handler.isFlutterReady("") }
        assertFalse(handler.intercept(lobby))
    }
}
