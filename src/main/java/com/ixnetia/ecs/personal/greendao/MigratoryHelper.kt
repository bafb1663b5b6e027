/*
 * A single upgrade step; DBOpenHelper creates implementations by class name, so each needs a
 * no-argument constructor.
 */
package com.ixnetia.ecs.personal.greendao

import org.greenrobot.greendao.database.Database

interface MigratoryHelper {

    fun onUpgrade(db: Database)
}
