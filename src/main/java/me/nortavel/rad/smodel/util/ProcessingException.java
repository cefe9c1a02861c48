/*
 * Checked exception that wraps a given cause and sets no message.
 */
package me.nortavel.rad.smodel.util;

public class ProcessingException extends Exception
{

	private static final long serialVersionUID = 1L;

	public ProcessingException(Throwable _cause)
	{
		super();
		this.initCause(_cause);
	}

}
