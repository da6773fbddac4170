package com.company.product.services.util.logging;

import com.company.product.services.core.annotations.N;
import com.company.product.services.core.model.Identifiable;

/**
 * Describes how one message, or one setLogPrefix entry, is prefixed: either by target items or by
 * a name and vid.
 */
public class Options
	{
	private Object[]	prefixTarget;
	private String		prefixItemName;
	private String		prefixItemVid;

	public static Options prefixedBy(@N final Identifiable... prefix)
		{
		// Returns null for a null array, and the alerter methods take null as meaning no options.
		return prefix == null ? null : new Options(prefix);
		}

	public static Options prefixedBy(final Object item, final String name)
		{
		return new Options(item, name);
		}

	/**
	* @param prefixItemName name of the entity to prefix the message
	*/
	public Options(final String prefixItemName, final String prefixItemVid)
		{
		this.prefixItemName= prefixItemName;
		this.prefixItemVid= prefixItemVid;
		}

	/**
	 *
	 * @param prefixTarget should be raw item at alerting. Proxy classes only resolvable in the caller
	 * @param prefixItemName name of the entity to prefix the message
	 */
	public Options(final Object prefixTarget, final String prefixItemName)
		{
		// A null item still counts as having a prefix but renders as nothing, even when a name is
		// given.
		this.prefixTarget= new Object[] {prefixTarget};
		this.prefixItemName= prefixItemName;
		}

	/**
	 * @param prefixTarget to prefix the log message
	 */
	public Options(final Identifiable[] prefixTarget)
		{
		this.prefixTarget= prefixTarget;
		}

	public boolean hasPrefix()
		{
		// Also true when prefixTarget holds only nulls. The rendered prefix is then empty.
		return prefixTarget != null || prefixItemName != null;
		}

	public Object[] getPrefixTarget()
		{
		return prefixTarget;
		}

	public String getPrefixItemName()
		{
		return prefixItemName;
		}

	public String getPrefixItemVid()
		{
		return prefixItemVid;
		}

	}
