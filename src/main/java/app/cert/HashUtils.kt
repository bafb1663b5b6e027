/*
 * Collects helpers for request signing and device checks. buildSignSource joins parameter values
 * in sorted key order, and signParams hashes that string with digestToHex into lowercase MD5 hex.
 * digestFile memory-maps a file and hashes it through digestBuffer, and failed hashes come back as
 * "". Other members match an 11-digit mobile pattern, report validated connectivity, make a
 * 16-digit random string, cache the StsApi device ID and map the codes 1 to 3 to labels.
 */
package app.cert

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import com.ixnetia.ecs.personal.App
import com.ixnetia.sts.api.StsApi
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Random
import java.util.regex.Matcher
import java.util.regex.Pattern

object HashUtils
{

	fun digestToHex(s: String): String
	{
		return try
		{
			val digest = MessageDigest.getInstance("MD5")
			val bytes: ByteArray = s.toByteArray(StandardCharsets.UTF_8)
			val hex = StringBuilder()
			for (aByte in digest.digest(bytes))
			{
				// Masking with 0xFF turns a negative byte into 0..255, so byte -1 becomes "ff"; a
				// single digit gets a leading zero, so each byte always takes two characters.
				var hexNum = Integer.toHexString(aByte.toInt() and 0xFF)
				if (hexNum.length == 1)
				{
					hexNum = "0$hexNum"
				}
				hex.append(hexNum)
			}
			hex.toString()
		}
		catch (e: NoSuchAlgorithmException)
		{
			e.printStackTrace()
			""
		}
	}

	fun isMobileNumber(mobiles: String): Boolean
	{
		// Matches 11 digits that start with 1 followed by 3 to 9, so a number starting 15 passes,
		// while one starting 12 or having 10 digits fails.
		val r = "^1[3-9]\\d{9}$"
		val p: Pattern = Pattern.compile(r)
		val m: Matcher = p.matcher(mobiles)
		return m.matches()
	}

	val isNetworkConnected: Boolean
		get()
		{
			val cm = App.instance
				.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?


			if (cm != null)
			{
				val network: Network? = cm.getActiveNetwork();
				if (network != null)
				{
					val networkCapabilities = cm.getNetworkCapabilities(network);
					if (networkCapabilities != null)
					{
						// VALIDATED means the system confirmed internet access, so a network that
						// is connected but not validated reports false.
						return networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
					}
				}
			}
			return false
		}

	/**
	 * 生成随机数
	 */
	fun generateRandomNumber(): String
	{
		val randomNumber = StringBuilder()
		val random = Random()
		// 0..15 is inclusive, which gives 16 digits of 0 to 9 each, leading zeros included.
		for (i in 0..15)
		{
			randomNumber.append(random.nextInt(10))
		}
		return randomNumber.toString()
	}

	/**
	 * 待签名字符串：将全部参数按参数名的ASCII从小到大排序后，依次拼接各参数的值。
	 */
	fun buildSignSource(params: Map<String, String>): String
	{
		val keys: MutableList<String> = ArrayList(params.keys)
		// Natural String order matches ASCII order for ASCII names, so {"b":"2","a":"1","B":"3"}
		// gives "312", because uppercase sorts first.
		keys.sort()

		var value: String
		val sb = StringBuilder()
		for (key in keys)
		{
			// Only the values are appended, with no keys or separators.
			value = params[key] ?: ""
			sb.append(value)
		}

		return sb.toString()
	}

	/**
	 * 参数签名
	 */
	fun signParams(params: Map<String, String>): String
	{
		val source: String = "" + buildSignSource(params)

		return digestToHex(source)
	}

	// Fetched once when the object initialises, so App.instance must exist by then and every later
	// call returns the same value.
	private val deviceId: String =  StsApi.getDeviceID(App.instance)

	fun getDeviceId(): String { return deviceId }

	/**
	 * 获取文件摘要
	 */
	fun digestFile(file: File): String
	{
		try
		{
			val inputStream = FileInputStream(file)
			return inputStream.use {
				val fileC = inputStream.channel
				// Maps the whole file; any failure, including a missing file, ends in the catch
				// and gives "".
				val mapped = fileC.map(FileChannel.MapMode.READ_ONLY, 0, file.length())
				digestBuffer(mapped)
			}
		}
		catch (e: Exception)
		{
			return ""
		}
	}

	/**
	 * 获取摘要(byte[]转hex)
	 *
	 * @param buffer 要digest的数据
	 */
	fun digestBuffer(buffer: ByteBuffer): String
	{
		var messageDigest: MessageDigest? = null
		try
		{
			messageDigest = MessageDigest.getInstance("MD5")
			// update reads the buffer from position to limit and moves the position, so the same
			// buffer must be rewound before it can be digested again.
			messageDigest.update(buffer)
			var i: Int
			val md = messageDigest.digest()
			val str = CharArray(32)
			var k = 0
			i = 0
			// An MD5 digest is always 16 bytes, which gives 32 characters; byte 0xA7 yields 'a'
			// from the high nibble, then '7', the same format as digestToHex.
			while (i < 16)
			{
				val byte0 = md[i].toInt()
				str[k++] = HEX_DIGITS[byte0 ushr 4 and 0xf]
				str[k++] = HEX_DIGITS[byte0 and 0xf]
				i++
			}
			return String(str)
		}
		catch (e: NoSuchAlgorithmException)
		{
			e.printStackTrace()
		}
		return ""
	}

	/**
	 * 用来将字节转换成 16 进制表示的字符
	 */
	private val HEX_DIGITS =
		charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f')

	/**
	 * 返回类型对应的字符串
	 *
	 * @param type 类型int
	 */
	fun getTypeLabel(type: Int): String
	{
		// Any code other than 1, 2 or 3 returns "".
		var typeStr: String = ""
		when (type)
		{
			1 ->
			{
				typeStr = "初级"
			}
			2 ->
			{
				typeStr = "中级"
			}
			3 ->
			{
				typeStr = "高级"
			}
		}
		return typeStr
	}


}
