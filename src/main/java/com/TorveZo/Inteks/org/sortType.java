/*
 * Sort orders, which settings saves and restores by constant name.
 */
package com.TorveZo.Inteks.org;

enum sortType
{
	none,
	BySize,
	ByName,
	Default,
	byState,
	byTitle,
	byAuto,
}
