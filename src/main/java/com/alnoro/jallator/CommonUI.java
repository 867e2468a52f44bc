package com.alnoro.jallator;

/**
 * ActivityNavigator under the name some screens use.
 */
public class CommonUI extends ActivityNavigator {
}
