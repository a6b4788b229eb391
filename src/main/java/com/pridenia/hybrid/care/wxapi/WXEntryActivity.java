/*
 * Subclasses EntryActivity under this package name and adds no members or behavior.
 */
package com.pridenia.hybrid.care.wxapi;

public class WXEntryActivity extends EntryActivity {
}
