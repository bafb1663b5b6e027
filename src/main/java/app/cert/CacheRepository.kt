/*
 * Stores key-value cache entries and user records through greenDAO DAOs on "ecs_personal.db",
 * opened once when the object is first used. Saves use insert-or-replace, and lookups take the
 * first row that matches a key or loginStatus true. Each accessor falls back to 0, null, an empty
 * list, "" or false when its DAO is missing or nothing matches. logout touches both tables: it
 * blanks the gesture and fingerprint entries and marks the user as logged out.
 */
package app.cert

import com.ixnetia.ecs.personal.App
import com.ixnetia.ecs.personal.greendao.CacheData
import com.ixnetia.ecs.personal.greendao.CacheDataDao
import com.ixnetia.ecs.personal.greendao.DBOpenHelper
import com.ixnetia.ecs.personal.greendao.DaoMaster
import com.ixnetia.ecs.personal.greendao.DaoSession
import com.ixnetia.ecs.personal.greendao.UserInfo
import com.ixnetia.ecs.personal.greendao.UserInfoDao

object CacheRepository
{
	private var cacheDao: CacheDataDao? = null
	private var userInfoDao: UserInfoDao? = null

	// Runs on first access, so App.instance must already be set; both DAOs come from one session
	// on a writable database.
	init
	{
		val dbHandler: DBOpenHelper = DBOpenHelper(App.instance, "ecs_personal.db")
		val writableDb = dbHandler.writableDb
		val daoMaster = DaoMaster(writableDb)
		val daoSession: DaoSession = daoMaster.newSession()
		cacheDao = daoSession.getCacheDataDao()
		userInfoDao = daoSession.getUserInfoDao()
	}




	/**
	 * 注销
	 */
	fun logout(userInfo: UserInfo)
	{
		saveCacheData(CacheData("gesturePwd", "", false))
		saveCacheData(CacheData("useFingerprint", "", false))
		App.instance.updateUserInfo(null)
		// The flag must be cleared before saving, because getLoggedInUser finds the current user
		// by loginStatus true.
		userInfo.loginStatus = false
		saveUserInfo(userInfo)
	}

	/**
	 * 保存缓存数据
	 */
	fun saveCacheData(cacheData: CacheData): Long
	{
		// Returns the row id from insertOrReplace, or 0 when the DAO was not created.
		return if (null != cacheDao) cacheDao!!.insertOrReplace(cacheData) else 0
	}

	/**
	 * 保存用户信息
	 */
	fun saveUserInfo(userInfo: UserInfo): Long
	{
		return if (null != userInfoDao) userInfoDao!!.insertOrReplace(userInfo) else 0
	}

	/**
	 * 根据 key 查询用户缓存信息
	 */
	fun getCacheData(key: String): CacheData?
	{
		var result: List<CacheData?> = ArrayList()
		if (null != cacheDao)
		{
			val builder = cacheDao!!.queryBuilder()
			builder?.where(CacheDataDao.Properties.Key.eq(key))
			result = builder?.list() ?: ArrayList()
		}
		// When several rows share the key, only the first one the query returns is used.
		return if (result.isEmpty()) null else result[0]
	}

	/**
	 * 删除缓存数据
	 */
	fun deleteCacheData(cacheData: CacheData)
	{
		if (null != cacheDao)
		{
			cacheDao!!.delete(cacheData)
		}
	}

	/**
	 * 查询当前登录用户
	 */
	fun getLoggedInUser(): UserInfo?
	{
		var result: List<UserInfo?> = ArrayList()
		if (null != userInfoDao)
		{
			val builder = userInfoDao!!.queryBuilder()
			builder?.where(UserInfoDao.Properties.LoginStatus.eq(true))
			result = builder?.list() ?: ArrayList()
		}
		// If more than one user has loginStatus true, the first one the query returns wins.
		return if (result.isEmpty()) null else result[0]
	}

	/**
	 * 获取所有用户信息
	 */
	fun getAllUsers(): List<UserInfo> {
		if (null != userInfoDao) {
			val builder = userInfoDao!!.queryBuilder()
			val result: List<UserInfo>? = builder?.list()
			if (result != null) {
				return result
			}
		}
		return listOf()
	}

	/**
	 * 根据key获取对应缓存信息,针对保存String类型
	 */
	fun getCacheValue(key: String): String {
		var result = listOf<CacheData?>()
		cacheDao?.let { dao ->
			val builder = dao.queryBuilder()
			builder?.where(CacheDataDao.Properties.Key.eq(key))
			result = builder?.list() ?: listOf()
		}
		// A missing key and a null strValue both give "", so callers can't tell them apart from a
		// stored empty string.
		return if (result.isEmpty()) "" else result[0]?.strValue ?: ""
	}

    fun getCacheBoolean(key: String): Boolean {
        var result = listOf<CacheData?>()
        cacheDao?.let { dao ->
            val builder = dao.queryBuilder()
            builder?.where(CacheDataDao.Properties.Key.eq(key))
            result = builder?.list() ?: listOf()
        }
        // A missing key and a null booValue both give false.
        return if (result.isEmpty()) false else result[0]?.booValue ?: false
    }

}
