package app.cert

import com.ixnetia.ecs.personal.App

object DbMigrationConfig
{
	val migrationHelperName: String = App.getInstance().packageName
		.toString() + ".greendao.DBMigrationHelper"
}
