/*
 * Appends error messages to a text file named by the day, in the app's external cache directory.
 * The other log levels do nothing.
 */
package com.ixnetia.sts.util

import android.content.Context

import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.Calendar
import java.util.TimeZone

object StsLogUtil {
    const val TAG: String = "AHCASTS"

    fun logE(context: Context, content: String?) {
        if (content != null) {
            try {
                // Time is taken in the fixed GMT+8 zone. The file is named year, two-digit month
                // and two-digit day followed by .txt; for example, month 3 becomes 03.
                val cal = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"))
                var year=cal.get(Calendar.YEAR).toString()
                var month=(cal.get(Calendar.MONTH) + 1).toString()
                var day=cal.get(Calendar.DAY_OF_MONTH).toString()
                if(month.length==1)
                    month="0$month"
                if(day.length==1)
                    day="0$day"
                val logFolder = context.externalCacheDir
                // externalCacheDir can be null when external storage is unavailable, and then
                // nothing is written.
                if (logFolder != null) {
                    val logFile = File(logFolder, "$year$month$day.txt")
                    val writer = FileWriter(logFile, true)
                    try {
                    // Empty or blank content writes a bare newline. Other content is written as
                    // the fourteen-digit timestamp, a colon, a tab and the message.
                    if (content.isNotEmpty() && !content.isBlank()) {
                        var hour=cal.get(Calendar.HOUR_OF_DAY).toString()
                        var minute=cal.get(Calendar.MINUTE).toString()
                        var seconds=cal.get(Calendar.SECOND).toString()
                        if(hour.length==1)
                            hour="0$hour"
                        if(minute.length==1)
                            minute="0$minute"
                        if(seconds.length==1)
                            seconds="0$seconds"
                        writer.write("$year$month$day$hour$minute$seconds:\t$content\n")
                    } else {
                        writer.write("\n")
                    }
                    writer.flush()
                    } finally {
                        // Closing in finally frees the file handle even when a write throws.
                        writer.close()
                    }
                }
            } catch (e: IOException) {
                // IO failures are printed and swallowed, so logging never throws to the caller.
                e.printStackTrace()
            }
        }
    }

    /**
     * No-op: warning, info and debug messages are discarded.
     */
    fun logW(content: String?) {}

    fun logI(content: String?) {}

    fun logD(content: String?) {}

}
