/*
 * Chooses the H2 CACHE_SIZE for master and tenant JDBC URLs from megabyte overrides kept in a
 * shared static snapshot. loadOverrides fills that snapshot from the SETTINGS table and may warn
 * about default sizing. injectCacheSize then asks resolveOverrideKb for a clamped KB value and
 * rewrites the URL, removing the setting when the value is zero.
 */
package com.company.product.updater.database;

import com.company.product.services.i18n.LangPlatformComponents;
import com.company.product.services.util.logging.AbstractLoggingService;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Pattern;

import org.slf4j.Logger;

/**
 * Optional H2 {@code CACHE_SIZE} overrides for the master and tenant databases, read from the {@code SETTINGS} table.
 * Overrides are capped at {@link #OVERRIDE_MAX_MASTER_MB} for the master and {@link #OVERRIDE_MAX_TENANT_MB} for
 * tenants, and at half of the max heap (heap/2048 in KB).
 */
public final class H2CacheSizeSettings {

	static final long OVERRIDE_MAX_MASTER_MB = 4096L;
	static final long OVERRIDE_MAX_TENANT_MB = 1024L;

	static final int WARN_MIN_TENANT_COUNT = 50;
	static final long WARN_MIN_HEAP_BYTES = 25769803776L; // 24 GB

	static final String H2_URL_PREFIX = "jdbc:h2:";

	/**
	 * Matches ';CACHE_SIZE=value' up to the next semicolon, in any letter case and also with an
	 * escaped underscore; the lookbehind ignores a semicolon preceded by a backslash.
	 */
	private static final Pattern CACHE_SIZE_TOKEN = Pattern.compile("(?i)(?<!\\\\);CACHE\\\\?_SIZE=[^;]*");

	private static final Logger log = AbstractLoggingService.getLoggerByName("Main");

	/**
	 * Volatile and replaced whole, so other threads see a new pair of values together.
	 */
	private static volatile Overrides overrides = Overrides.AUTO;
	private static volatile long maxHeapBytes = Runtime.getRuntime().maxMemory();

	private H2CacheSizeSettings() {
	}

	/**
	 * Replaces any {@code CACHE_SIZE} setting in the URL with the configured override, or removes it when no
	 * override is set.
	 */
	static String injectCacheSize(String url, boolean isMaster) {
		long overrideKb = resolveOverrideKb(isMaster);

		boolean hasToken = CACHE_SIZE_TOKEN.matcher(url).find();

		if (overrideKb == 0) {
			return hasToken ? CACHE_SIZE_TOKEN.matcher(url).replaceAll("") : url;
		}

		String stripped = hasToken ? CACHE_SIZE_TOKEN.matcher(url).replaceAll("") : url;

		// Trims trailing unescaped separators before appending. For example,
		// 'jdbc:h2:./db;CACHE_SIZE=1000;' strips to 'jdbc:h2:./db;' and trims to 'jdbc:h2:./db'.
		// With a 512 MB master override and a heap of at least 1 GiB it ends as
		// 'jdbc:h2:./db;CACHE_SIZE=524288'.
		while (stripped.endsWith(";") && !stripped.endsWith("\\;")) {
			stripped = stripped.substring(0, stripped.length() - 1);
		}

		return stripped + ";CACHE_SIZE=" + overrideKb;
	}

	static long resolveOverrideKb(boolean isMaster) {
		// One read of the volatile field keeps both values from the same load.
		Overrides current = overrides;

		long overrideMb = isMaster ? current.masterMb() : current.tenantMb();

		if (overrideMb <= 0) {
			return 0;
		}

		long overrideKb = Math.min(overrideMb, isMaster ? OVERRIDE_MAX_MASTER_MB : OVERRIDE_MAX_TENANT_MB) * 1024L;

		// Heap bytes / 2048 is half the heap in KB. For example, a 2048 MB tenant value caps to
		// 1024 MB = 1048576 KB, and a 1 GiB heap then limits it to 524288.
		return Math.min(overrideKb, maxHeapBytes / 2048L);
	}

	/**
	 * Reads the cache size overrides from the {@code SETTINGS} table. Databases without that table are skipped.
	 * 
	 * @param connection The database connection
	 */
	public static void loadOverrides(Connection connection) {
		SchemaCheck check = checkSettingsSchema(connection);

		// A SETTINGS table without OWNERID keeps the earlier overrides, while a failed schema
		// query resets both to zero.
		if (check == SchemaCheck.OTHER) {
			return;
		}

		Overrides loaded = check == SchemaCheck.FAILURE
			? Overrides.AUTO
			: new Overrides(
				readSettingMb(connection, "system.database.h2.master.cache.size.megabyte"),
				readSettingMb(connection, "system.database.h2.tenant.cache.size.megabyte"));

		overrides = loaded;

		log.info(LangPlatformComponents.get(
			"service.db.cache.size.overrides",
			String.valueOf(loaded.masterMb()),
			String.valueOf(loaded.tenantMb()),
			readCurrentCacheKb(connection)));

		// Values are never negative here, so only an explicit tenant override skips the warning.
		if (loaded.tenantMb() != 0) {
			return;
		}

		int tenantCount = countTenantDirs();
		if (shouldWarnDefaultSizing(tenantCount)) {
			// maxHeapBytes >> 30 is the heap in whole GiB, e.g. 24 at the warning threshold.
			log.warn(LangPlatformComponents.get(
				"service.db.cache.size.risk",
				String.valueOf(tenantCount),
				String.valueOf(maxHeapBytes >> 30),
				"system.database.h2.tenant.cache.size.megabyte"));
		}
	}

	static boolean shouldWarnDefaultSizing(int tenantCount) {
		return tenantCount >= WARN_MIN_TENANT_COUNT && maxHeapBytes >= WARN_MIN_HEAP_BYTES;
	}

	private static int countTenantDirs() {
		return countTenantDirs(new File("userdata", "tenants"));
	}

	/**
	 * Counts the tenant directories, except {@code 0}, that contain a {@code db} directory.
	 */
	static int countTenantDirs(File tenantsRoot) {
		File[] dirs = tenantsRoot.listFiles(File::isDirectory);
		// Null when the root is missing or unreadable, which counts as no tenants.
		if (dirs == null) {
			return 0;
		}

		int count = 0;
		for (File dir : dirs) {
			if (!"0".equals(dir.getName()) && new File(dir, "db").isDirectory()) {
				count++;
			}
		}

		return count;
	}

	private static String readCurrentCacheKb(Connection connection) {
		try (PreparedStatement ps = connection.prepareStatement("select VALUE from INFORMATION_SCHEMA.SETTINGS where NAME = 'info.CACHE_MAX_SIZE'"); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? String.valueOf(rs.getString(1)) : "?";
		} catch (SQLException e) {
			return "?";
		}
	}

	private static SchemaCheck checkSettingsSchema(Connection connection) {
		try (PreparedStatement ps = connection.prepareStatement(
			"select count(*) from INFORMATION_SCHEMA.COLUMNS where TABLE_SCHEMA = SCHEMA() and TABLE_NAME = 'SETTINGS' and COLUMN_NAME = 'OWNERID'"); ResultSet rs = ps.executeQuery()) {

			// An OWNERID column on SETTINGS in the current schema marks the expected layout.
			return rs.next() && rs.getLong(1) > 0 ? SchemaCheck.DIRECTOR : SchemaCheck.OTHER;
		} catch (SQLException e) {
			log.warn(LangPlatformComponents.get("service.db.cache.size.invalid", "INFORMATION_SCHEMA.COLUMNS", e.getMessage()));
			return SchemaCheck.FAILURE;
		}
	}

	private static long readSettingMb(Connection connection, String name) {
		// Declared outside the try so the warning can show the raw text, or null if the query
		// failed before a row was read.
		String value = null;

		try (PreparedStatement ps = connection.prepareStatement("select VALUE from SETTINGS where NAME = ? and OWNERID is null")) {
			ps.setString(1, name);

			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return 0;
				}

				value = rs.getString(1);
				if (value == null) {
					return 0;
				}

				// Surrounding spaces are allowed; negatives clamp to 0 and non-numbers reach the
				// catch, also giving 0.
				return Math.max(Long.parseLong(value.trim()), 0);
			}
		} catch (SQLException | NumberFormatException e) {
			log.warn(LangPlatformComponents.get("service.db.cache.size.invalid", name, String.valueOf(value)), e);
			return 0;
		}
	}

	static void setOverrides(long masterMb, long tenantMb) {
		overrides = new Overrides(masterMb, tenantMb);
	}

	static void setMaxHeapBytes(long bytes) {
		maxHeapBytes = bytes;
	}

	static void reset() {
		overrides = Overrides.AUTO;
		maxHeapBytes = Runtime.getRuntime().maxMemory();
	}

	private enum SchemaCheck {
		DIRECTOR, OTHER, FAILURE
	}

	private record Overrides(long masterMb, long tenantMb) {

		private static final Overrides AUTO = new Overrides(0, 0);
	}

}
