/*
 * Models the home navigation structure. It is a handler fixed to the Home type whose JSON "items"
 * array fills navigationItems; StructureParser parses it and MainActivity shows it. Its Gson
 * builder reads only @Expose fields and routes action handlers through
 * ActionHandlerTypeAdapter.FACTORY. It also hands Gson this object as the deserialization target,
 * so parsing fills the existing instance in place.
 */
package com.lanmetra.thechurchapp;

import android.content.Context;
import android.content.Intent;

import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.lanmetra.thechurchapp.api.ContentParser;
import com.lanmetra.thechurchapp.handlers.common.ActionHandlerTypeAdapter;
import com.lanmetra.thechurchapp.handlers.common.HandlerType;
import com.lanmetra.thechurchapp.handlers.common.NavigationHandler;
import com.lanmetra.thechurchapp.handlers.common.NavigationItem;
import com.lanmetra.util.ApplicationInstance;

import java.lang.reflect.Type;
import java.util.List;

import javax.annotation.Nullable;

import core.StructureParser;

/** The ApplicationStructure is a NavigationHandler subclass that describes the application's navigation structure. It describes the items the nav menu, and the handlers associated with each. */
public class ApplicationStructure extends NavigationHandler
{
	public ApplicationStructure()
	{
		type = HandlerType.Home;
		handlerName = "home";
	}

	@Override
	public boolean hasData()
	{
		return true;
	}

	@Expose
	@SerializedName("items")
	public List<NavigationItem> navigationItems;

	@Override
	public GsonBuilder createBaseGsonBuilder()
	{
		return new GsonBuilder().excludeFieldsWithoutExposeAnnotation().registerTypeAdapterFactory(ActionHandlerTypeAdapter.FACTORY);
	}

	@Override
	public GsonBuilder createGsonBuilder()
	{
		// The instance creator returns this object instead of a new one. Callers keep their
		// reference, and fields such as type and handlerName stay as set unless the JSON supplies
		// them.
		final ApplicationStructure structure = this;
		return createBaseGsonBuilder().registerTypeAdapter(getClass(), new InstanceCreator<ApplicationStructure>()
		{
			@Override
			public ApplicationStructure createInstance(Type type)
			{
				return structure;
			}
		});
	}

	@Override
	@Nullable
	public Intent getIntent(Context context)
	{
		Intent intent = super.getIntent(context);
		if (intent != null)
		{
			// NEW_TASK allows starting from a non-activity context. SINGLE_TOP with CLEAR_TOP
			// reuses a running MainActivity and drops the activities above it instead of stacking
			// a second home screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("appKey", ApplicationInstance.getHomeInstance().getAppKey());
		}
		return intent;
	}

	public boolean hasContent()
	{
		// Empty and null lists both count as no content.
		return navigationItems != null && navigationItems.size() > 0;
	}

	@Override
	public Class<?> getTargetActivityClass()
	{
		return MainActivity.class;
	}

	@Override
	public ContentParser getParser()
	{
		return new StructureParser();
	}

}
