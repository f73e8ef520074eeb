/*
 * Package-private class with no members, fields or state.
 */
package com.TorveZo.Inteks.org;

class MenuId {
	
}
