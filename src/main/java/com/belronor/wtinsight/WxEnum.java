/*
 * Lets types expose a name() string, like every Java enum has.
 */
package com.belronor.wtinsight;

public interface WxEnum
{
	String name();
}
