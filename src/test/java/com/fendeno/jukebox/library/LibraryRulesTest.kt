/*
 * Checks the library's naming, ordering and sidecar rules, the Scanner's tree, LibraryRepository's
 * partial rescans and Seed's unpacking, all under Robolectric. Each test builds its files in tmp,
 * a temporary folder that clean deletes after the test. put writes a file and creates its folders
 * first. branch makes a bare Branch node, so an ordering test depends only on the names.
 */
package com.fendeno.jukebox.library

import android.content.res.AssetManager
import androidx.test.core.app.ApplicationProvider
import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LibraryRulesTest {
    /**
     * JUnit 4 builds a new instance for each test, so every test gets its own fresh folder.
     */
    private val tmp = Files.createTempDirectory("lib").toFile()

    @After fun clean() { tmp.deleteRecursively() }

    /**
     * Parent folders are created first, so nested paths such as "Sub/.fendeno-jukebox/title.txt"
     * can be written in one call.
     */
    private fun put(path: String, text: String = "x") =
        File(tmp, path).apply { parentFile.mkdirs(); writeText(text) }

    /**
     * Only the file and the cleanName result vary; every other field is the same fixed value, so
     * folderOrder can only tell nodes apart by name.
     */
    private fun branch(name: String) =
        Node(File(tmp, name), NodeKind.Branch, cleanName(name), false, null, CoverAspect.Square, null, null, emptyList())

    @Test
    fun namingAndOrder() {
        // cleanName drops a leading number with its separator and the last extension. "123" stays
        // whole, and the inner dot of "Little.Ducks" and the trailing dot of "Song." are kept.
        assertEquals("Intro", cleanName("01 - Intro.mp3"))
        assertEquals("Song", cleanName("2_Song.ogg"))
        assertEquals("Little.Ducks", cleanName("10 Little.Ducks.mp3"))
        assertEquals("123", cleanName("123"))
        assertEquals("Song.", cleanName("Song."))
        // A leading dot alone is not an extension, only the last dot counts, and case is kept.
        assertEquals("", extensionOf(".hidden"))
        assertEquals(".gz", extensionOf("a.tar.gz"))
        assertEquals(".MP3", extensionOf("x.MP3"))
        // Only leading digits count. A number too large for a Long gives null rather than
        // wrapping.
        assertEquals(1L, orderPrefix("01 - Intro"))
        assertNull(orderPrefix("Intro 2"))
        assertNull(orderPrefix("99999999999999999999 big"))

        // Numbered names come first by value, so 2 comes before 10 and the equal values of "2 a"
        // and "02 c" end in that order. The overflowing name has no prefix, so it sorts among the
        // plain names, between "apple" and "Zed", ignoring case.
        val sorted = listOf("Zed", "10 b", "apple", "02 c", "2 a", "99999999999999999999 big")
            .map(::branch).sortedWith(folderOrder).map { it.file.name }
        assertEquals(listOf("2 a", "02 c", "10 b", "apple", "99999999999999999999 big", "Zed"), sorted)
    }

    @Test
    fun sidecarNames() {
        // The marker is matched regardless of case, a missing prefix is empty, a missing ordinal
        // is 0, and the extension keeps its case.
        assertEquals(SidecarName("song", "select", 2, ".mp3"), parseSidecar("song.select-2.mp3"))
        assertEquals(SidecarName("", "select", 0, ".WAV"), parseSidecar("SELECT.WAV"))
        // The prefix is everything before the marker, inner dots included.
        assertEquals("a.b", parseSidecar("a.b.title.txt")?.prefix)
        // Each name here must give null: an ordinal on a title, a title that isn't .txt, a select
        // cue ending in .txt, a dot with an empty prefix, no extension, an unknown marker, and an
        // ordinal with leading zeros.
        for (n in listOf("title-1.txt", "title.md", "x.select.txt", ".select.wav", "select", "x.cover.wav", "x.select-007.wav"))
            assertNull(n, parseSidecar(n))

        // Bare markers classify as folder cues, and prefixed ones as leaf cues keyed by their
        // prefix. A leaf entry cue or a numbered take classifies as nothing.
        assertEquals(Sidecar.FolderEntry, classifySidecar("Entry.ogg"))
        assertEquals(Sidecar.FolderSelect, classifySidecar("select.wav"))
        assertEquals(Sidecar.FolderTitle, classifySidecar("title.txt"))
        assertEquals(Sidecar.LeafSelect("01 Do"), classifySidecar("01 Do.select.wav"))
        assertEquals(Sidecar.LeafTitle("Song"), classifySidecar("Song.Title.TXT"))
        assertNull(classifySidecar("song.entry.wav"))
        assertNull(classifySidecar("select-1.wav"))
    }

    @Test
    fun scannerLinksCoversSidecarsAndHidesHiddenFiles() {
        listOf("cover.png", "folder.jpg", "10 Ten.mp3", "2 Two.mp3", "2 Two.jpg", "clip.mp4", "notes.txt",
            ".hidden.mp3", ".trash/a.mp3", "Sub/front.png", "Sub/s.ogg", ".fendeno-jukebox/2 Two.select.wav",
            ".fendeno-jukebox/select.wav", ".fendeno-jukebox/entry.wav", ".fendeno-jukebox/2 Two.entry.wav",
            ".fendeno-jukebox/Ten.title.txt").forEach { put(it) }
        // The title is trimmed of spaces and CR/LF. The blank title under Sub then leaves that
        // folder's own name in place.
        put(".fendeno-jukebox/title.txt", " \n  My Root \r\n")
        put(".fendeno-jukebox/2 Two.title.txt", "Deux\n")
        put("Sub/.fendeno-jukebox/title.txt", "  ")
        // Bounds are width to height: 900×1600 gives Portrait and 1600×900 gives Landscape. Any
        // other file throws, and Sub/front.png shows that such a cover still counts but with a
        // Square aspect.
        val bounds = CoverBounds { f ->
            when (f.name) {
                "cover.png" -> 900 to 1600
                "2 Two.jpg" -> 1600 to 900
                else -> error("unreadable")
            }
        }
        // "Root" is the fallback name, used only when no title sidecar applies.
        val root = Scanner(bounds).scan(tmp, "Root")
        val sc = sidecarDir(tmp)
        assertEquals("My Root", root.name)
        // cover.png wins over folder.jpg for the root.
        assertEquals(File(tmp, "cover.png"), root.cover)
        assertEquals(CoverAspect.Portrait, root.coverAspect)
        assertEquals(File(sc, "entry.wav"), root.entryCue)
        assertEquals(File(sc, "select.wav"), root.selectCue)
        // "2 Two" is shown by its title "Deux". Ten keeps its cleaned name, because
        // "Ten.title.txt" doesn't match the prefix "10 Ten". notes.txt, hidden files and .trash
        // are left out.
        assertEquals(listOf("Deux", "Ten", "clip", "Sub"), root.children.map { it.name })
        val (two, ten, clip, sub) = root.children
        assertEquals(File(tmp, "2 Two.jpg"), two.cover)
        assertEquals(CoverAspect.Landscape, two.coverAspect)
        assertEquals(File(sc, "2 Two.select.wav"), two.selectCue)
        // "2 Two.entry.wav" exists, but leaves take no entry cue.
        assertNull(two.entryCue)
        assertNull(ten.cover)
        assertNull(ten.selectCue)
        assertTrue(clip.isVideo)
        assertEquals(File(tmp, "Sub/front.png"), sub.cover)
        assertEquals(CoverAspect.Square, sub.coverAspect)
        assertEquals(listOf("s"), sub.children.map { it.name })

        // visibleChildren(false) drops the video. playableLeaves covers only the direct children,
        // so Sub's song is not included, and passing true adds the video.
        assertEquals(listOf(two, ten, sub), root.visibleChildren(false))
        assertEquals(listOf(two, ten), root.playableLeaves(false))
        assertEquals(listOf(two, ten, clip), root.playableLeaves(true))
    }

    @Test
    fun repositoryRescansOnlyTheChangedFolder() = runBlocking {
        listOf("A/a.mp3", "AB/b.mp3", "AB/C/c.mp3").forEach { put(it) }
        // The Scanner's bounds always return null, so covers play no part here.
        val repo = LibraryRepository(tmp, { "Root" }, Scanner { null })
        assertEquals(emptyList<Node>(), repo.resolve(listOf(tmp)))
        repo.rescanDir(File(tmp, "A")) // no tree yet: a full scan
        val before = repo.tree!!
        val (a, ab) = before.children
        // After one file is added below, the pair changes from 3 to 3 to 3 to 4.
        assertEquals(3 to 3, repo.counts())

        put("AB/C/d.mp3")
        put("AB/C/.fendeno-jukebox/title.txt", "Cee")
        // The path doesn't exist, yet the files added under AB/C appear. Nodes outside that folder
        // are kept as the very same objects.
        repo.rescanDir(File(tmp, "AB/C/new/deeper"))
        val after = repo.tree!!
        assertSame(a, after.children[0])
        assertSame(ab.children[0], after.children[1].children[0])
        val c = after.children[1].children[1]
        assertEquals("Cee", c.name)
        assertEquals(listOf("c", "d"), c.children.map { it.name })
        assertEquals(3 to 4, repo.counts())
        assertEquals(listOf(after, after.children[1], c), repo.resolve(listOf(tmp, File(tmp, "AB"), File(tmp, "AB/C"))))
        // resolve stops at the first path it can't find, so A after "gone" is dropped.
        assertEquals(listOf(after), repo.resolve(listOf(tmp, File(tmp, "gone"), File(tmp, "A"))))

        // Rescanning the root, or a folder outside it, builds a whole new tree.
        repo.rescanDir(tmp)
        assertNotSame(after.children[0], repo.tree!!.children[0])
        val full = repo.tree!!
        repo.rescanDir(File(tmp.parentFile, "elsewhere"))
        assertNotSame(full.children[0], repo.tree!!.children[0])
        assertFalse(repo.scanning)
    }

    @Test
    fun seedUnpacksOnlyIntoANewRootAndStaysInside() {
        // The fake APK holds assets/sample-library.zip as a zip inside a zip. Two of its entries
        // use ".." to reach outside the root.
        val apk = File(tmp, "assets.apk")
        ZipOutputStream(FileOutputStream(apk)).use { outer ->
            outer.putNextEntry(ZipEntry("assets/sample-library.zip"))
            val inner = ZipOutputStream(outer)
            for (name in listOf("../evil.mp3", "Ok/a.mp3", "Ok/../../root2/b.mp3")) {
                inner.putNextEntry(ZipEntry(name)); inner.write(1); inner.closeEntry()
            }
            inner.finish()
            outer.closeEntry()
        }
        // AssetManager has no public way to load an arbitrary APK path, so its constructor and
        // addAssetPath are reached by reflection.
        val assets = AssetManager::class.java.getConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        val root = File(tmp, "lib/root")
        Seed.ensureSeeded(root, assets)
        // Only the entry that stays inside the root is unpacked.
        assertTrue(File(root, "Ok/a.mp3").isFile)
        assertFalse(File(root.parentFile, "evil.mp3").exists())
        assertFalse(File(root.parentFile, "root2").exists())

        // A root folder that already exists is left untouched, so it stays empty.
        val kept = File(tmp, "kept").apply { mkdirs() }
        Seed.ensureSeeded(kept, ApplicationProvider.getApplicationContext<Context>().assets)
        assertEquals(0, kept.list()!!.size)
    }
}
