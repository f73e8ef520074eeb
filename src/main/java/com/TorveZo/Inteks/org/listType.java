/*
 * Declares five list categories: cleanup, apps, frozen, backup and tasks.
 */
package com.TorveZo.Inteks.org;

enum listType {cleanup,apps,frozen,backup,tasks}
