/*
 * Stateless date and time helpers built on Calendar, SimpleDateFormat and epoch milliseconds. Each
 * call creates its own Locale.US formatter. Parsing and formatting use the device's default time
 * zone unless a method sets UTC. Empty or null input mostly yields 0, false, null or an empty
 * string, while parse failures propagate from several methods.
 */
package jp.evvetro.android.util

import android.annotation.SuppressLint
import android.text.TextUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

/*
 * DateUtils2
 *
 * 日付処理の共通処理をまとめたクラス
 */
object DateUtils2 {

        /**
         * 時刻文字列("HH:mm")の指定範囲内かを取得する
         * @param start 開始時刻文字列(HH:mm)
         * @param end 終了時刻文字列(HH:mm)
         * @return boolean true:範囲内 false:範囲外
         */
        fun isWithinTimeRange(start: String?, end: String?): Boolean {
            // Start, Endの入力チェック
            if (TextUtils.isEmpty(start) || TextUtils.isEmpty(end)) return false
            // Both ends at midnight counts as no range, not as a whole day.
            if ("00:00" == start && "00:00" == end) return false

            // Only a non-numeric hour or minute is caught, and it reads as out of range.
            try {
                val now = Calendar.getInstance() // 現在日時

                // 開始日時
                val startHms = start!!.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Starts as a copy of now, so the range lies on today's date and keeps now's
                // milliseconds.
                val startCal = Calendar.getInstance()
                startCal.timeInMillis = now.timeInMillis
                startCal[Calendar.HOUR_OF_DAY] = startHms[0].toInt()
                startCal[Calendar.MINUTE] = startHms[1].toInt()
                startCal[Calendar.SECOND] = 0

                // 終了日時
                val endHms = end!!.split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                // Example with start "22:00" and end "06:00": endCal is 06:01 today, before
                // startCal, so the wrap branch gives true at 23:00 and 05:00 and false at 12:00.
                val endCal = Calendar.getInstance()
                endCal.timeInMillis = now.timeInMillis
                endCal[Calendar.HOUR_OF_DAY] = endHms[0].toInt()
                // Adding a minute makes the whole end minute count: "17:30" ends at 17:31:00.
                // Calendar is lenient, so "23:59" rolls to 00:00 the next day.
                endCal[Calendar.MINUTE] = endHms[1].toInt() + 1
                endCal[Calendar.SECOND] = 0

                // 日付の判定(0時をまたぐ時間範囲の場合もある)
                if (startCal.after(endCal)) {
                    // 開始時間 > 終了時間
                    return !now.after(endCal) || !now.before(startCal)
                } else {
                    // 開始時間 < 終了時間
                    return now.after(startCal) && now.before(endCal)
                }
            } catch (e: NumberFormatException) {
                e.message
                return false
            }
        }


    /**
     * A negative count gives a time in the past.
     */
    @JvmStatic
    fun getTimeAfterSeconds(seconds: Int): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        calendar.add(Calendar.SECOND, seconds)
        return calendar.timeInMillis
    }

    @JvmStatic
    fun getTimeMillis(date: Date?): Long {
        return date?.time ?: 0
    }

    /**
     * Returns time1 minus time2, floored at 0. For example, 5000 and 8000 give 0, not -3000, and a
     * null input also gives 0.
     */
    @JvmStatic
    fun getElapsedMillis(time1: Date?, time2: Date?): Long {
        if (time1 == null || time2 == null) {
            return 0
        }

        val elapsedMillis = (time1.time - time2.time)
        if (0 > elapsedMillis) {
            return 0
        }

        return elapsedMillis
    }

    /**
     * The "Z" pattern renders the default zone's current offset, such as "+0900". It returns "" if
     * formatting fails.
     */
    @JvmStatic
    fun getTimeZoneOffset(): String {
        try {
            @SuppressLint("SimpleDateFormat") val sdf = SimpleDateFormat("Z", Locale.US)
            val now = Date()
            return sdf.format(now)
        } catch (e: Exception) {
            e.message
        }
        return ""
    }

    /**
     * A malformed pattern throws in the constructor; that exception is caught and yields "".
     */
    @JvmStatic
    fun formatMillis(millis: Long, format: String): String {
        try {
            val sdf = SimpleDateFormat(format, Locale.US)
            return sdf.format(Date(millis))
        } catch (e: Exception) {
            e.message
        }
        return ""
    }

    @JvmStatic
    fun formatNow(formatTemplate: String): String? {
        if (!TextUtils.isEmpty(formatTemplate)) {
            @SuppressLint("SimpleDateFormat") val sdf = SimpleDateFormat(formatTemplate, Locale.US)
            return sdf.format(Date())
        }

        return null
    }

    @JvmStatic
    fun formatDate(date: Date?, formatTemplate: String): String {
        val target = date ?: Date()

        val sdf = SimpleDateFormat(formatTemplate, Locale.US)

        return sdf.format(target)
    }

    /**
     * 文字列を日付に変換する
     *
     * @param strDate
     * @param formatTemplate
     * @return
     */
    @JvmStatic
    fun parseDate(strDate: String?, formatTemplate: String): Date? {
        if (TextUtils.isEmpty(strDate) || TextUtils.isEmpty(formatTemplate)) {
            return null
        }

        @SuppressLint("SimpleDateFormat") val sdf = SimpleDateFormat(formatTemplate, Locale.US)

        // The text is read in the default zone. An unparseable string throws ParseException
        // instead of returning null.
        return sdf.parse(strDate!!)
    }

    /**
     * 指定した日時から、12時間経過しているかどうかを取得する
     *
     * @param millis 基準
     * @return boolean true:経過済 false:経過前
     */
    @JvmStatic
    fun isExpired(millis: Long): Boolean {
        // 指定日時が設定されていない場合は、falseとする
        if (0 >= millis) return false

        // 現在日時 - 指定日時 が対象期間を超えていれば true
        val currentTime = Date()

        // 43200 seconds is 12 hours. A value 12 h 1 s old gives true, while a future value gives a
        // negative diff and so false.
        val diff = currentTime.time - millis
        return diff > TimeUnit.SECONDS.toMillis(43200L)
    }

    @JvmStatic
    fun parseTimeMillis(strDate: String?, formatTemplate: String): Long {
        if (TextUtils.isEmpty(strDate) || TextUtils.isEmpty(formatTemplate)) {
            return 0
        }

        val date = parseDate(strDate!!, formatTemplate)
        return date?.time ?: 0
    }

    @JvmStatic
    fun getElapsedSeconds(time1: Date?, time2: Date?): Long {
        if (time1 == null || time2 == null) {
            return 0
        }

        val elapsedMillis = time1.time - time2.time
        if (0 > elapsedMillis) {
            return 0
        }

        val duration = elapsedMillis

        // The conversion truncates, so 1999 ms gives 1 second.
        return TimeUnit.MILLISECONDS.toSeconds(duration)
    }

    /**
     * Writes the current instant as a UTC wall-clock string, the form isSameDay and
     * getUtcMillisDiff read back.
     */
    fun formatUtcNow(formatTemplate: String): String? {
        if (!TextUtils.isEmpty(formatTemplate)) {
            @SuppressLint("SimpleDateFormat") val sdf = SimpleDateFormat(formatTemplate, Locale.US)
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            return sdf.format(Date())
        }

        return null
    }

    /**
     * Date.getTime is an epoch value, so the result is the current epoch millis whatever zone is
     * named.
     */
    fun getNowMillis(timeZone: String): Long {
        val alarmCalendar = Calendar.getInstance(TimeZone.getTimeZone(timeZone))
        return alarmCalendar.time.time
    }

    fun parseUtcMillis(strDate: String?, formatTemplate: String): Long {
        if (TextUtils.isEmpty(strDate) || TextUtils.isEmpty(formatTemplate)) {
            return 0
        }

        @SuppressLint("SimpleDateFormat") val sdf = SimpleDateFormat(formatTemplate, Locale.US)
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        val date = sdf.parse(strDate!!)
        return date?.time ?: 0
    }

    /**
     * The string is parsed in the default zone. Unlike getMillisUntil, this result is not floored,
     * so a future time gives a negative value.
     */
    fun getMillisSince(dateStrFrom: String): Long {
        if (TextUtils.isEmpty(dateStrFrom)) {
            return 0
        }

        val dataTmpFrom = parseDate(dateStrFrom, "yyyy/MM/dd HH:mm:ss.SSS")
        val dataTmpTo = Date()

        if (dataTmpFrom == null) {
            return 0
        }

        val diffMax = (dataTmpTo.time - dataTmpFrom.time)

        dataTmpTo.toString()
        dataTmpFrom.toString()

        return diffMax
    }

    /**
     * Passes the target first, so this is the time left until it. The result is 0 once the target
     * has passed.
     */
    fun getMillisUntil(dateStrTo: String, format: String): Long {
        if (TextUtils.isEmpty(dateStrTo)) {
            return 0
        }

        val dataTmpTo = parseDate(dateStrTo, format)
        val dataTmpFrom = Date()

        return getElapsedMillis(dataTmpTo, dataTmpFrom)
    }

    /**
     * Expects a UTC wall time. Now is also formatted as UTC wall time, then both strings are
     * parsed in the same zone. For example, a value written 1.5 s ago gives 1500.
     */
    @JvmStatic
    fun getUtcMillisDiff(dateStrFrom: String): Long {
        if (TextUtils.isEmpty(dateStrFrom) || TextUtils.isEmpty("yyyy/MM/dd HH:mm:ss.SSS")) {
            return 0
        }

        val sdfUtc = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        sdfUtc.timeZone = TimeZone.getTimeZone("UTC")
        val dateStrTo = sdfUtc.format(Date())

        val dataTmpFrom = parseDate(dateStrFrom, "yyyy/MM/dd HH:mm:ss.SSS")
        val dataTmpTo = parseDate(dateStrTo, "yyyy/MM/dd HH:mm:ss.SSS")

        return getElapsedMillis(dataTmpTo, dataTmpFrom)
    }

    //同一日判定
    fun isSameDay(dateStr: String): Boolean {
        // yyyyMMddSaved has no zone set, so both instants are cut to the device's local day. The
        // format-then-parse round trip gives each local midnight; for example, on a UTC+9 device a
        // saved "20:00:00" falls on the next local day.
        if (TextUtils.isEmpty(dateStr)) {
            return false
        }

        val locale = Locale.US
        // The saved time is a UTC wall time, as formatUtcNow writes it.
        val timeZone = TimeZone.getTimeZone("UTC")

        val firstTimeFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", locale)
        firstTimeFormat.timeZone = timeZone
        // A string not matching the pattern throws ParseException rather than returning null.
        val dateSaved = firstTimeFormat.parse(dateStr)
        val calendarSaved = Calendar.getInstance(timeZone)
        calendarSaved.time = dateSaved!!

        val yyyyMMddSaved = SimpleDateFormat("yyyy/MM/dd", locale)
        val firstDay = yyyyMMddSaved.parse(yyyyMMddSaved.format(calendarSaved.time))
        val today = yyyyMMddSaved.parse(yyyyMMddSaved.format(Date()))!!

        return today.time == firstDay!!.time
    }
}
