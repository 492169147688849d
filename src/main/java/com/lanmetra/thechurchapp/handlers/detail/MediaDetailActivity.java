package com.lanmetra.thechurchapp.handlers.detail;

import com.lanmetra.thechurchapp.FullscreenFragmentActivity;

/**
 * Hosts MediaDetailFragment. It is full screen so the poster can sit behind a transparent top bar.
 */
public class MediaDetailActivity extends FullscreenFragmentActivity
{
}
