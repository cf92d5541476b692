/*
 * Produces an AppSettings transform that stores a sort field and order under one key in
 * librarySortByKey. If the stored preference already matches, the same instance is returned
 * unchanged. Otherwise the entry is written into a copied map, the map is trimmed to a size cap,
 * and the result goes into a new settings object.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.LibrarySortPreference

internal class SortPreferenceUpdate(
	private val sortPrefKey: String,
	private val targetField: String,
	private val targetOrder: String
): (AppSettings) -> AppSettings {
	override fun invoke(cur: AppSettings): AppSettings {
		val existing = cur.librarySortByKey[sortPrefKey]
		// A missing key makes existing?.field null, which never equals the non-null targetField,
		// so a new key always falls through to the write.
		if (existing?.field == targetField && existing.order == targetOrder) {
			return cur
		}
		val mutable = cur.librarySortByKey.toMutableMap()
		mutable[sortPrefKey] = LibrarySortPreference(field = targetField, order = targetOrder)
		// Keep at most 180 entries by dropping the earliest keys
		if (mutable.size > 180) {
			// For example, 182 entries give an overflow of 2, so the first two keys in the map's
			// iteration order are removed and 180 remain.
			val overflow = mutable.size - 180
			for (key in mutable.keys.take(overflow).toList()) {
				mutable.remove(key)
			}
		}
		return cur.copy(librarySortByKey = mutable)
	}
}
