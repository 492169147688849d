/*
 * Data holder filled by CarouselContentParser. CarouselTableHandler finds it among a row's actions
 * and loads it for that row's carousel page.
 */
package com.lanmetra.thechurchapp.handlers.table;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ContentHandler;

/**
 * Content of one carousel item: its images and body text, read from XML by CarouselContentParser.
 */
public class CarouselContentHandler extends ContentHandler {
	public ImageSet images;

	public String body;

	@Override
	public ContentParser getParser() {
		return new CarouselContentParser();
	}
}
