package com.sap.cds.services.utils.path;

import com.sap.cds.adapter.UrlResourcePath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Builder for {@link UrlResourcePath}.
 */
public class UrlResourcePathBuilder {

	/**
	 * Implementation for {@link UrlResourcePath}.
	 */
	private static class UrlResourcePathImpl implements UrlResourcePath {

		protected String path;
		protected boolean isPublic;
		protected boolean recursive;
		protected boolean directory;
		protected Set<String> publicHttpMethods = new HashSet<>();
		protected List<UrlResourcePath> subPaths = new ArrayList<>();

		private static final String RECURSIVE_PATH = "/**";
		private static final String DIRECTORY_PATH = "/*";

		/**
		 * Normalizes a path.
		 * Removes all whitespaces in the path.
		 * A '/' is inserted at the beginning of the path and
		 * ensures each path element starts with '/' followed by a non-whitespace character; elements containing only '/' or consist only of whitespaces are skipped
		 *
		 * @param path the path to normalize
		 * @return the normalized path, e.g. "  abc/def\n/  ghi  \n" will result in "/abc/def/ghi"
		 */
		private static String normalize(String path) {
			String[] pathParts = path.replaceAll("\\s+", "").split("/");

			return "/" + Stream.of(pathParts)
					.filter(part -> part != null && !part.isEmpty())
					.collect(Collectors.joining("/"));
		}

		/**
		 * Appends a sub-path.
		 * A '/' is inserted at the beginning of the path when it does not start with '/'
		 * A '/' is appended at the end of the path when the last of several path parts ends with '/'
		 * @param pathParts the path parts to append
		 * @return the constructed path, e.g. "" will result in "/" and "/a/", "b" will result in "/a/b" and "/a/", "b/", "c/" will result in "/a/b/c/"
		 */
		private static String append(String... pathParts) {
			if (pathParts.length > 0) {
				// Compose path
				String result = Stream.of(pathParts).map(UrlResourcePathImpl::normalize).filter(p -> !p.equals("/")).collect(Collectors.joining());

				if (result.isEmpty() || pathParts.length > 1 && pathParts[pathParts.length - 1].endsWith("/")) {
					result = result + "/";
				}

				return result;
			}

			return null;
		}

		/**
		 * Ensure path ends with '/**' if not already
		 * @param path the path to adjust
		 * @return the adjusted path
		 */
		private static String recursive(String path) {

			String normalizedPath = normalize(path);

			if (!normalizedPath.endsWith(RECURSIVE_PATH)) {
				return append(normalizedPath, RECURSIVE_PATH);
			}

			return normalizedPath;
		}

		/**
		 * Ensure path ends with '/*' if not already
		 * @param path the path to adjust
		 * @return the adjusted path
		 */
		private static String directory(String path) {

			String normalizedPath = normalize(path);

			if (!normalizedPath.endsWith(DIRECTORY_PATH)) {
				return normalizedPath + DIRECTORY_PATH;
			}

			return normalizedPath;
		}

		protected void setPaths(String... paths) {
			path = append(paths);
		}

		protected void consolidate() {
			if (isPublic) {
				publicHttpMethods.clear();
			}

			forAllSubPathsRecursively(this, p -> ((UrlResourcePathImpl) p).path = append(path, p.getPath()));

			if (recursive)
				path = recursive(path);
			else
				if (directory)
					path = directory(path);
		}

		private void forAllSubPathsRecursively(UrlResourcePath path, Consumer<UrlResourcePath> func) {
			path.subPaths().forEach(p -> {
				func.accept(p);
				forAllSubPathsRecursively(p, func);
			});
		}

		@Override
		public String getPath() {

			return path;
		}

		public boolean isPublic() {

			return isPublic;
		}

		public Stream<String> publicEvents() {

			return publicHttpMethods.stream();
		}

		@Override
		public Stream<UrlResourcePath> subPaths() {
			return subPaths.stream();
		}
	}

	private UrlResourcePathImpl servicePath;

	/**
	 * Starts construction of a new {@link UrlResourcePath}.
	 * @param paths the paths to append, e.g. UrlResourcePathBuilder.path("/oauth", "/token") results in "/oauth/token", UrlResourcePathBuilder.path("/accounts/") results in "/accounts" and UrlResourcePathBuilder.path("/actuator/health", "/**") results in "/actuator/health/**"
	 * @return a new {@link UrlResourcePathBuilder}
	 */
	public static UrlResourcePathBuilder path(String... paths) {
		UrlResourcePathBuilder builder = new UrlResourcePathBuilder();

		builder.servicePath = new UrlResourcePathImpl();
		builder.servicePath.setPaths(paths);

		return builder;
	}

	/**
	 * Sets whether the path is public.
	 * @param isPublic whether the path is public
	 * @return the {@link UrlResourcePathBuilder}
	 */
	public UrlResourcePathBuilder isPublic(boolean isPublic) {
		servicePath.isPublic = isPublic;

		return this;
	}

	/**
	 * Sets the path to be <b>recursive</b>.
	 * A recursive path will match the path PLUS all sub paths recursively, e.g. a <b>recursive</b> path "/health/**"
	 * will match requests to paths "/health/", "/health/foo", "/health/foo/" and "/health/foo/bat/".
	 * A plain path "/health/" will NOT match requests to paths "/health/foo" and "/health/foo/" but ONLY "/health/"
	 *
	 * @return the {@link UrlResourcePathBuilder}
	 */
	public UrlResourcePathBuilder recursive() {
		servicePath.recursive = true;

		return this;
	}

	/**
	 * Sets the path to be a <b>directory</b>.
	 * A directory path will match the path PLUS all secondary sub paths, e.g. a <b>directory</b> path "/health/*"
	 * will match requests to paths "/health/" and "/health/foo" but NOT "/health/bat/bat".
	 * A plain path "/health/" will NOT match requests to paths "/health/foo" and "/health/foo/" but ONLY "/health/"
	 *
	 * @return the {@link UrlResourcePathBuilder}
	 */
	public UrlResourcePathBuilder directory() {
		servicePath.directory = true;

		return this;
	}

	/**
	 * Adds the events (HTTP methods) that are public for the path.
	 * @param publicEvents the events that are public for the path
	 * @return the {@link UrlResourcePathBuilder}
	 */
	public UrlResourcePathBuilder publicEvents(Stream<String> publicEvents) {
		publicEvents.collect(Collectors.toCollection(() -> servicePath.publicHttpMethods));

		return this;
	}

	/**
	 * Adds a sub path to the path, unless a sub path with the same path is already present.
	 * @param subPath the {@link UrlResourcePath} configuration as sub path
	 * @return the {@link UrlResourcePathBuilder}
	 */
	public UrlResourcePathBuilder subPath(UrlResourcePath subPath) {
		if (!servicePath.subPaths.stream().anyMatch(sp -> sp.getPath().equals(subPath.getPath()))) {
			servicePath.subPaths.add(subPath);
		}

		return this;
	}

	/**
	 * Adds multiple {@code subPaths} to the path.
	 * @param subPaths the stream of registered {@link UrlResourcePath} configurations
	 * @return the {@link UrlResourcePathBuilder}
	 */
	public UrlResourcePathBuilder subPaths(Stream<UrlResourcePath> subPaths) {
		subPaths.forEach(subPath -> subPath(subPath));

		return this;
	}

	/**
	 * Finishes path construction.
	 * Consolidates the current path configuration: sub paths are prefixed with this path, e.g. for path "/oauth" and sub-path "/token" will result in path "/oauth/token";
	 * public events are cleared if the path is public; the recursive or directory suffix is applied
	 * @return the constructed {@link UrlResourcePath}
	 */
	public UrlResourcePath build() {

		servicePath.consolidate();

		return servicePath;
	}
}
