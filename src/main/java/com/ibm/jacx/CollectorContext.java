package com.ibm.jacx;

/**
 * interface to collector context<br>
 * The collector context is a map of named attributes shared between the
 * collector and its activities.
 */
public interface CollectorContext {
	/** Returns the value to the specified key or null if this context contains no mapping for the key.
	 * 
	 * @param key
	 * @return the value associated with the key
	 */
	public Object getAttribute(String key);
	/** Removes the mapping for this key from this context if it is present
	 * 
	 * @param key
	 */
	public void removeAttribute(String key);
	/** Associates the specified value with the specified key in this context
	 * 
	 * @param key - key with which the specified value is to be associated
	 * @param value - value to be associated with the specified key
	 */
	public void setAttribute(String key, Object value);
}
