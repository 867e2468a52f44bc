/*
 * Glide application module that turns off manifest module lookup and raises Glide's log level to
 * verbose, leaving component registration to the parent.
 */
package com.alnoro.jallator.imagelib;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.AppGlideModule;

public class PTAppGlideModule extends AppGlideModule {

	// Disable manifest parsing to avoid adding similar modules twice.
	@Override
	public boolean isManifestParsingEnabled() {
		return false;
	}

	@Override
	public void applyOptions(Context context, GlideBuilder builder) {
		super.applyOptions(context, builder);
		// 2 == android.util.Log.VERBOSE
		builder.setLogLevel(2);
	}

	@Override
	public void registerComponents(Context context, Glide glide, Registry registry) {
		// Only the parent's registration runs; no extra loaders or decoders are added here.
		super.registerComponents(context, glide, registry);
	}

}
