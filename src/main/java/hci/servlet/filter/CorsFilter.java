/*
 * Servlet filter that applies CORS rules to any request carrying a non-empty Origin header. init
 * reads header, method, credential, max-age and origin settings from filter parameters, falling
 * back to defaults or a system property, and must run before doFilter. doFilter passes the origin
 * to validateOrigin, which accepts the server's own origin, the wildcard, an exact entry or a
 * regex entry. A rejected origin gets a 403 and stops the chain, an accepted one gets the CORS
 * response headers, and requests without Origin pass straight through.
 */
package hci.servlet.filter;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class CorsFilter implements Filter
{
	// -------------------------- STATIC VARIABLES --------------------------

	protected static final String ALLOWED_ORIGINS_KEY = "cors.allowed.origins";
	/**
	 * These keys name filter init parameters; cors.allowed.origins is also looked up as a system
	 * property.
	 */
	protected static final String ALLOW_CREDENTIALS_KEY = "cors.support.credentials";
	protected static final String ALLOWED_METHODS_KEY = "cors.allowed.methods";
	protected static final String ALLOWED_HEADERS_KEY = "cors.allowed.headers";
	protected static final String MAX_AGE_KEY = "cors.max.age";
	
	private static final Logger LOG = Logger.getLogger(CorsFilter.class);

	// @formatter:off
	protected static final String DEFAULT_ALLOWED_HEADERS = "origin, content-type, accept, authorization, X-XSRF-TOKEN";
	protected static final String DEFAULT_ALLOWED_METHODS = "GET, POST, PUT, DELETE, OPTIONS, HEAD";
	/**
	 * Seconds; used for Access-Control-Max-Age when the max-age parameter is absent.
	 */
	protected static final int DEFAULT_MAX_AGE = 1800;
	protected static final String WILDCARD_ORIGIN = "*";
	
	protected static final String HTTP_SCHEME_DELIMITER = "://";
	protected static final String HTTP_PORT_DELIMITER = ":";
	protected static final String PROP_VALUE_DELIMITER = ",";
	
	protected static final String EMPTY_STRING = "";
	// @formatter:on

	// -------------------------- INSTANCE VARIABLES --------------------------

	private String allowedHeaders;
	private String allowedMethods;

	private boolean allowCredentials = true;
	/**
	 * Init always replaces this with the parameter or the default.
	 */
	private int maxAge = -1;
	/**
	 * Holds exact origins, regex patterns or the wildcard; filled only by initAllowedOrigins.
	 */
	private Set<String> allowedOrigins = new HashSet<>();

	// --------------------- Interface Filter ---------------------

	@Override
	public void init(FilterConfig fc) throws ServletException
	{
		String initAllowedHeaders = fc.getInitParameter(ALLOWED_HEADERS_KEY);
		String initAllowedMethods = fc.getInitParameter(ALLOWED_METHODS_KEY);
		String initAllowCreds = fc.getInitParameter(ALLOW_CREDENTIALS_KEY);
		String initAllowedOrigins = fc.getInitParameter(ALLOWED_ORIGINS_KEY);
		
		String initMaxAge = fc.getInitParameter(MAX_AGE_KEY);

		if( initAllowedHeaders != null )
		{
			allowedHeaders = initAllowedHeaders;
		}
		else
		{
			allowedHeaders = DEFAULT_ALLOWED_HEADERS;
		}

		if( initAllowedMethods != null )
		{
			allowedMethods = initAllowedMethods;
		}
		else
		{
			allowedMethods = DEFAULT_ALLOWED_METHODS;
		}

		// When the parameter is absent the field keeps its initial true; any value other than a
		// case-insensitive "true" turns credentials off.
		if( initAllowCreds != null )
		{
			allowCredentials = Boolean.valueOf(initAllowCreds);
		}

		if( initMaxAge != null )
		{
			// A non-numeric value makes init throw NumberFormatException; zero or a negative value
			// suppresses the Max-Age header.
			maxAge = Integer.parseInt(initMaxAge);
		}
		else
		{
			maxAge = DEFAULT_MAX_AGE;
		}
		
		initAllowedOrigins(initAllowedOrigins);

	}
	
	void initAllowedOrigins( final String initAllowedOrigins )
	{
		String configuredOrigins = initAllowedOrigins;
		
		String allowedOriginsSysProp = System.getProperty(ALLOWED_ORIGINS_KEY);
		
		if( initAllowedOrigins == null || initAllowedOrigins.equals(EMPTY_STRING)  )
		{
			if( allowedOriginsSysProp == null || allowedOriginsSysProp.equals(EMPTY_STRING) )
			{
				LOG.warn(String.format("Using wildcard: %s for the allowed CORS origins, are you sure this is a good idea?",WILDCARD_ORIGIN));
				getAllowedOrigins().add(WILDCARD_ORIGIN);
				return;
			}
			else
			{
				configuredOrigins = allowedOriginsSysProp;
			}
		}
		
		
		LOG.debug(String.format("Using allowed origins from: %s",configuredOrigins));
		for (String origin : configuredOrigins.split(PROP_VALUE_DELIMITER) )
		{
			getAllowedOrigins().add(origin.trim());
		}

	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
		throws IOException, ServletException
	{
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse res = (HttpServletResponse) response;

		String origin = req.getHeader("Origin");
		// Requests without an Origin header skip validation and get no CORS headers.
		if( origin != null && !origin.isEmpty() )
		{
			LOG.debug("Validating ORIGIN: [" + origin + "]");
			try
			{
				validateOrigin(req);
			}
			catch( ForbiddenOriginException e )
			{
				// Returning here keeps the chain from reaching the target for a forbidden origin.
				res.sendError(HttpServletResponse.SC_FORBIDDEN, e.getMessage());
				LOG.debug("ORIGIN forbidden.");
				return;
			}
			LOG.debug("Adding all CORS related headers.");

			// The request origin is echoed rather than "*", so Vary: Origin stops caches from
			// serving this response to a different origin.
			res.setHeader("Access-Control-Allow-Origin", origin);
			res.addHeader("Vary", "Origin");
			res.setHeader("Access-Control-Allow-Headers", getAllowedHeaders());
			// Credentials are advertised as false whenever the wildcard is configured, even if the
			// parameter allows them.
			res.setHeader("Access-Control-Allow-Credentials", Boolean.toString(isAllowCredentials() && !getAllowedOrigins().contains(WILDCARD_ORIGIN)));
			res.setHeader("Access-Control-Allow-Methods", getAllowedMethods());

			if( getMaxAge() > 0 )
			{
				res.setHeader("Access-Control-Max-Age", Integer.toString(getMaxAge()));
			}

			// Preflight requests get status 200.
			if( req.getMethod().equals("OPTIONS") )
			{
				// Status 200 is set, and the chain still runs afterwards.
				LOG.debug("This is an OPTIONS request. Allow. Responding with status 200.");
				res.setStatus(HttpServletResponse.SC_OK);
			}
		}

		// Allow the response to continue to its next destination.
		chain.doFilter(req, res);
	}

	@Override
	public void destroy()
	{
	}

	// --------------------- Methods ---------------------

	void validateOrigin(HttpServletRequest req) throws ForbiddenOriginException
	{
		String origin = req.getHeader("Origin");
		// If it is an origin from this server. Allow it.
		if( isServerOrigin(req, origin) || getAllowedOrigins().contains(WILDCARD_ORIGIN) || getAllowedOrigins().contains(origin) )
		{
			LOG.debug("ORIGIN: [" + origin + "] is valid.");
			return;
		}

		// Otherwise, validate against the regular expressions for origins; a plain origin only matched itself above.
		for( String allowedOrigin : allowedOrigins )
		{
			if( !allowedOrigin.matches("[\\w.:/-]*") && origin.matches(allowedOrigin) )
			{
				LOG.debug("ORIGIN: [" + origin + "] matches [" + allowedOrigin + "]");
				return;
			}
		}
		LOG.debug("ORIGIN: [" + origin + "] is *NOT* valid.");
		throw new ForbiddenOriginException("Origin is not allowed.");
	}

	private boolean isServerOrigin(HttpServletRequest req, String origin)
	{
		if( getRootServerURL(req).equalsIgnoreCase(origin) )
		{
			return true;
		}
		String scheme = req.getScheme();
		int port = req.getServerPort();
		boolean defaultPort = ("http".equalsIgnoreCase(scheme) && port == 80) || ("https".equalsIgnoreCase(scheme) && port == 443);
		return defaultPort && (scheme + HTTP_SCHEME_DELIMITER + req.getServerName()).equalsIgnoreCase(origin);
	}

	String getRootServerURL(HttpServletRequest req)
	{
		// Get the "Current" origin of the current server.
		StringBuilder sb = new StringBuilder(req.getScheme());
		sb.append(HTTP_SCHEME_DELIMITER).append(req.getServerName());
		if( req.getServerPort() != 80 )
		{
			sb.append(HTTP_PORT_DELIMITER);
			sb.append(req.getServerPort());
		}

		return sb.toString();
	}

	// --------------------- Getters and Setters ---------------------
	String getAllowedHeaders()
	{
		return allowedHeaders;
	}

	String getAllowedMethods()
	{
		return allowedMethods;
	}

	boolean isAllowCredentials()
	{
		return allowCredentials;
	}

	int getMaxAge()
	{
		return maxAge;
	}

	/**
	 * Returns the live set, so adding to it changes what validateOrigin accepts.
	 */
	Set<String> getAllowedOrigins()
	{
		return allowedOrigins;
	}
}
