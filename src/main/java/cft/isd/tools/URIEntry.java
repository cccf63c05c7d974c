/*
 * Parses a download link of the form [scheme:][//authority][path][?alg=hash] into its parts, takes
 * the last path segment as the file name, and rebuilds text from the parts. create rejects null.
 * The private constructor then runs the inner Parser, which writes the outer fields directly.
 * After that it checks that any scheme is http or https, that a scheme comes with a //authority
 * and no authority comes without one, and that the name is not empty. Every broken rule is
 * reported as URISyntaxException, so a created entry has a non-empty name. Downloader takes the
 * name, hash and algorithm from it.
 */
package cft.isd.tools;

import java.net.URISyntaxException;

/**
 * Provides a link to file by <i>uri</i>, and self-integrity by <i>hash</i> specified in
 * query part of the <i>uri</i>.<p>
 * 
 * Example: 
 * <pre>
 * URIEntry uri = URIEntry.create("http://localhost:8000/sks/ajdkfkdkwl.bin?md5=w3rt0981852hbndnbdn");
 * synchronized (uri) {
 *   // work
 *   System.out.println(uri.getSchemeSpecificPart()); // -> //localhost:8000/sks/ajdkfkdkwl.bin
 *   System.out.println(uri.getScheme()); // -> http
 *   System.out.println(uri.isAbsolute()); // -> true
 *   System.out.println(uri.getAuthority()); // -> localhost:8000
 *   System.out.println(uri.getPath()); // -> /sks/ajdkfkdkwl.bin
 *   System.out.println(uri.getName()); // -> ajdkfkdkwl.bin
 *   System.out.println(uri.getQuery()); // -> md5=w3rt0981852hbndnbdn
 *   System.out.println(uri.getHashAlg()); // -> md5
 *   System.out.println(uri.getHash()); // -> w3rt0981852hbndnbdn
 *   System.out.println(uri); // -> http://localhost:8000/sks/ajdkfkdkwl.bin?md5=w3rt0981852hbndnbdn
 * }
 * </pre>
 * 
 */
public class URIEntry {

	private String scheme;
	private String schemeSpecificPart;
	private String query;
	private String authority;
	private String path;
	private String name;
	private String hashAlg;
	private String hash;
	/**
	 * The input exactly as passed to create, before backslashes are replaced; getRawString returns
	 * it.
	 */
	private String string;

	private URIEntry(String uri) throws URISyntaxException {
		new Parser(uri).parse();
		checkScheme(uri, scheme);
		checkSSP(uri, scheme, schemeSpecificPart);
		checkName(uri, name);
	}

	public static URIEntry create(String uri) throws URISyntaxException {
		if (uri == null) {
			throw new URISyntaxException("null", "Illegal argument format");
		}
		return new URIEntry(uri);
	}

	public String getScheme() {
		return scheme;
	}

	public boolean isAbsolute() {
		return scheme != null;
	}

	public String getSchemeSpecificPart() {
		return schemeSpecificPart;
	}

	public String getAuthority() {
		return authority;
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

	public String getQuery() {
		return query;
	}

	public String getHashAlg() {
		return hashAlg;
	}

	public String getHash() {
		return hash;
	}

	public String getRawString() {
		return string;
	}

	/**
	 * Built from the parsed parts, not from the raw string. Because the query is always split into
	 * hashAlg and hash, the result equals the input except that backslashes come out as slashes;
	 * for example, 'dir/a.bin?md5=x' gives back the same text.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		if (scheme != null) {
			sb.append(scheme);
			sb.append(':');
		}
		if (authority != null) {
			sb.append("//");
			sb.append(authority);
		}
		if (path != null) {
			sb.append(path);
		}
		if (query != null) {
			sb.append('?');
			sb.append(hashAlg);
			sb.append('=');
			sb.append(hash);
		}
		return sb.toString();
	}

	//// PRIVATE ////

	private class Parser {

		private String input;

		Parser(String uri) {
			// Backslashes are turned into slashes before parsing, so backslash-separated paths
			// split into segments just like slash-separated ones.
			input = uri.replace('\\', '/');
			string = uri;
		}

		private void fail(String reason, int p) throws URISyntaxException {
			throw new URISyntaxException(input, reason, p);
		}

		private void failExpecting(String expected, int p) throws URISyntaxException {
			fail("Expected " + expected, p);
		}

		private String substring(int start, int end) {
			return input.substring(start, end);
		}

		private char charAt(int p) {
			return input.charAt(p);
		}

		private boolean at(int start, int end, char c) {
			return (start < end) && (charAt(start) == c);
		}

		/**
		 * Returns the index of the first stop character, or end if there is none, but -1 as soon
		 * as an err character comes first. For example, scanning 'a/b:' with err '/?' and stop ':'
		 * returns -1, because '/' comes before ':'.
		 */
		private int scan(int start, int end, String err, String stop) {
			int p;
			char c;
			for (p = start; p < end; p++) {
				c = charAt(p);
				if (err.indexOf(c) >= 0) {
					return -1;
				}
				if (stop.indexOf(c) >= 0) {
					break;
				}
			}
			return p;
		}

		// [scheme:][schemeSpecificPart][?query]
		void parse() throws URISyntaxException {
			int n = input.length();
			// A ':' ends a scheme only if it comes before any '/' or '?'. Otherwise scan gives -1
			// or end, and the whole input is parsed as a relative hierarchical part.
			int p = scan(0, n, "/?", ":");
			int ssp;
			if ((p >= 0) && at(p, n, ':')) {
				if (p == 0) {
					failExpecting("scheme name", 0);
				}
				scheme = substring(0, p);
				p++;
				ssp = p;
				if (at(p, n, '/')) {
					p = parseHierarchical(p, n);
				} else {
					// Form with no slash after the colon: everything up to '?' becomes the
					// scheme-specific part, which checkSSP later rejects because it does not start
					// with '//'.
					int q = scan(p, n, "", "?");
					if (q <= p) {
						failExpecting("scheme-specific part", p);
					}
					p = q;
				}
			} else {
				ssp = 0;
				p = parseHierarchical(0, n);
			}
			schemeSpecificPart = substring(ssp, p);
			if (at(p, n, '?')) {
				p = parseQuery(p + 1, n);
			}
			if (p < n) {
				fail("end of URI", p);
			}
		}

		// [//authority][path][?]
		private int parseHierarchical(int start, int n) throws URISyntaxException {
			int p = start;
			int l, q;
			if (at(p, n, '/') && at(p + 1, n, '/')) {
				p += 2;
				q = scan(p, n, "", "/?");
				if (q > p) {
					authority = substring(p, q);
					p = q;
				} else {
					failExpecting("authority", p);
				}
			}
			q = scan(p, n, "", "?");
			path = substring(p, q);
			// The path is rejected rather than normalized, so it is used exactly as written.
			// Adding p makes the reported index point into the whole input.
			l = needsNormalization(path);
			if (l >= 0) {
				fail("Path have to be normalized", l + p);
			}
			// parsePath returns where the last segment starts, so '/sks/a.bin' gives the name
			// 'a.bin', while '/sks/' gives an empty name that checkName rejects.
			p = parsePath(p, q); // get name
			name = substring(p, q);
			p = q;
			return p;
		}

		// query ::= hashAlg = hash
		private int parseQuery(int start, int n) throws URISyntaxException {
			// Splits at the first '=', so the hash may itself contain '='; for example,
			// 'sha-256=abc=' gives algorithm 'sha-256' and hash 'abc='. A query with no '=' fails,
			// while an empty hash after '=' is accepted.
			int p = start;
			int q;
			query = substring(p, n);
			q = scan(p, n, "", "=");
			if (q < n) {
				hashAlg = substring(p, q);
				hash = substring(q + 1, n);
			} else {
				failExpecting("hash algorithm", p);
			}
			p = n;
			return p;
		}

		// Returns the index at which the last path segment starts
		//
		private int parsePath(int start, int n) throws URISyntaxException {
			int p = start;
			int q;
			while (p < n) {
				q = scan(p, n, "", "/");
				if (q == n) {
					break;
				}
				p = q + 1;
			}
			return p;
		}
	}

	/**
	 * An absolute entry must have a scheme-specific part starting with '//', and a relative one
	 * must not, since that would give it an authority without a scheme.
	 */
	private static void checkSSP(String uri, String scheme, String ssp) throws URISyntaxException {
		if ((scheme != null) && (ssp != null) && !ssp.startsWith("//")) {
			throw new URISyntaxException(uri, "Relative path in absolute FileEntry");
		}
		if ((scheme == null) && (ssp != null) && ssp.startsWith("//")) {
			throw new URISyntaxException(uri, "Absolute path in relative FileEntry");
		}
	}

	/**
	 * The scheme is compared ignoring case but stored as written, so 'HTTP' is accepted and kept
	 * in upper case.
	 */
	private static void checkScheme(String uri, String scheme) throws URISyntaxException {
		if ((scheme != null) 
				&& !scheme.equalsIgnoreCase("http")
				&& !scheme.equalsIgnoreCase("https")) {
			throw new URISyntaxException(uri, "Illegal scheme in FileEntry");
		}
	}

	private static void checkName(String uri, String name) throws URISyntaxException {
		if ((name == null) || (name.length() == 0)) {
			throw new URISyntaxException(uri, "Empty name of file in FileEntry");
		}
	}

	// Check if the given path needs normalization. This is the case if the path
	// contains
	// a "." segment, a ".." segment, or more than one slash in a row. Return the
	// index
	// at which the check failed.
	//
	private static int needsNormalization(String path) {
		// First counts leading slashes: two or more, as in '//x', return the index just after
		// them. Then it walks segment by segment. A segment that is exactly '.' or '..' returns
		// its start, and a slash right after a slash returns the second one's index. For example,
		// '/a/../b' returns 3, while '/a.b/c' and an empty path return -1.
		int end = path.length() - 1;
		int p = 0;
		while (p <= end) {
			if (path.charAt(p) != '/') {
				break;
			}
			p++;
		}
		if (p > 1) {
			return p;
		}
		while (p <= end) {
			if (path.charAt(p) == '.') {
				if (p == end) {
					return p;
				}
				char q = path.charAt(p + 1);
				if ((q == '/') || ((q == '.') && ((p + 1 == end) || (path.charAt(p + 2) == '/')))) {
					return p;
				}
			}
			while (p <= end) {
				if (path.charAt(p++) != '/') {
					continue;
				}
				if (p <= end) {
					if (path.charAt(p) == '/') {
						return p;
					}
				}
				break;
			}
		}
		return -1;
	}
}
