/*
 * Provides synchronized line-level search, read, replace, append and delete operations on UTF-8
 * text files, each addressed by joining a directory path and a file name. The public methods check
 * their arguments and the file's state and return null or false instead of throwing I/O errors.
 * The editing methods read the whole file with readAllLines, build the new text in memory, and
 * then overwrite the file through writeText. findLine instead memory-maps the file, decodes it
 * with the shared decoder and scans it one line at a time with regex matchers.
 */
package jp.evvetro.android.util

import android.content.Context
import android.os.Environment

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.CharBuffer
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.util.regex.Matcher
import java.util.regex.Pattern

object LocalFileStore{

    private val UTF8 = Charset.forName("UTF-8")
    /**
     * This decoder is stateful and shared, but it is reached only through findLine, which holds
     * the object lock.
     */
    private val decoder = UTF8.newDecoder()
    /**
     * Matches one line together with its "\n" or "\r\n" ending, so a last line that has no newline
     * is never matched.
     */
    private val lineEndPattern = Pattern.compile(".*\r?\n")

    @JvmStatic
    fun getAppDirPath(context: Context, dirName: String): String
            = "${context.applicationInfo.dataDir}$dirName"

    @JvmStatic
    fun getExternalDirPath(dirName: String): String? {
        // The path is returned only when external storage is emulated. Otherwise the result is
        // null.
        if (Environment.isExternalStorageEmulated()) {

            val sdCardDir = Environment.getExternalStorageDirectory()
            return sdCardDir.path + dirName

        } else {
            return null
        }
    }

    @JvmStatic
    @Synchronized fun findLine(fileName: String,
                               dirName: String,
                               searchWord: String): String? {

        if(searchWord.isEmpty() || fileName.isEmpty() || dirName.isEmpty()) return null
        // dirName must end with a separator, because the two parts are joined as plain strings.
        val file = File(dirName + fileName)
        if(!file.exists() || !file.isFile || !file.canRead()) return null
        // searchWord is compiled as a regular expression, so its special characters act as regex
        // syntax, not as literal text.
        return readFirstMatchingLine(file, Pattern.compile(searchWord))

    }

    private fun readFirstMatchingLine(file: File, pattern: Pattern): String? {

        var channel: FileChannel? = null
        var stream: FileInputStream? = null

        try {

            stream = FileInputStream(file)
            channel = stream.channel
            val size = channel.size().toInt()
            val buffer = channel.map(FileChannel.MapMode.READ_ONLY, 0, size.toLong())
            // A malformed byte sequence raises a CharacterCodingException, which is an
            // IOException, so the method returns null.
            val cbuf = decoder.decode(buffer)
            return findMatchingLine(cbuf, pattern)

        } catch(e: IOException) {

            e.message
            return null

        } finally {

            try {
                channel?.close()
                stream?.close()
            } catch (e: Exception) {
                e.message
            }

        }
    }

    private fun findMatchingLine(cbuf: CharBuffer, pattern: Pattern): String? {

        var line: String? = null
        val lineMatcher = lineEndPattern.matcher(cbuf)
        var wordMatcher: Matcher? = null
        while(lineMatcher.find()) {
            line = lineMatcher.group()
            // One word matcher is created and then reset for each later line instead of being
            // rebuilt.
            wordMatcher = wordMatcher?.apply { reset(line) } ?: pattern.matcher(line)
            if(wordMatcher.find()) break
            // Once the line matcher reaches the end of the buffer, no line has matched.
            if(lineMatcher.end() == cbuf.limit()) return null
            line = null
        }
        // The returned line keeps its line terminator.
        return line

    }

    @JvmStatic
    @Synchronized fun readLines(fileName: String,
                                dirName: String): List<String>? {

        if(fileName.isEmpty() || dirName.isEmpty()) return null
        val file = File(dirName + fileName)
        if(!file.exists() || !file.isFile) return null
        try {
            // The returned lines have their terminators removed.
            return readAllLines(file)
        } catch(e:Exception){
            e.message
            return null
        }

    }

    @JvmStatic
    @Synchronized fun replaceLine(fileName: String,
                                  dirName: String,
                                  searchWord: String,
                                  updateRowData: String): Boolean {

        if(fileName.isEmpty() || dirName.isEmpty() || searchWord.isEmpty()) return false
        val editFile = File(dirName + fileName)
        if(!editFile.exists()
                || !editFile.isFile
                || !editFile.canWrite()
                || !editFile.canRead()
        ) return false
        val buffer = StringBuffer("")
        try {
            readAllLines(editFile).forEach {
                // This is a plain substring test, unlike the regex in findLine. Every matching
                // line is replaced: for "a\nbX\n" with searchWord "X" and update "c", the result
                // is "a\nc\n".
                if(it.contains(searchWord)){
                    buffer.append(updateRowData)
                } else {
                    buffer.append(it)
                }
                buffer.append("\n")
            }
        } catch(e:Exception) {
            e.message
            return false
        }

        // The file is truncated and rewritten in place, and every line now ends with "\n".
        return writeText(dirName + fileName, buffer.toString(), false)

    }

    /**
     *
     * テキストファイルを書き込む
     *
     * @param fileName ファイル名
     * @param dirName フォルダパス
     * @param value テキストファイルに書き込むテキスト
     * @param append 上書き(false)か追記(true)か
     * @return デバイス領域に書き込みが成功すればtrue、それ以外はfalse
     */
    @JvmStatic
    @Synchronized fun writeLine(fileName: String,
                                dirName: String,
                                value: String,
                                append: Boolean): Boolean {

        if(value.isEmpty() || dirName.isEmpty()) return false
        val file = File(dirName)
        // The result of mkdirs is not checked. A failure appears later as writeText returning
        // false.
        if(!file.exists()) file.mkdirs()
        // With an empty fileName, the path is the directory itself, so opening it fails and the
        // method returns false.
        return writeText(dirName + fileName, "$value\n", append)

    }

    //前提条件：このpathは必ずファイルパス
    private fun writeText(path: String, text: String, append: Boolean): Boolean {
        var fos: FileOutputStream? = null
        try {
            // append=false truncates the file first. append=true writes at its end.
            fos = FileOutputStream(path, append)
            fos.write(text.toByteArray(charset("utf-8")))
            fos.flush()
            return true
        } catch (e: IOException) {
            e.message
            return false
        } finally {
            try {
                fos?.close()
            } catch (e: Exception) {
                e.message
                // A failed close overrides an earlier true and makes the method return false.
                return false
            }
        }
    }

    @JvmStatic
    @Synchronized fun deleteLines(fileName: String,
                                  dirName: String,
                                  deleteLineList: List<Int>): Boolean {

        if(fileName.isEmpty() || dirName.isEmpty()) return false
        val file = File(dirName + fileName)
        if(!file.exists()
                || !file.isFile
                || !file.canWrite()
                || !file.canRead()) return false

        val buffer = StringBuffer("")
        try {
            // Line numbers are zero-based: removing [0, 2] from "a\nb\nc\n" leaves "b\n".
            var cnt: Int = 0
            readAllLines(file).forEach {
                if(!deleteLineList.contains(cnt)){
                    buffer.append(it)
                    buffer.append("\n")
                }
                cnt++
            }
        } catch(e:IOException) {
            e.message
            return false
        }
        return writeText(dirName + fileName, buffer.toString(), false)

    }

    @JvmStatic
    @Synchronized fun deleteFile(fileName: String,
                                 dirName: String): Boolean {
        if(fileName.isEmpty() || dirName.isEmpty()) return false
        val file = File(dirName + fileName)
        // There is no isFile check, so an empty directory with this path can also be deleted.
        if(!file.exists()) return false
        return file.delete()

    }

    @JvmStatic
    @Synchronized fun deleteLine(fileName: String,
                                 dirName: String,
                                 searchWord: String): Boolean {

        if(searchWord.isEmpty() || fileName.isEmpty() || dirName.isEmpty()) return false
        val file = File(dirName + fileName)
        if (!file.exists() || !file.isFile || !file.canWrite() || !file.canRead()) return false
        else {
            val buffer = StringBuffer("")
            try {
                readAllLines(file).forEach {
                    // Every line that contains the substring is dropped.
                    if(!it.contains(searchWord)) {
                        buffer.append(it)
                        buffer.append("\n")
                    }
                }
            } catch (e: IOException) {
                e.message
                return false
            }
            return writeText(dirName + fileName, buffer.toString(), false)
        }

    }

    private fun readAllLines(file: File): List<String> {
        // Kotlin's bufferedReader defaults to UTF-8. useLines closes the reader after the sequence
        // has been collected.
        return file.bufferedReader().useLines { it.toList() }
    }

}
