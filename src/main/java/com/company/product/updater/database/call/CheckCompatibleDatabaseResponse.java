package com.company.product.updater.database.call;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Accessors(chain = true)
public class CheckCompatibleDatabaseResponse {
	
	/**
	 * Kind of compatibility found; NONE is the default when the short constructor is used.
	 */
	public static enum COMPATIBLE_TYPE { NONE, SINGLE_TO_MULTI, MULTI_TO_SINGLE, NEWER, INVALID };
	
	@Getter private final boolean compatible;
	@Getter private final boolean invalidKey;
	@Getter private final String version;
	@Getter @Setter private COMPATIBLE_TYPE state = COMPATIBLE_TYPE.NONE;
	@Getter @Setter private boolean emptyDatabase;
	/**
	 * Defaults to true until a caller sets it otherwise.
	 */
	@Getter @Setter private boolean productConfigurationChangeSetApplied = true;
	
	/**
	 * @param compatible {@code true} if the database is compatible
	 * @param invalidKey {@code true} if the database's key is invalid
	 * @param version The version of the database
	 */
	public CheckCompatibleDatabaseResponse(boolean compatible, boolean invalidKey, String version) {
		this.compatible = compatible;
		this.invalidKey = invalidKey;
		this.version = version;
	}
	
	/**
	 * @param compatible {@code true} if the database is compatible
	 * @param invalidKey {@code true} if the database's key is invalid
	 * @param version The version of the database
	 * @param state The type of compatibility
	 */
	public CheckCompatibleDatabaseResponse(boolean compatible, boolean invalidKey, String version, COMPATIBLE_TYPE state) {
		this.compatible = compatible;
		this.invalidKey = invalidKey;
		this.version = version;
		this.state = state;
	}

}
