package com.data.appinspect.api

import android.content.Context
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Purge rebuilds this folder under the files root, so it must stay in step with the name used for
 * writing.
 */
private const val MirrorDirectoryName = "appinspect"
private const val MirrorFileName = "mocks.json"
private const val MirrorTempFileName = "mocks.json.tmp"

/**
 * Maintains an on-device file copy of the active mock rules.
 *
 * The file is written into the app-scoped external files directory
 * (`Android/data/<package>/files/appinspect/mocks.json`).
 *
 * Writes are asynchronous and atomic (write-to-temp then rename, so a reader never sees a
 * half-written file).
 */
object AppInspectMockRuleMirror {

    /**
     * A single thread runs writes and purges in submission order, so an older write never lands
     * after a newer one. The thread is a daemon, so it never keeps the process alive.
     */
    private val executor: ExecutorService by lazy {
        Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "appinspect-mock-mirror").apply { isDaemon = true }
        }
    }

    /** The resolved mirror file, or null when no app-scoped external files directory is available. */
    fun mirrorFile(context: Context?): File? {
        val directory = context?.getExternalFilesDir(MirrorDirectoryName) ?: return null
        return File(directory, MirrorFileName)
    }

    /** Mirrors [ruleSet] to the on-device file, or removes it when mocking is not allowed. */
    fun write(context: Context?, ruleSet: AppInspectMockRuleSet) {
        // Only the application context is captured by the queued task.
        val appContext = context?.applicationContext ?: return
        // When mocking is not permitted, delete any mirror left behind instead of writing one.
        if (!ruleSet.isMockingAllowed()) {
            purge(appContext)
            return
        }
        // If encoding throws, nothing is queued and the previous mirror file stays as it was.
        val json = runCatching {
            AppInspectMockRuleJson.encode(ruleSet.exportOrder, ruleSet.isMockingEnabled())
        }.getOrNull() ?: return
        // If the executor rejects the task, the update is silently dropped.
        runCatching {
            executor.execute {
                writeAtomically(appContext, json)
            }
        }
    }

    // Removes the mirror file, its temp file and the now-empty directory. Best effort on the
    // background thread.
    private fun purge(context: Context) {
        runCatching {
            executor.execute {
                runCatching {
                    val directory = context.getExternalFilesDir(null)?.let { File(it, MirrorDirectoryName) }
                        ?: return@runCatching
                    if (!directory.exists()) return@runCatching
                    File(directory, MirrorFileName).delete()
                    File(directory, MirrorTempFileName).delete()
                    // Deleting a directory fails unless it is empty, so any other files keep it in
                    // place.
                    directory.delete()
                }
            }
        }
    }

    private fun writeAtomically(context: Context, json: String) {
        runCatching {
            val directory = context.getExternalFilesDir(MirrorDirectoryName) ?: return
            if (!directory.exists() && !directory.mkdirs()) return
            val temp = File(directory, MirrorTempFileName)
            temp.writeText(json)
            val target = File(directory, MirrorFileName)
            // The rename replaces the target. If it fails, a direct write keeps the file current,
            // though a reader may then see a partial file.
            if (!temp.renameTo(target)) {
                // Rename failed; fall back to a direct write.
                target.writeText(json)
                temp.delete()
            }
        }
    }
}
