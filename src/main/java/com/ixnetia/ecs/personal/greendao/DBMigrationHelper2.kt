/*
 * Upgrade step whose onUpgrade leaves the database unchanged.
 */
package com.ixnetia.ecs.personal.greendao

import org.greenrobot.greendao.database.Database

internal class DBMigrationHelper2 : MigratoryHelper {

    override fun onUpgrade(db: Database) {
        // do nothing
    }
}
