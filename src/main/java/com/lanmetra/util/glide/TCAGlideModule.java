/*
 * Configures Glide for the whole app. By default every request skips the disk cache and carries
 * the signature from DefaultRequestOption. Image loading goes through custom loaders for GlideUrl
 * and CacheItem models.
 */
package com.lanmetra.util.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;
import com.lanmetra.util.cache.CacheItem;

import java.io.InputStream;

import image.DefaultRequestOption;

public class TCAGlideModule extends AppGlideModule {

	@Override
	public boolean isManifestParsingEnabled(){
		// Returning false stops Glide from also looking for modules declared in the manifest.
		return false;
	}

	@Override
	public void applyOptions(Context context, GlideBuilder builder){
		super.applyOptions(context, builder);

		RequestOptions requestOptions = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.NONE).signature(new DefaultRequestOption()).timeout(0);
		builder.setDefaultRequestOptions(requestOptions);
	}

	@Override
	public void registerComponents(Context context, Glide glide, Registry registry){
		super.registerComponents(context, glide, registry);

		// replace drops Glide's stock GlideUrl-to-stream loaders, so URLs go only through this
		// factory; append adds CacheItem as a new loadable model.
		registry.replace(GlideUrl.class, InputStream.class, new GlideUrlModelLoader.GlideUrlLoaderFactory());
		registry.append(CacheItem.class, InputStream.class, new CacheItemLoader.CacheItemLoaderFactory());
	}
}
