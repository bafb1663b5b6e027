/*
 * Copies, marks, drops and renames in that order, so the old table stays readable until the UPDATE
 * has used it.
 */
package com.ixnetia.ecs.personal.greendao

import org.greenrobot.greendao.database.Database

// 重建USER_INFO表，新增LOGIN_STATUS字段并迁移原有数据
internal class DBMigrationHelper3 : MigratoryHelper {

    override fun onUpgrade(db: Database) {
        db.execSQL("CREATE TABLE 'USER_INFO2' ('_id' INTEGER PRIMARY KEY ,'LOGIN_STATUS' BOOLEAN ,'ID_CARD_NAME' TEXT ,'ID_CARD_NUM' TEXT UNIQUE ,'PHONE_NUM' TEXT UNIQUE ,'GRADE' INTEGER );")
        // The INSERT fails if old rows repeat a non-NULL ID_CARD_NUM or PHONE_NUM, because the new
        // table marks both UNIQUE.
        db.execSQL("INSERT INTO USER_INFO2 (_id, ID_CARD_NAME, ID_CARD_NUM, PHONE_NUM, GRADE) SELECT _id, ID_CARD_NAME, ID_CARD_NUM, PHONE_NUM, GRADE FROM USER_INFO;")
        // A row gets LOGIN_STATUS 1 only when its _id matches the old row the subquery picks for
        // its ID_CARD_NAME; rows with a NULL name stay NULL.
        db.execSQL("UPDATE USER_INFO2 SET LOGIN_STATUS = 1 WHERE _id = (SELECT _id FROM USER_INFO WHERE USER_INFO.[ID_CARD_NAME] = USER_INFO2.[ID_CARD_NAME]);")
        db.execSQL("DROP TABLE USER_INFO")
        db.execSQL("ALTER TABLE USER_INFO2 RENAME TO USER_INFO")
    }
}
