/*
 * Appends log lines to one text file per day in the app's external cache directory and also sends
 * each line to Logcat under the tag "AHCALOG". Timestamps and file names use GMT+8, whatever the
 * device's time zone is. log and print do nothing.
 */
package app.cert

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.util.Calendar
import java.util.TimeZone

object FileLogger
{
	fun writeLog(context: Context, log: String?)
	{
		if (log == null)
		{
			return
		}
		Log.e("AHCALOG", log)
		try
		{
			// Because the zone is fixed, 23:30 UTC is logged as 07:30 and goes into the next day's
			// file.
			val curTime = Calendar.getInstance(TimeZone.getTimeZone("GMT+8:00"))
			var year = curTime[Calendar.YEAR].toString()
			var month = (curTime[Calendar.MONTH] + 1).toString()
			if (month.length == 1)
			{
				month = "0$month"
			}
			var day = curTime[Calendar.DAY_OF_MONTH].toString()
			if (day.length == 1)
			{
				day = "0$day"
			}
			var hour = curTime[Calendar.HOUR_OF_DAY].toString()
			if (hour.length == 1)
			{
				hour = "0$hour"
			}
			var min = curTime[Calendar.MINUTE].toString()
			if (min.length == 1)
			{
				min = "0$min"
			}
			var sec = curTime[Calendar.SECOND].toString()
			if (sec.length == 1)
			{
				sec = "0$sec"
			}
			// externalCacheDir is null when external storage is unavailable, and then the line
			// reaches Logcat only.
			val dir: File? = context.externalCacheDir
			if (dir != null)
			{
				val logFile: File = File(dir, "$year$month$day.txt")
				// Append mode adds to the day's file, and use closes the writer even if the write
				// throws.
				FileWriter(logFile, true).use { writer ->
					writer.write("" + year + month + day + hour + min + sec + "" + log + ";\n")
					writer.flush()
				}
			}
		}
		catch (e: IOException)
		{
			e.printStackTrace()
		}
	}

	// 不输出
	fun log(msg: String?)
	{
	}

	// 不输出
	fun print(msg: String?)
	{
	}
}
