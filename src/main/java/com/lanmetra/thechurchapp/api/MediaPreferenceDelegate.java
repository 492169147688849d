package com.lanmetra.thechurchapp.api;

import com.lanmetra.thechurchapp.dataObjects.MediaSet;

/**
 * Chooses between the encodings of a MediaSet.
 */
public interface MediaPreferenceDelegate
{
	/**
	 * True to prefer an M3U8 stream over the other formats of the set.
	 */
	boolean prefersM3u8(MediaSet mediaSet);
}
