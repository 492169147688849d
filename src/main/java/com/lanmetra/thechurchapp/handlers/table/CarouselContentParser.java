/*
 * Parses carousel item XML into a CarouselContentHandler. SAX listeners are registered on a
 * data/content element tree before parsing. They collect image URLs into a local ImageResourceSet
 * and copy the description text into the handler's body. When the content element closes, the
 * collected URLs become the handler's ImageSet.
 */
package com.lanmetra.thechurchapp.handlers.table;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;
import android.util.Xml;

import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.ImageSet;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.util.ImageResourceSet;
import com.lanmetra.util.ImageResourceSet.ImageDevice;
import com.lanmetra.util.ImageResourceSet.ImageType;
import com.lanmetra.util.StringUtils;

import java.io.ByteArrayInputStream;

public class CarouselContentParser implements ContentParser
{

	@Override
	public void parse(String data, ActionHandler handler)
	{
		// The handler must be a CarouselContentHandler; any other ActionHandler fails this cast
		// with a ClassCastException before any parsing starts.
		final CarouselContentHandler photoDetailHandler = (CarouselContentHandler) handler;
		final ImageResourceSet imageSet = new ImageResourceSet();

		RootElement root = new RootElement("data");
		final Element img = root.getChild("content");

		// An image element with no namespace is stored as the device-neutral variant. The image in
		// the namespaced "double" schema below is stored as the DOUBLE variant of the same set.
		img.getChild("image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				imageSet.addImage(ImageDevice.NONE, ImageType.IMAGE, StringUtils.parseUrl("CarouselContentParser", body));
			}
		}); 
		img.getChild("http://dashboard.thechurchapp.org/platform/feeds/schemas/double/", "image").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				imageSet.addImage(ImageDevice.DOUBLE, ImageType.IMAGE, StringUtils.parseUrl("CarouselContentParser", body));
			}
		});
		img.getChild("description").setEndTextElementListener(new EndTextElementListener() {
			public void end(String body) {
				photoDetailHandler.body = body;
			}
		});
		// This runs when the content element closes, after its children's end-text listeners, so
		// every image variant collected so far goes into the handler's ImageSet.
		img.setEndElementListener(new EndElementListener() {
			public void end() {
				photoDetailHandler.images = ImageSet.CreateFromLegacyResourceSet(imageSet, ImageType.IMAGE);
			}
		});

		// Parse errors are logged and rethrown, so the load fails. The handler keeps whatever fields
		// were set before the failure.
		try {
			final ByteArrayInputStream dataStream = new ByteArrayInputStream(data.getBytes());
			Xml.parse(dataStream, Xml.Encoding.UTF_8, root.getContentHandler());
			Log.i("CarouselContentParser", "Parsed");
			dataStream.close();

		} catch (Exception e) {
			e.printStackTrace();
			Log.e("CarouselContentParser", "Error Parsing Photo Detail XML: "+e.toString());
			throw new RuntimeException(e);
		}
	}
}
