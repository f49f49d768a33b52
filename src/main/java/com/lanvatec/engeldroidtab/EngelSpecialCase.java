/*
 * Defines two constants, AD and RSS, with no fields or behaviour.
 */
package com.lanvatec.engeldroidtab;

public enum EngelSpecialCase {
	AD,
	RSS
}
