/*
 * Writes a version 1 database file with USER_INFO and CACHE_DATA tables. It then opens that file
 * through DBOpenHelper so the migrations run, and queries the generated DAO for logged-in users.
 */
package com.ixnetia.ecs.personal.greendao

import android.database.sqlite.SQLiteDatabase
import com.ixnetia.ecs.personal.App
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DBOpenHelperTest {

    @Test
    fun openingAVersion1DatabaseRunsTheMigrationsUpToVersion3() {
        val file = App.instance.getDatabasePath("old.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("CREATE TABLE 'USER_INFO' ('_id' INTEGER PRIMARY KEY ,'ID_CARD_NAME' TEXT ,'ID_CARD_NUM' TEXT ,'PHONE_NUM' TEXT ,'GRADE' INTEGER );")
            execSQL("CREATE TABLE 'CACHE_DATA' ('_id' INTEGER PRIMARY KEY ,'KEY' TEXT UNIQUE ,'STR_VALUE' TEXT ,'BOO_VALUE' INTEGER);")
            execSQL("INSERT INTO USER_INFO VALUES (1, 'Zhang', '110101199001011234', '13800000001', 3)")
            // Setting version to 1 before closing is what makes DBOpenHelper treat the file as old
            // and upgrade it.
            version = 1
            close()
        }

        val session = DaoMaster(DBOpenHelper(App.instance, "old.db").writableDb).newSession()

        // The one named user from version 1 must come out logged in, with its grade of 3 kept.
        val users = session.userInfoDao.queryBuilder().where(UserInfoDao.Properties.LoginStatus.eq(true)).list()
        assertEquals(listOf("13800000001"), users.map { it.phoneNum })
        assertEquals(3, users[0].grade)
    }
}
