/*
 * Joins the .js files under a base directory into one target file, placing each script after the
 * scripts it names in extend, model, requires or controllers entries or in an Ext.Loader.require
 * call, unless a cycle prevents it. main lists the files, getDeps scans each one and records its
 * links in the static allDeps graph, and writeDep walks that graph depth first, copying each file
 * once. allDeps must be created before getDeps runs, and lineSeparator must be set before writeDep
 * runs.
 */
package com.company.product.tools.javascript;

import com.company.product.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Main class for creating single compact javascript file
 */
public class JavascriptCompactor {

	private static final String TARGET_EXT = ".js";

	private static final int BUFFER_SIZE = 8192;
	
	/**
	 * Holds the graph nodes, keyed by path relative to the base directory, for scanned files and
	 * for referenced classes alike; insertion order decides the order in which main starts the
	 * writes.
	 */
	private static Map<String, Dependency> allDeps;

	private static String lineSeparator;

	private static final boolean DEBUG = true;
	/**
	 * Parser states for getDeps: INIT looks for a new attribute, EXT_COMA carries an extend or
	 * model name cut by a line break, and REQ_COMA carries a list whose closing ] is still ahead.
	 */
	private enum STATE {
		INIT, EXT_COMA, REQ_COMA
	}

	private static class Dependency {

		private String path;
		private final List<Dependency> deps = new ArrayList<Dependency>(5);
		private boolean written = false;

		public Dependency() {
		}

		public boolean isWritten() {
			return written;
		}

		public void setWritten(boolean written) {
			this.written = written;
		}

		public Dependency setPath(final String path) {
			this.path = path;
			return this;
		}

		public String getPath() {
			return path;
		}

		public List<Dependency> getDeps() {
			return deps;
		}

		@Override
		public String toString() {
			return "Dependency{" + "path='" + path + '\'' + ", deps size="
					+ deps.size() + ", written=" + written + '}';
		}
	}

	/**
	 * The arguments are the base directory, the directories to skip as a list such as [lib,build]
	 * relative to the base, the package prefix of class names, and the target file name relative
	 * to the base.
	 */
	public static void main(final String[] args) throws IOException {
		System.out.println("######### Javascript compactor #########");
		final String path = addSlashes(args[0].replace("\\", "/"));
		final String skipDirs = args[1].replace("\\", "/");
		final String pkgName = args[2];
		final String targetFile = args[3];
		final Set<String> dirsToSkip = new HashSet<String>(5);
		// Without a leading [ nothing is skipped; each entry becomes an absolute path so it can be
		// matched against the directory the filter receives.
		if (skipDirs.startsWith("[")) {
			final String[] dirs = skipDirs.substring(1, skipDirs.length() - 1)
					.split(",");
			for (final String dir : dirs) {
				dirsToSkip.add(new File(path + dir).getAbsolutePath());
			}
		}
		System.out.println("Starting file collection. Skip dirs is: "
				+ skipDirs);
		final File target = new File(path + targetFile);
		final URL pathUrl = new File(path).toURI().toURL();
		final List<FileUtils.ResultingFile> files = FileUtils.listFiles(pathUrl,
				(dir, name) -> {
					if (DEBUG && dirsToSkip.contains(dir.getAbsolutePath())) {
						System.out.println("Skipping file " + name
								+ " in dir: "
								+ dir.getAbsolutePath());
					}
					// A file is rejected only when its own directory equals a listed entry.
					return !dirsToSkip.contains(dir.getAbsolutePath())
							&& name.endsWith(TARGET_EXT);
				}, true);

		allDeps = new LinkedHashMap<String, Dependency>(100);
		for (final FileUtils.ResultingFile filePath : files) {
			final File file = new File(filePath.getAbsPath());
			// The target itself may be among the listed files, so it is kept out of the scan.
			if (file.getAbsolutePath().equals(target.getAbsolutePath())) {
				continue;
			}
			getDeps(file, path, pkgName);
		}

		// The previous output is removed first; if writing fails, the partial file is deleted
		// again and the error is rethrown.
		target.delete();

		lineSeparator = System.getProperty("line.separator");

		try (BufferedWriter wr = Files.newBufferedWriter(target.toPath())) {
			for (final Dependency dep : allDeps.values()) {
				if (dep.isWritten()) {
					continue;
				}
				System.out.println("About to write deps for " + dep.getPath());

				try {
					writeDep(dep, path, wr);
				} catch (final IOException e) {
					System.out.println("Exception while writing dep: " + dep);
					throw e;
				}

			}
		} catch (final IOException e) {
			target.delete();
			throw e;
		}

		System.out.println("######### Done #########");
	}

	private static void writeDep(final Dependency dep, final String basePath,
			final BufferedWriter wr) throws IOException {
		// Marked before its dependencies, so a script that they require in turn is not entered again.
		dep.setWritten(true);
		// Children are written first, in the iteration order of the set getDeps filled, not in
		// source order. In a cycle such as A requiring B requiring A, B goes before A because A is
		// already marked.
		for (final Dependency subDep : dep.getDeps()) {

			System.out.println(dep.getPath() + " <== " + subDep.getPath());

			if (subDep.isWritten()) {
				continue;
			}
			try {
				writeDep(subDep, basePath, wr);
			} catch (final IOException e) {
				System.out
						.println("Exception while writing child dep: " + subDep
								+ " of the dep: " + dep);
				throw e;
			}
		}
		// A path that was referenced but never found as a file fails here with an IOException, and
		// main then deletes the target.
		try (BufferedReader rd = Files.newBufferedReader(Paths.get(basePath
				+ dep.getPath()))) {
			wr.write("// File: " + dep.getPath() + lineSeparator);
			char[] cbuf = new char[BUFFER_SIZE];
			int read = 0;
			while ((read = rd.read(cbuf, 0, BUFFER_SIZE)) != -1) {
				wr.write(cbuf, 0, read);
			}
			
			wr.write(lineSeparator + lineSeparator);
			System.out.println(">>" + dep.getPath() + " was written." );
		}
	}

	/**
	 * Adds one script, and each class it references under the package prefix, to allDeps. A name
	 * is the text between the prefix and its closing quote, with dots turned into slashes and .js
	 * appended. With pkgName App, requires:['App.view.Main'] gives view/Main.js, which matches a
	 * scanned file only if that file's path under the base is the same.
	 */
	private static void getDeps(final File file, final String basePath,
			final String pkgName) throws IOException {

		try (BufferedReader rd = Files.newBufferedReader(file.toPath())) {

			String extendOrModelAttr = "";
			String requiresAttr = "";

			STATE state = STATE.INIT;

			final Set<String> deps = new HashSet<String>(5);

			String line;

			Dependency thisDep;

			final String fullPkgName = pkgName + ".";
			final int pkgNameLen = fullPkgName.length();
			String filePath = file.getPath().replace("\\", "/");

			// Takes the text after the base path, e.g. base /src/app/ and file
			// /src/app/view/Main.js give view/Main.js.
			String relPath = filePath.substring(filePath.indexOf(basePath)
					+ basePath.length());
			relPath = relPath.replace("\\", "/");

			// Another script may already have created a placeholder node for this file; reusing it
			// keeps those links.
			if (!allDeps.containsKey(relPath)) {
				allDeps.put(relPath,
						thisDep = new Dependency().setPath(relPath));
			} else {
				thisDep = allDeps.get(relPath);
			}

			loop: while ((line = rd.readLine()) != null) {

				// All whitespace is removed, so extend : 'App.X' matches as extend:'App.X'.
				line = line.replaceAll("\\s", "");

				if (STATE.INIT.equals(state)) {

					if (line.contains("extend:") || line.contains("model:")) {

						extendOrModelAttr = "";

						final int start = line.indexOf(fullPkgName);
						if (start == -1) {
							state = STATE.INIT;
							continue loop;
						}
						// The last quote ends the name; if there is none, the name runs onto the
						// next line and the fragment waits in EXT_COMA.
						int end = line.lastIndexOf("\"");
						if (end == -1) {
							end = line.lastIndexOf("'");
						}
						if (end == -1) {
							end = line.length();
							state = STATE.EXT_COMA;
							extendOrModelAttr = line.substring(start
									+ pkgNameLen, end);
							continue loop;
						}
						state = STATE.INIT;
						extendOrModelAttr = line.substring(start + pkgNameLen,
								end);

						extendOrModelAttr = extendOrModelAttr
								.replace(".", "/");
						deps.add(extendOrModelAttr + TARGET_EXT);

					} else if (line.contains("requires:")
							|| line.contains("controllers:")
							|| line.startsWith("Ext.Loader.require(")) {

						int start = 0;
						int end = 0;

						// A ] on this line ends the list; without one, the scan goes on in
						// REQ_COMA.
						final int lastLine = line.indexOf("]");
						
						requiresAttr = "";

						while (true) {
							
							start = line.indexOf(fullPkgName, end);
							
							if (start == -1) {
								if (lastLine == -1) {
									state = STATE.REQ_COMA;
								} else {
									state = STATE.INIT;
								}

								continue loop;
							}

							end = line.indexOf("\"", start);

							if (end == -1) {
								end = line.indexOf("'", start);
							}

							// With no closing quote, the fragment is dropped if the list closes on
							// this line; otherwise it is kept for the next line.
							if (end == -1) {
								if (lastLine != -1) {
									state = STATE.INIT;
									continue loop;
								} else {
									end = line.length();
									state = STATE.REQ_COMA;
									requiresAttr = line.substring(start
											+ pkgNameLen, end);
									continue loop;
								}
							}

							requiresAttr = line.substring(start + pkgNameLen,
									end);

							requiresAttr = requiresAttr.replace(".", "/");
							deps.add(requiresAttr + TARGET_EXT);
						}
					} else {
						continue;
					}
				} else if (STATE.EXT_COMA.equals(state)) {
					int end = line.lastIndexOf("\"");
					if (end == -1) {
						end = line.lastIndexOf("'");
					}

					if (end == -1) {
						state = STATE.INIT;
						continue;
					}
					state = STATE.INIT;
					extendOrModelAttr += line.substring(0, end);

					extendOrModelAttr = extendOrModelAttr.replace(".", "/");
					deps.add(extendOrModelAttr + TARGET_EXT);
					
				} else if (STATE.REQ_COMA.equals(state)) {
					int start = 0;
					int end = 0;
					final int lastLine = line.indexOf("]");

					// A quote after the first character is taken as the end of a name split from
					// the previous line, and the text before it is appended to the kept fragment.
					if (line.indexOf("\"") > 0 || line.indexOf("'") > 0) {
						end = line.indexOf("\"");
						if (end == -1) {
							end = line.indexOf("'");
						}
						requiresAttr += line.substring(0, end);
						requiresAttr = requiresAttr.replace(".", "/");
						deps.add(requiresAttr + TARGET_EXT);
					}
					while (true) {
						start = line.indexOf(fullPkgName, end);
						if (start == -1) {
							if (lastLine == -1) {
								state = STATE.REQ_COMA;
							} else {
								state = STATE.INIT;
							}
							break;
						}

						end = line.indexOf("\"", start);

						if (end == -1) {
							end = line.indexOf("'", start);
						}

						if (end == -1) {
							if (lastLine != -1) {
								state = STATE.INIT;
								break;
							} else {
								end = line.length();
								state = STATE.REQ_COMA;
								requiresAttr = line.substring(start
										+ pkgNameLen, end);
								break;
							}
						}

						requiresAttr = line.substring(start + pkgNameLen, end);

						requiresAttr = requiresAttr.replace(".", "/");
						deps.add(requiresAttr + TARGET_EXT);
					}
				}
			}

			if (thisDep.getPath() == null) {
				throw new IOException("Ext.define was NOT found, cannot process " + file.getAbsolutePath());
			}

			if (!allDeps.containsKey(thisDep.getPath())) {
				allDeps.put(thisDep.getPath(), thisDep);
			}
			// Each referenced path gets a node, created as a placeholder if its file has not been
			// scanned yet.
			for (final String dep : deps) {
				Dependency realDep;
				if (!allDeps.containsKey(dep)) {
					realDep = new Dependency().setPath(dep);
					allDeps.put(dep, realDep);
				} else {
					realDep = allDeps.get(dep);
				}
				thisDep.getDeps().add(realDep);
			}
		}
	}

	private static String addSlashes(final String path) {
		return path + ((path.endsWith("/") || path.endsWith("\\")) ? "" : "/");
	}

}
