/*
 * Derives a migration helper class name from the running app's package name.
 */
package app.cert

import com.ixnetia.ecs.personal.App

object DbMigrationConfig
{
	val migrationHelperName: String = App.instance.packageName + ".greendao.DBMigrationHelper"
}
