package com.alnoro.jallator;

/**
 * RegionHelper under the name some screens use.
 */
public class RegionConfig extends RegionHelper {
}
