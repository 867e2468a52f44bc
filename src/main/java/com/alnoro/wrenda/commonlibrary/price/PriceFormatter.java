package com.alnoro.wrenda.commonlibrary.price;

import com.alnoro.wrenda.commonlibrary.data.RegionUtils;

/**
 * RegionUtils under the name the deal price labels use (getRegionPrice).
 */
public class PriceFormatter extends RegionUtils {
}
