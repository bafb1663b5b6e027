/*
 * Upgrades the schema one version at a time by loading, for each step, a MigratoryHelper class
 * named DbMigrationConfig.migrationHelperName followed by the target version, then running it on
 * the same database. The SQLiteDatabase overload wraps the raw handle in StandardDatabase and
 * passes it to the Database overload, which does the work.
 */
package com.ixnetia.ecs.personal.greendao

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import app.cert.DbMigrationConfig
import app.cert.FileLogger
import org.greenrobot.greendao.database.Database
import org.greenrobot.greendao.database.StandardDatabase

class DBOpenHelper : DaoMaster.OpenHelper {
    constructor(context: Context?, name: String?) : super(context, name)
    constructor(context: Context?, name: String?, factory: SQLiteDatabase.CursorFactory?) : super(context, name, factory)

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        FileLogger.log("SQLiteDatabase 升级")
        onUpgrade(StandardDatabase(db), oldVersion, newVersion)
    }

    override fun onUpgrade(db: Database, oldVersion: Int, newVersion: Int) {
        FileLogger.log("Database 升级")
        FileLogger.log("oldVersion = $oldVersion")
        FileLogger.log("newVersion = $newVersion")
        // Steps run in order from oldVersion+1 to newVersion; for example, 1 to 3 loads suffix 2
        // and then suffix 3.
        for (i: Int in oldVersion until newVersion) {
            try {
                // A missing class or failed instantiation is logged and that step is skipped while
                // later steps run; a cast or SQL failure leaves the loop.
                val clazz = Class.forName(DbMigrationConfig.migrationHelperName + (i + 1))
                val migrationHelper = clazz.newInstance() as MigratoryHelper
                migrationHelper.onUpgrade(db)
            } catch (e: IllegalAccessException) {
                e.printStackTrace()
                FileLogger.log("IllegalAccessException ${e.message}")
            } catch (e: InstantiationException) {
                e.printStackTrace()
                FileLogger.log("InstantiationException ${e.message}")
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
                FileLogger.log("ClassNotFoundException ${e.message}")
            }
        }
    }
}
