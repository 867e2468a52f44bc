package com.alnoro.jallator.tools;

import com.alnoro.wrenda.commonlibrary.data.InstallIdStore;

/**
 * InstallIdStore under the name the older screens use.
 */
public class InstallIdHelper extends InstallIdStore {
}
