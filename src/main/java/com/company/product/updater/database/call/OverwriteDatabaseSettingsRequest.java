/*
 * Immutable set of database connection settings (driver class, dialect, URL, path, username,
 * password), fixed once through the Lombok all-arguments constructor in field order and read only
 * through getters.
 */
package com.company.product.updater.database.call;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
@AllArgsConstructor
public class OverwriteDatabaseSettingsRequest {

	@Getter private final String driverClass;
	@Getter private final String dialect;
	@Getter private final String url;
	@Getter private final String path;
	@Getter private final String username;
	@Getter private final String password;
	
}
