/*
 * Robolectric tests that drive AssetPackManagerWrapper end to end. pack() writes each pack as a
 * folder under a temporary directory, and wrapper() names that directory through the
 * assetpacks.source property. Fetch updates arrive through callback, which keeps the latest one
 * per pack in last; waitFor polls that map, or the result query() captures, while draining the
 * main looper. The first test fetches two packs, checks their sizes and contents, deletes one,
 * queries both and asks for mobile-data confirmation. The second covers a pack that does not exist
 * and a fetch canceled while a named pipe holds its copy open.
 */
package com.unity3d.player

import android.app.Activity
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileOutputStream

@RunWith(RobolectricTestRunner::class)
class AssetPackManagerWrapperTest {
    @get:Rule
    val tmp = TemporaryFolder()

    // Last update per pack: status, total bytes, bytes downloaded, error code.
    private val last = HashMap<String, List<Long>>()
    /**
     * The fifth argument, transferProgress, is dropped, so each entry reads [status, totalBytes,
     * bytesDownloaded, errorCode].
     */
    private val callback = IAssetPackManagerDownloadStatusCallback { name, status, total, done, _, error ->
        last[name] = listOf(status.toLong(), total, done, error.toLong())
    }

    private fun wrapper(): IAssetPackManagerWrapper {
        // Set before getInstance so the manager looks for packs under this test's temporary
        // folder, where pack() writes them.
        System.setProperty("assetpacks.source", tmp.root.path)
        return AssetPackManagerWrapper.getInstance(RuntimeEnvironment.getApplication())
    }

    private fun pack(name: String, vararg files: Pair<String, String>) {
        for ((path, text) in files) {
            // Missing folders are created first, so "sub/b.txt" lands in levels/sub/b.txt.
            File(tmp.root, "$name/$path").apply { parentFile!!.mkdirs() }.writeText(text)
        }
    }

    private fun waitFor(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            // Each round runs what is queued on the main looper before checking, then sleeps 10
            // ms; after 10 seconds the assert fails the test.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    private fun query(w: IAssetPackManagerWrapper, vararg packs: String): Pair<Long, Map<String, List<Int>>> {
        var result: Pair<Long, Map<String, List<Int>>>? = null
        // The callback gives parallel arrays, zipped here by index into name to [status,
        // errorCode]; result stays null until it runs.
        w.queryPackStates(arrayOf(*packs)) { total, names, statuses, errors ->
            result = total to names.indices.associate { names[it] to listOf(statuses[it], errors[it]) }
        }
        waitFor("query") { result != null }
        return result!!
    }

    @Test
    fun fetchesQueriesAndDeletesPacks() {
        pack("levels", "a.txt" to "alpha", "sub/b.txt" to "beta")
        pack("music", "m.txt" to "song!")
        val w = wrapper()

        w.fetchPacks(arrayOf("levels", "music"), callback)
        waitFor("both packs") { last["levels"]?.get(0) == 4L && last["music"]?.get(0) == 4L }
        // Totals are the source file sizes: levels is "alpha" 5 + "beta" 4 = 9, and music is
        // "song!" = 5. A finished copy (status 4, COMPLETED) has every byte done and error 0.
        assertEquals(listOf(4L, 9L, 9L, 0L), last["levels"])
        assertEquals(listOf(4L, 5L, 5L, 0L), last["music"])
        val levels = w.getPackPath("levels")
        assertEquals("alpha", File(levels, "a.txt").readText())
        assertEquals("beta", File(levels, "sub/b.txt").readText())
        assertEquals("song!", File(w.getPackPath("music"), "m.txt").readText())

        w.deletePack("music")
        assertEquals("", w.getPackPath("music"))
        val (total, states) = query(w, "levels", "music")
        // After the delete, music is NOT_INSTALLED (8) because its source folder remains, and its
        // 5 source bytes still count: 9 + 5 = 14.
        assertEquals(14L, total)
        assertEquals(mapOf("levels" to listOf(4, 0), "music" to listOf(8, 0)), states)

        val activity = Robolectric.buildActivity(Activity::class.java).get()
        var confirmed: Boolean? = null
        w.requestMobileDataConfirmation(activity) { confirmed = it }
        waitFor("confirmation") { confirmed != null }
        // AssetPackManager's confirmation task always yields RESULT_CANCELED, which arrives here
        // as false.
        assertEquals(false, confirmed)
    }

    @Test
    fun reportsMissingPacksAndCancels() {
        pack("maps", "x.txt" to "x")
        val w = wrapper()

        w.fetchPacks(arrayOf("nope"), callback)
        waitFor("missing pack") { last.containsKey("nope") }
        // For a pack with no source folder the test expects error -2 (PACK_UNAVAILABLE), with
        // status, total and done all 0.
        assertEquals(listOf(0L, 0L, 0L, -2L), last["nope"])
        val (_, states) = query(w, "maps", "nope")
        // Only "nope" is expected back, even though "maps" has a source folder.
        assertEquals(mapOf("nope" to listOf(0, -2)), states)

        // A pipe holds the copy until the cancel is in.
        val fifo = File(tmp.root, "slow/pipe")
        fifo.parentFile!!.mkdirs()
        // Opening the named pipe for reading blocks the copy until this test opens it for writing,
        // so the pack stays DOWNLOADING (2) while the cancel goes in.
        assertEquals(0, ProcessBuilder("mkfifo", fifo.path).start().waitFor())
        w.fetchPacks(arrayOf("slow"), callback)
        waitFor("download start") { last["slow"]?.get(0) == 2L }
        w.cancelPacks(arrayOf("slow"))
        // The byte lets copyTree's read return data, and copyTree checks for a cancel only then,
        // so it stops and reports CANCELED (6).
        FileOutputStream(fifo).use { it.write(1) }
        waitFor("cancel") { last["slow"]?.get(0) == 6L }
        // A canceled copy is removed from staging and never moved into place, so the pack has no
        // path.
        assertEquals("", w.getPackPath("slow"))
    }
}
