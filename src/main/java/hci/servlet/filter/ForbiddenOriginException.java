/*
 * Checked exception validateOrigin throws when an Origin header is rejected.
 */
package hci.servlet.filter;

public class ForbiddenOriginException extends Exception
{
	public ForbiddenOriginException()
	{
		super();
	}

	public ForbiddenOriginException(String message)
	{
		super(message);
	}
}
