package com.alnoro.wrenda.commonlibrary.config;

import com.alnoro.wrenda.commonlibrary.data.RegionUtils;

/**
 * RegionUtils under the name the server settings and deal screens use.
 */
public class RegionChecks extends RegionUtils {
}
