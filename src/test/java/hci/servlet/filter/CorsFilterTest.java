/*
 * Exercises a CORS filter through mocked servlet objects. Each test builds a filter the way a
 * container would, feeding init parameters through a mocked FilterConfig, then sends a mocked
 * request carrying an Origin header. It checks what the filter wrote to the response and whether
 * it handed the request on down the chain. The response and chain mocks are fields, and JUnit
 * creates a fresh instance per test, so each test gets its own; a test that filters twice checks
 * the combined calls on the same mocks.
 */
package hci.servlet.filter;

import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.After;
import org.junit.Test;

public class CorsFilterTest
{
	/**
	 * Two comma-separated entries: a plain origin and a regular expression whose escaped dots
	 * match only literal dots. The tests rely on the first entry not being treated as a pattern.
	 */
	private static final String LISTED = "http://a.example, https://.*\\.b\\.example";

	private final FilterChain chain = mock(FilterChain.class);
	private final HttpServletResponse res = mock(HttpServletResponse.class);

	@After
	public void clearSystemProperty()
	{
		// System properties are JVM-wide, so without clearing, an allowed-origins value left by
		// one test would change the origins every later filter reads.
		System.clearProperty(CorsFilter.ALLOWED_ORIGINS_KEY);
	}

	/** Inits a filter as a container does; params are key, value pairs. */
	private CorsFilter filter(String... params) throws Exception
	{
		FilterConfig fc = mock(FilterConfig.class);
		// Pairs are read two at a time, so an odd count would read past the array end and throw
		// ArrayIndexOutOfBoundsException. Any key left unstubbed returns null from the mock.
		for( int i = 0; i < params.length; i += 2 )
		{
			when(fc.getInitParameter(params[i])).thenReturn(params[i + 1]);
		}
		CorsFilter filter = new CorsFilter();
		filter.init(fc);
		return filter;
	}

	private HttpServletRequest request(String method, String origin, String scheme, int port)
	{
		HttpServletRequest req = mock(HttpServletRequest.class);
		when(req.getMethod()).thenReturn(method);
		when(req.getHeader("Origin")).thenReturn(origin);
		when(req.getScheme()).thenReturn(scheme);
		// The server name is fixed so serversOwnOriginIsAllowed can form the server's own origin
		// from the scheme, this name and the port.
		when(req.getServerName()).thenReturn("api.example");
		when(req.getServerPort()).thenReturn(port);
		return req;
	}

	/** Runs a GET from origin to http://api.example:8080 and checks that it went on. */
	private void passes(CorsFilter filter, String origin) throws Exception
	{
		passes(filter, request("GET", origin, "http", 8080));
	}

	private void passes(CorsFilter filter, HttpServletRequest req) throws Exception
	{
		filter.doFilter(req, res, chain);
		// Passing means no error was sent and chain.doFilter was called exactly once with these
		// same request and response objects.
		verify(res, never()).sendError(anyInt(), anyString());
		verify(chain).doFilter(req, res);
	}

	@Test
	public void listedOriginGetsHeadersAndGoesOn() throws Exception
	{
		passes(filter(CorsFilter.ALLOWED_ORIGINS_KEY, LISTED), "http://a.example");
		verify(res).setHeader("Access-Control-Allow-Origin", "http://a.example");
		verify(res).setHeader("Access-Control-Allow-Headers", CorsFilter.DEFAULT_ALLOWED_HEADERS);
		verify(res).setHeader("Access-Control-Allow-Credentials", "true");
		verify(res).setHeader("Access-Control-Allow-Methods", CorsFilter.DEFAULT_ALLOWED_METHODS);
		verify(res).setHeader("Access-Control-Max-Age", "1800");
	}

	@Test
	public void preflightGetsStatus200() throws Exception
	{
		passes(filter(CorsFilter.ALLOWED_ORIGINS_KEY, LISTED), request("OPTIONS", "http://a.example", "http", 8080));
		// A preflight OPTIONS request still goes down the chain, but with status 200 set.
		verify(res).setStatus(200);
	}

	@Test
	public void originNotAllowedIsRefused() throws Exception
	{
		HttpServletRequest req = request("GET", "http://evil.example", "http", 8080);
		filter(CorsFilter.ALLOWED_ORIGINS_KEY, LISTED).doFilter(req, res, chain);
		verify(res).sendError(403, "Origin is not allowed.");
		// A refused request gets no CORS headers at all, not even Allow-Origin.
		verify(res, never()).setHeader(anyString(), anyString());
		verify(chain, never()).doFilter(req, res);
	}

	@Test
	public void requestWithoutOriginPassesUntouched() throws Exception
	{
		passes(filter(CorsFilter.ALLOWED_ORIGINS_KEY, LISTED), (String) null);
		verify(res, never()).setHeader(anyString(), anyString());
		verify(res, never()).setStatus(anyInt());
	}

	@Test
	public void systemPropertyThenWildcardWhenNoInitParam() throws Exception
	{
		System.setProperty(CorsFilter.ALLOWED_ORIGINS_KEY, "http://c.example");
		CorsFilter fromProperty = filter();
		// The property is cleared before filtering, yet fromProperty still accepts c.example and
		// later refuses d.example, so the list is read at init and kept.
		System.clearProperty(CorsFilter.ALLOWED_ORIGINS_KEY);
		passes(fromProperty, "http://c.example");
		passes(filter(), "http://any.example");
		// Exactly one "false" across both passes shows that only the filter built with no
		// configured origins reported credentials as disallowed.
		verify(res).setHeader("Access-Control-Allow-Credentials", "false");

		fromProperty.doFilter(request("GET", "http://d.example", "http", 8080), res, chain);
		verify(res).sendError(403, "Origin is not allowed.");
	}

	@Test
	public void initParamsReplaceDefaults() throws Exception
	{
		passes(filter(CorsFilter.ALLOWED_ORIGINS_KEY, LISTED, CorsFilter.ALLOW_CREDENTIALS_KEY, "false",
			CorsFilter.ALLOWED_METHODS_KEY, "GET", CorsFilter.ALLOWED_HEADERS_KEY, "x-a", CorsFilter.MAX_AGE_KEY, "0"),
			"http://a.example");
		verify(res).setHeader("Access-Control-Allow-Headers", "x-a");
		verify(res).setHeader("Access-Control-Allow-Credentials", "false");
		verify(res).setHeader("Access-Control-Allow-Methods", "GET");
		// A max age of 0 leaves the header out entirely rather than sending "0".
		verify(res, never()).setHeader(eq("Access-Control-Max-Age"), anyString());
	}

	@Test
	public void originMatchingListedRegularExpressionIsAllowedButPlainOriginIsNoPattern() throws Exception
	{
		CorsFilter filter = filter(CorsFilter.ALLOWED_ORIGINS_KEY, LISTED);
		passes(filter, "https://x.b.example");
		verify(res).setHeader("Access-Control-Allow-Origin", "https://x.b.example");

		filter.doFilter(request("GET", "http://aXexample", "http", 8080), res, chain);
		verify(res).sendError(403, "Origin is not allowed.");
	}

	@Test
	public void serversOwnOriginIsAllowed() throws Exception
	{
		CorsFilter filter = filter(CorsFilter.ALLOWED_ORIGINS_KEY, LISTED);
		passes(filter, "http://api.example:8080");
		// The default ports 80 for http and 443 for https are left out of the origin, yet these
		// requests still count as the server's own.
		passes(filter, request("GET", "http://api.example", "http", 80));
		passes(filter, request("GET", "https://api.example", "https", 443));
	}
}
