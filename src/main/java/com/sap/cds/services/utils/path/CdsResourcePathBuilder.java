/*
 * Builds one CdsResourcePath per builder: cds() wraps a definition and seeds the path with its
 * name, the fluent setters fill a mutable CdsResourcePathImpl, and build() consolidates and
 * returns that same instance. Paths are dot-joined segments with whitespace and empty segments
 * removed. Because build() hands out the internal object, setter calls made after build() still
 * change the returned path.
 */
package com.sap.cds.services.utils.path;

import com.sap.cds.reflect.CdsDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CdsResourcePathBuilder {

	private CdsResourcePathImpl cdsResourcePath;

	private static class CdsResourcePathImpl implements CdsResourcePath {

		protected String path;
		protected boolean isPublic;

		protected final CdsDefinition cdsDefinition;

		protected Set<String> publicHttpMethods = new HashSet<>();

		protected List<CdsResourcePath> subPaths = new ArrayList<>();

		protected CdsResourcePathImpl(CdsDefinition cdsDefinition) {
			this.cdsDefinition = cdsDefinition;
			// The definition name is the path until path() replaces it.
			path = cdsDefinition.getName();
		}

		protected void setPaths(final String... paths) {
			// Replaces the whole path; e.g. (" a . b", "c") normalises to "a.b" and "c" and joins
			// to "a.b.c".
			this.path = append(paths);
		}

		/**
		 * A public path allows every event, so an explicit event list is dropped; runs on each
		 * build().
		 */
		protected void consolidate() {
			if (isPublic) {
				publicHttpMethods.clear();
			}
		}

		@Override
		public String getPath() {
			return path;
		}

		@Override
		public boolean isPublic() {
			return isPublic;
		}

		@Override
		public Stream<String> publicEvents() {
			return publicHttpMethods.stream();
		}

		@Override
		public Stream<CdsResourcePath> subPaths() {
			return subPaths.stream();
		}

		@Override
		public CdsDefinition getCdsDefinition() {
			return cdsDefinition;
		}

		private static String normalize(String path) {
			// E.g. "a..b " loses its whitespace, splits into "a", "" and "b", and the empty
			// segment is filtered, giving "a.b".
			final String[] pathParts = path.replaceAll("\\s+", "").split("\\.");
			return Stream.of(pathParts).filter(part -> part != null && !part.isEmpty())
					.collect(Collectors.joining("."));
		}

		private static String append(final String... pathParts) {
			return Stream.of(pathParts).map(CdsResourcePathImpl::normalize).filter(part -> !part.isEmpty())
					.collect(Collectors.joining("."));
		}
	}

	/**
	 * Every other builder method uses the impl created here, so a builder must come from cds().
	 */
	public static CdsResourcePathBuilder cds(final CdsDefinition cdsDefinition) {
		final CdsResourcePathBuilder builder = new CdsResourcePathBuilder();
		builder.cdsResourcePath = new CdsResourcePathImpl(cdsDefinition);
		return builder;
	}

	public CdsResourcePathBuilder path(final String... paths) {
		cdsResourcePath.setPaths(paths);
		return this;
	}

	public CdsResourcePathBuilder isPublic(final boolean isPublic) {
		cdsResourcePath.isPublic = isPublic;
		return this;
	}

	public CdsResourcePathBuilder publicEvents(final Stream<String> publicEvents) {
		// Adds into the existing set instead of replacing it, so repeated calls accumulate and
		// duplicate events collapse.
		publicEvents.collect(Collectors.toCollection(() -> cdsResourcePath.publicHttpMethods));
		return this;
	}

	public CdsResourcePathBuilder subPath(final CdsResourcePath subPath) {
		// Sub-paths are unique by path string; a later one with an equal path is ignored and the
		// first is kept.
		if (!cdsResourcePath.subPaths.stream().anyMatch(sp -> sp.getPath().equals(subPath.getPath()))) {
			cdsResourcePath.subPaths.add(subPath);
		}
		return this;
	}

	public CdsResourcePathBuilder subPaths(final Stream<CdsResourcePath> subPaths) {
		// Goes through subPath() one by one, so the same duplicate rule applies within the stream
		// and against earlier entries.
		subPaths.forEach(subPath -> subPath(subPath));
		return this;
	}

	public CdsResourcePath build() {
		cdsResourcePath.consolidate();
		return cdsResourcePath;
	}
}
