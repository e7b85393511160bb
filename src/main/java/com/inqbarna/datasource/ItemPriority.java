/*
 * Priority scale; lower values leave the executor's priority queue first.
 */
package com.inqbarna.datasource;

interface ItemPriority {
	
	public static final int	HIGH_PRIORITY = 0;
	public static final int	NORMAL_PRIORITY = 5;
	public static final int	LOW_PRIORITY = 10;

	public int getPriority();
}
