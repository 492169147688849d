/*
 * Registers android.sax listeners for the app element's direct children, runs the XML parse, then
 * stores the collected tabs on the structure handler and passes constants and display options to
 * the app instance named by the root's key. The tab listeners share one mutable slot: the tab
 * start makes a new NavigationItem, the child listeners fill it, and the tab end keeps it. Parse
 * errors are rethrown unchecked and leave navigationItems unchanged.
 */
package core;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.google.gson.GsonBuilder;
import com.lanmetra.thechurchapp.ApplicationStructure;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ActionHandler;
import com.lanmetra.thechurchapp.handlers.common.ColorPaletteMapAdapter;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.StringUtils;

import org.xml.sax.Attributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses the XML app structure into ApplicationStructure.navigationItems (the main screen's
 * tabs):
 *
 * <pre>
 * &lt;app key="KEY"&gt;
 *   &lt;displayOptions&gt;{DisplayOptions JSON}&lt;/displayOptions&gt;
 *   &lt;constant name="NAME"&gt;VALUE&lt;/constant&gt;
 *   &lt;tab&gt;&lt;title/&gt;&lt;subtitle/&gt;&lt;icon/&gt;&lt;action&gt;{handler JSON}&lt;/action&gt;...&lt;/tab&gt;
 * &lt;/app&gt;
 * </pre>
 *
 * Display options and constants go to the instance of the app the root names.
 */
public class StructureParser implements ContentParser
{
	private static final String TAG = "StructureParser";

	private String appKey = null;
	private String displayOptionsJson = null;
	private String constantName = null;
	/**
	 * Filled during the parse and handed whole to the app instance; a repeated constant name keeps
	 * the last value.
	 */
	private final Map<String, String> constants = new HashMap<>();

	@Override
	public void parse(String content, ActionHandler handler)
	{
		final ApplicationStructure structure = (ApplicationStructure) handler;
		final List<NavigationItem> items = new ArrayList<>();
		// A one-element array lets the anonymous listeners swap in the current tab, since they can
		// capture only effectively final locals.
		final NavigationItem[] item = new NavigationItem[1];

		RootElement root = new RootElement("app");
		root.setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attributes)
			{
				appKey = attributes.getValue("key");
			}
		});

		// getChild matches only direct children of the root, so elements at other depths are
		// ignored.
		root.getChild("displayOptions").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				displayOptionsJson = body;
			}
		});

		Element constant = root.getChild("constant");
		constant.setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attributes)
			{
				constantName = attributes.getValue("name");
			}
		});
		constant.setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				// A constant without a name attribute is dropped.
				if (constantName != null)
					constants.put(constantName, body.trim());
			}
		});

		Element tab = root.getChild("tab");
		tab.setStartElementListener(new StartElementListener()
		{
			@Override
			public void start(Attributes attributes)
			{
				item[0] = new NavigationItem();
				item[0].actions = new ArrayList<>();
			}
		});
		// requireChild makes the parse fail with a SAX error when a tab has no title, and that
		// error surfaces as the RuntimeException below.
		tab.requireChild("title").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				item[0].title = body.trim();
			}
		});
		tab.getChild("subtitle").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				item[0].subtitle = body.trim();
			}
		});
		tab.getChild("icon").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				item[0].icon = body.trim();
			}
		});
		tab.getChild("action").setEndTextElementListener(new EndTextElementListener()
		{
			@Override
			public void end(String body)
			{
				// An action whose handler name the factory does not know is left out.
				ActionHandler action = ActionHandler.CreateHandler("[" + body.trim() + "]");
				// The factory receives the trimmed body in brackets, so {"a":1} reaches it as the
				// one-element array [{"a":1}]; a null result means it made no handler.
				if (action != null)
					item[0].actions.add(action);
				else
					Log.w(TAG, "Unknown handler in action: " + body);
			}
		});
		// Tabs end in document order, so the list keeps the XML order of the tabs that have a
		// navigation handler.
		tab.setEndElementListener(new EndElementListener()
		{
			@Override
			public void end()
			{
				// A tab without a navigation handler has nothing to show.
				if (item[0].getNavigationHandler() != null)
					items.add(item[0]);
			}
		});

		try
		{
			Xml.parse(content, root.getContentHandler());
		}
		catch (Exception e)
		{
			// Any parse failure, including a missing title, is rethrown unchecked, and the
			// assignment below is skipped.
			throw new RuntimeException(e);
		}

		// The new list replaces the old one even when no tab was kept.
		structure.navigationItems = items;

		// Without an app key nothing reaches an app instance, so the constants and display options
		// are dropped.
		if (StringUtils.isNotEmpty(appKey))
		{
			ApplicationInstance instance = ApplicationInstance.getInstance(appKey);
			instance.setConstants(constants);
			if (StringUtils.isNotBlank(displayOptionsJson))
			{
				// Only fields marked with Expose are read, and colour palette maps go through the
				// registered adapter factory. A blank block leaves the instance's display options
				// as they were.
				instance.displayOptions = new GsonBuilder().excludeFieldsWithoutExposeAnnotation()
						.registerTypeAdapterFactory(ColorPaletteMapAdapter.FACTORY).create()
						.fromJson(displayOptionsJson, DisplayOptions.class);
			}
		}
	}
}
