/*
 * Builds a USER_INFO table in its older shape in an in-memory SQLite database and runs
 * DBMigrationHelper3().onUpgrade on it. Both rows must survive with their columns intact. The new
 * LOGIN_STATUS column must be 1 only for the row that had a name.
 */
package com.ixnetia.ecs.personal.greendao

import android.database.sqlite.SQLiteDatabase
import org.greenrobot.greendao.database.StandardDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DBMigrationHelper3Test {

    @Test
    fun upgradeKeepsVersion2RowsAndMarksNamedUsersLoggedIn() {
        // A null path gives an in-memory database, so nothing is left on disk between tests.
        val db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE 'USER_INFO' ('_id' INTEGER PRIMARY KEY ,'ID_CARD_NAME' TEXT ,'ID_CARD_NUM' TEXT ,'PHONE_NUM' TEXT ,'GRADE' INTEGER );")
        db.execSQL("INSERT INTO USER_INFO VALUES (1, 'Zhang', '110101199001011234', '13800000001', 2)")
        db.execSQL("INSERT INTO USER_INFO VALUES (2, NULL, NULL, '13800000002', 1)")

        DBMigrationHelper3().onUpgrade(StandardDatabase(db))

        db.rawQuery("SELECT _id, LOGIN_STATUS, ID_CARD_NAME, PHONE_NUM, GRADE FROM USER_INFO ORDER BY _id", null).use { c ->
            assertEquals(2, c.count)
            assertTrue(c.moveToNext())
            assertEquals(1, c.getInt(1))
            assertEquals("Zhang", c.getString(2))
            assertEquals(2, c.getInt(4))
            assertTrue(c.moveToNext())
            // The row with a NULL name and card gets a NULL login status, not 0.
            assertTrue(c.isNull(1))
            assertEquals("13800000002", c.getString(3))
        }
    }
}
