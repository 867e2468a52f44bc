package com.alnoro.jallator.tools;

/**
 * LegacyUtils under the name the older screens use.
 */
public class BrowserInfo extends LegacyUtils {
}
