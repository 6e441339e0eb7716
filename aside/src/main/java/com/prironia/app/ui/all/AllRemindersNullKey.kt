/*
 * Function that ignores its argument and always returns null.
 */
package com.prironia.app.ui.all

internal class AllRemindersNullKey : (Any?) -> Any? { override fun invoke(o: Any?): Nothing? = null }
