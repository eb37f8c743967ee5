/*
 * Appends text messages and stack traces to a size-rotated log file in the app's files directory.
 * It can also pack the .log files into a zip and offer it through a share chooser. A single
 * instance, built through getInstance, holds the open PrintWriter and the current file:
 * createWriter opens both, rotate renames a full file aside, and close releases the writer. log
 * reopens the writer whenever it is missing, so the writer closed before zipping is reopened on
 * the next log call. log writes only when storage permission is granted and createWriter opens
 * only while external storage is mounted.
 */
package se.melvaren.stc.android.config

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Environment
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity
import java.io.File
import java.io.FileFilter
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.OutputStream
import java.io.PrintWriter
import java.text.DateFormat
import java.text.MessageFormat
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import se.melvaren.stc.android.App
import se.melvaren.stc.android.R

/**
 * context is the application context passed in by getInstance; spManager supplies the user name
 * put into the support message.
 */
class LogManager private constructor(private val context: Context,private val spManager: SharedPrefManager) {

    /**
     * Append-mode writer with auto-flush, so each println reaches the file at once; null until
     * createWriter succeeds and again after close.
     */
    private var writer: PrintWriter? = null
    /**
     * Current log file as returned by createWriter, or null when storage is unavailable or opening
     * failed.
     */
    private var logFile: File? = null
    /**
     * Number of names in a rotation counting the live file, so rotate keeps at most maxLogs - 1
     * older copies.
     */
    private var maxLogs = 2

    private val dateFormat: DateFormat = DateFormat.getDateInstance()

    init {
        logFile = createWriter()
    }

    /**
     * Creates, if needed, the package-named folder inside filesDir and the log file in it. It
     * rotates the file first when it has reached MAX_FILE_SIZE, then sets writer as a side effect.
     * Returns null, leaving writer unchanged, when external storage is not mounted or any step
     * throws.
     */
    private fun createWriter(): File? {
        try {
            // Proceeds only when external storage reports MEDIA_MOUNTED; otherwise falls through
            // to return null.
            if (Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED) {
                val logFolder = File(App.instance.filesDir.path, context.packageName)
                if (!logFolder.exists())
                    logFolder.mkdir()

                val logFile = File(logFolder, LOG_FILE_NAME)
                if (!logFile.exists())
                    logFile.createNewFile()

                // A file already at or above MAX_FILE_SIZE is moved aside before opening, so the
                // FileWriter below starts a fresh file under the same name.
                if (logFile.exists() && logFile.length() >= MAX_FILE_SIZE)
                    rotate(logFile)
                writer = PrintWriter(FileWriter(logFile, true), true)
                return logFile
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    /**
     * Shifts numbered backups up and renames the live file to name-1.ext. Example with maxLogs 2
     * and STCTrace.log: STCTrace-1.log is deleted, then STCTrace.log becomes STCTrace-1.log, so
     * one older copy survives. The live name no longer exists afterwards, so a writer must be
     * reopened.
     */
    private fun rotate(log: File) {
        // Splits at the last dot; a name without one gets an empty extension, so "trace" would
        // rotate to "trace-1".
        var i = log.name.lastIndexOf('.')
        if (i < 0)
            i = log.name.length

        val filePart = log.name.substring(0, i)
        val extPart = log.name.substring(i)

        run {
            // Deletes the highest-numbered backup first so the renames below have a free slot.
            var n = maxLogs - 1
            var f = File(log.parentFile, "$filePart-$n$extPart")
            if (f.exists())
                f.delete()

            // Moves backup n to n + 1 from the top down, so no rename lands on a file that still
            // exists.
            while (n > 0) {
                f = File(log.parentFile, "$filePart-$n$extPart")
                if (f.exists())
                    f.renameTo(File(log.parentFile, "$filePart-" + (n + 1) + extPart))
                n--
            }

            log.renameTo(File(log.parentFile,
                    "$filePart-1$extPart"))
        }
    }

    /**
     * With parameters the message goes through MessageFormat, so placeholders like {0} are filled
     * and single quotes act as escapes; without parameters it is written verbatim. Each entry ends
     * with \r\n followed by println's own line separator. Returns silently when
     * WRITE_EXTERNAL_STORAGE is not granted, and write errors are printed rather than thrown.
     */
    fun log(message: String, vararg parameters: Any) {
        if (ContextCompat.checkSelfPermission(context,android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
            //Permission not granted return
            return
        }

        // Log to local file system
        if (logFile == null || writer == null) {
            createWriter()
        }

        // Rotates mid-session once the live file reaches MAX_FILE_SIZE; createWriter then opens a
        // new empty file and replaces logFile.
        logFile?.let {
            if (it.length() >= MAX_FILE_SIZE) {
                rotate(it)
                logFile = createWriter()
            }

        }

        writer?.let {
            try {
                if (parameters.isNotEmpty()) {
                    it.println(MessageFormat.format("$message\r\n", *parameters))
                } else {
                    it.println("$message\r\n")
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Returns "class:method" for the stack-trace element at index depth + 1 of the current thread,
     * or an empty string if the index is out of range or the lookup throws.
     */
    private fun getMethodInfo(depth: Int): String {
        var res = ""

        try {
            val stackTraceElements = Thread.currentThread().stackTrace
            val clazz = stackTraceElements[depth + 1].className
            val methodName = stackTraceElements[depth + 1].methodName

            res = "$clazz:$methodName"
        } catch (e: Exception) {
        }

        return res
    }

    /**
     * Routes the full stack trace text through log, so the same permission and rotation rules
     * apply; an empty trace string writes nothing.
     */
    fun error(throwable: Throwable) {
        val thrown = Log.getStackTraceString(throwable)
        if (thrown.isEmpty()) {
            return
        }
        log(thrown)
    }

    /**
     * Closes the writer so buffered output is on disk, then zips every .log file in the log
     * folder. It opens a chooser for an ACTION_SEND intent carrying the zip as a FileProvider
     * content URI with read permission granted. Any failure, including a log file that cannot be
     * created, is printed and no chooser appears.
     */
    fun sendEmail(activity: FragmentActivity) {
        if (logFile == null) {
            logFile = createWriter()
        }
        close()
        try {
            val toBeZipped = logFile!!.parentFile.listFiles(
                    FileFilter { path -> path.name.endsWith(".log") })
            val logs = zipFiles(toBeZipped) ?: return
            val mailto = arrayOf("support@mail.example")
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.type = "application/zip"
            emailIntent.putExtra(Intent.EXTRA_EMAIL, mailto)
            val contentUri = FileProvider.getUriForFile(activity, activity.getString(R.string.file_provider), logs)
            emailIntent.putExtra(Intent.EXTRA_STREAM, contentUri)
            emailIntent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
            emailIntent.type = "text/plain"
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "STC Android Log")
            emailIntent.putExtra(Intent.EXTRA_TEXT, "A user has attached STC android logs\n version - 4.0.10 \n username - ${spManager.userName}")
            activity.startActivity(Intent.createChooser(emailIntent, "Send log to support"))
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Lists the .log files beside the current log, which covers the live file and its rotated
     * copies. Returns an empty array if the log file cannot be created or listing throws.
     */
    fun getLogFiles(): Array<File> {
        try {
            if (logFile == null) {
                logFile = createWriter()
            }
            return logFile!!.parentFile.listFiles { path -> path.name.endsWith(".log") }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return arrayOf()
    }

    @Throws(IOException::class)
    private fun zipFiles(files: Array<File>): File {
        val logs = File(Environment.getExternalStorageDirectory(), context.packageName)
        if (!logs.exists())
            logs.mkdirs()
        val zipPack = File(logs, ZIPPED_LOG_FILE)
        val zipStream = ZipOutputStream(FileOutputStream(zipPack))
        try {
            for (f in files) {
                zipStream.putNextEntry(ZipEntry(f.name))
                copy(zipStream, f)
                zipStream.closeEntry()
            }
            zipStream.finish()
        } finally {
            zipStream.close()
        }
        return zipPack
    }

    @Throws(IOException::class)
    private fun copy(output: OutputStream, f: File) {
        val input = FileInputStream(f)
        try {
            val bytes = ByteArray(8096)
            while (true) {
                val readLen = input.read(bytes)
                if (readLen < 0) {
                    break
                }
                output.write(bytes, 0, readLen)
            }
        } finally {
            input.close()
        }
    }

    /**
     * Flushes, closes and clears the writer so log opens a fresh one on its next call; logFile is
     * kept.
     */
    private fun close() {
        try {
            writer?.flush()
            writer?.close()
            writer = null
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Overwrites the live log in the package folder under filesDir, rotating it aside first when
     * it has reached MAX_FILE_SIZE. Does nothing if the file is missing or not writable, leaves
     * the open writer alone, and lets IO errors propagate.
     */
    fun clearLog() {
        val logs = File(App.instance.filesDir.path, context.packageName)
        if (!logs.exists())
            logs.mkdir()

        val log = File(logs, LOG_FILE_NAME)
        if (log.exists() && log.canWrite()) {
            if (log.length() >= MAX_FILE_SIZE) {
                rotate(log)
            }
            val writer = PrintWriter(FileWriter(log, false), true)
            writer.write("123")
            writer.close()
        }
    }

    companion object {
        private const val LOG_FILE_NAME = "STCTrace.log"

        private const val ZIPPED_LOG_FILE = "STC_log.zip"

        /**
         * Size in bytes at or above which a log file is rotated.
         */
        private const val MAX_FILE_SIZE = 4 * 1024 * 1024 // 4 Mb

        /**
         * Double-checked creation of the single instance. Only the first call's context and
         * spManager are used, and later arguments are ignored. The application context is stored
         * so no activity is retained.
         */
        fun getInstance(context: Context, spManager: SharedPrefManager): LogManager {
            return instance ?: synchronized(this) {
                instance
                        ?: LogManager(context.applicationContext, spManager).also { instance = it }
            }
        }

        private var instance: LogManager? = null
    }
}
