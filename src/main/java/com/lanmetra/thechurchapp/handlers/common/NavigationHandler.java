/*
 * Maps JSON handler names to handler classes, builds handlers by reflection, and gives each one
 * its handler name and normalised feed URI. A handler reaches its screen by travelling as a
 * Parcelable in an intent for its target activity, together with its string extras.
 * NavigationCreator reads it back by first rebuilding the class from its name, so writeToParcel
 * and readFromParcel must stay in step across the whole class chain. Each handler lazily owns one
 * HandlerFragment, which onParseCompleted and loadDataFailed drive once loading ends. Deep-link
 * handlers are either queued for the main screen or opened at once.
 */
package com.lanmetra.thechurchapp.handlers.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.lanmetra.thechurchapp.FragmentHostActivity;
import com.lanmetra.thechurchapp.R;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.dataObjects.Header;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.StringUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of every screen handler. Creates handlers from their JSON "handler" name, builds the intent
 * and fragment of a screen, navigates with an error toast, and keeps the bar styling state.
 */
public class NavigationHandler extends ActionHandler implements Parcelable
{
	public static final String TAG = "NavigationHandler";

	/**
	 * Intent extra that carries the parcelled handler to its target activity.
	 */
	public static final String EXTRA_HANDLER = "navigationHandler";

	/**
	 * Handler name to class name. Classes are loaded by name, so a class that cannot be loaded
	 * gives null like an unknown name. Names are matched without case.
	 */
	private static final HashMap<String, String> HANDLER_CLASSES = new HashMap<>();

	/**
	 * Package prefix shared by most class names in the table below.
	 */
	private static final String H = "com.lanmetra.thechurchapp.handlers.";

	static
	{
		// Names are lowercased on insert, and the lookup trims and lowercases, so " Grid " and
		// "grid" both reach TableHandler. Several names share one class; "audio" and "video"
		// differ only in the constructor createActionHandler picks.
		String[][] names = {
				{ "home", "com.lanmetra.thechurchapp.ApplicationStructure" },
				{ "table", H + "table.TableHandler" },
				{ "grid", H + "table.TableHandler" },
				{ "list", H + "table.TableHandler" },
				{ "carousel", H + "table.CarouselTableHandler" },
				{ "browser", H + "browser.BrowserHandler" },
				{ "internalBrowser", H + "browser.InternalBrowserHandler" },
				{ "externalBrowser", H + "browser.ExternalBrowserHandler" },
				{ "pdf", H + "pdf.PDFHandler" },
				{ "audio", H + "playlist.PlaylistHandler" },
				{ "video", H + "playlist.PlaylistHandler" },
				{ "mediaDetail", H + "detail.MediaDetailHandler" },
				{ "detail", H + "detail.MediaDetailHandler" },
				{ "settings", H + "settings.SettingsHandler" },
				{ "inbox", H + "inbox.InboxHandler" },
				{ "inboxDetail", H + "inbox.InboxDetailHandler" },
				{ "reader", H + "reader.ReaderHandler" },
				{ "rss", H + "rss.RssHandler" },
				{ "notes", H + "notes.NoteListHandler" },
				{ "note", H + "notes.NoteHandler" },
				{ "notification", H + "notification.NotificationHandler" },
				{ "subtabs", H + "subtabs.SubtabsHandler" },
				{ "locations", H + "location.LocationsHandler" },
				{ "phone", H + "system.PhoneHandler" },
				{ "share", H + "sharing.ShareHandler" },
				{ "appUser", H + "user.AppUserHandler" },
				{ "chat", H + "chat.ChatHandler" },
				{ "bible", H + "bible.BibleHandler" },
				{ "blockPage", H + "blockPage.BlockPageHandler" },
				{ "dynamicMedia", H + "dynamicMedia.DynamicMediaHandler" },
				{ "eventDetail", H + "eventDetail.EventDetailHandler" },
				{ "giving", H + "giving.GivingHandler" },
				{ "groups", H + "groups.GroupsHandler" },
				{ "mediaList", H + "mediaList.MediaListHandler" },
				{ "schedule", H + "schedule.ScheduleHandler" },
				{ "search", H + "search.SearchHandler" },
				{ "nativeShell", H + "nativeShell.NativeShellHandler" },
				{ "test", H + "test.TestHandler" },
				{ "authDebug", H + "internal.auth.AuthDebugHandler" },
				{ "authLogin", "com.lanmetra.thechurchapp.auth.AuthLoginHandler" },
				{ "authBrowser", "com.lanmetra.thechurchapp.auth.AuthBrowserHandler" },
				{ "mediaDownloads", H + "playlist.MediaDownloadsHandler" },
		};
		// A name listed twice would keep only its last class, since put replaces the earlier
		// entry.
		for (String[] pair : names)
			HANDLER_CLASSES.put(pair[0].toLowerCase(), pair[1]);
	}

	// -----------------------
	// State read and written by fragments, activities and subclasses
	public HandlerType type = null;

	/**
	 * "dark", "light" or null for the app's own palettes.
	 */
	@Expose
	public String theme = null;

	/**
	 * Set by calling the overridable getDefaultTopBarStyle while fields initialise, which runs
	 * before a subclass's own field initialisers. An override must therefore not depend on those
	 * fields.
	 */
	@Expose
	public BarStyle topBarStyle = getDefaultTopBarStyle();

	/**
	 * Set at run time by BaseActivity.applyTopBarStyle; NONE means unset.
	 */
	public BarStyle customTopBarStyle = BarStyle.NONE;

	@Expose
	public PresentationMode presentationStyle = PresentationMode.DEFAULT;

	public boolean hasMedia = false;

	@Expose
	public Header header = null;

	/**
	 * Cached by getFragment. Subclasses that build their own fragment type store it here too, and
	 * resetFragment clears it.
	 */
	protected HandlerFragment fragment = null;

	private String title = null;
	private String shortUrl = null;
	private boolean isForcedExternal = false;
	/**
	 * String extras that getIntent copies into the launch intent and that travel through the
	 * parcel; setting a key again replaces its value.
	 */
	private final HashMap<String, String> extras = new HashMap<>();

	public NavigationHandler()
	{
		super();
	}

	// -----------------------
	// Fragment and activity

	public HandlerFragment getFragment()
	{
		// Created on first use and reused until resetFragment, so every caller, onParseCompleted
		// and loadDataFailed included, works with the same fragment.
		if (fragment == null)
			fragment = new HandlerFragment(this);
		return fragment;
	}

	public void resetFragment()
	{
		// The next getFragment call builds a new fragment.
		fragment = null;
	}

	public Class<?> getTargetActivityClass()
	{
		// Subclasses may return another activity; returning null makes getIntent return null, and
		// navigate then shows its failure toast.
		return FragmentHostActivity.class;
	}

	/**
	 * Intent for the target activity carrying this handler and its extras; null when the handler
	 * has no target activity.
	 */
	public Intent getIntent(Context context)
	{
		Class<?> target = getTargetActivityClass();
		// No context or no target activity gives null, which navigate turns into the failure
		// toast.
		if (context == null || target == null)
			return null;

		Intent intent = new Intent(context, target);
		// The handler itself travels as a Parcelable and is rebuilt through CREATOR when the extra
		// is read.
		intent.putExtra(EXTRA_HANDLER, this);
		for (Map.Entry<String, String> extra : extras.entrySet())
			intent.putExtra(extra.getKey(), extra.getValue());
		// Starting an activity from a context that is not an Activity, such as the application
		// context, requires a new task.
		if (!(context instanceof Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public BarStyle getDefaultTopBarStyle()
	{
		return BarStyle.DEFAULT;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public Header.HeaderStyle getHeaderStyle()
	{
		return header != null ? header.getStyle() : Header.HeaderStyle.NONE;
	}

	public void setShortUrl(String shortUrl)
	{
		this.shortUrl = shortUrl;
	}

	public String getShortUrl()
	{
		return shortUrl;
	}

	public void setExtra(String key, String value)
	{
		extras.put(key, value);
	}

	public void setExtraWithRootAppAssociation()
	{
		ApplicationInstance root = ApplicationInstance.getRootInstance();
		// Without a root instance no appKey extra is added.
		if (root != null)
			setExtra("appKey", root.appKey);
	}

	public void setExtraWithChatAssociation()
	{
		setExtra("association", "chat");
	}

	/**
	 * Makes the handler open in its own activity even when it is shown from inside another
	 * screen (buttons).
	 */
	public void forceExternal()
	{
		isForcedExternal = true;
	}

	public boolean isForcedExternal()
	{
		return isForcedExternal;
	}

	@Override
	protected void onParseCompleted()
	{
		super.onParseCompleted();

		// The base getFragment builds the fragment when none exists yet, so a finished parse
		// always has a fragment to update.
		HandlerFragment handlerFragment = getFragment();
		if (handlerFragment != null)
		{
			// Content is built only once the fragment has its views; onStart builds it otherwise.
			if (handlerFragment.getActivity() != null && handlerFragment.getView() != null)
				handlerFragment.initializeContent();
			// showContent runs whether or not the content was built here.
			handlerFragment.showContent();
		}
	}

	@Override
	public void loadDataFailed(LoadFailureReason reason)
	{
		super.loadDataFailed(reason);

		// The failure reason goes to the fragment, which is created first if needed.
		HandlerFragment handlerFragment = getFragment();
		if (handlerFragment != null)
			handlerFragment.showError(reason);
	}

	// -----------------------
	// Navigation

	public void navigate(Context context)
	{
		// Uses the generic unavailable-content message and adds no intent flags.
		navigate(context, R.string.error_content_is_unavailable, 0);
	}

	/**
	 * Starts the target activity with this handler. Without an intent a toast shows the failure
	 * message (0 = none).
	 */
	public void navigate(Context context, int failureMessageId, int intentFlags)
	{
		// Without a context there is nothing to start an activity or show a toast with.
		if (context == null)
			return;

		Intent intent = getIntent(context);
		if (intent == null)
		{
			if (failureMessageId != 0)
				Toast.makeText(context, context.getString(failureMessageId), Toast.LENGTH_SHORT).show();
			return;
		}

		// addFlags ORs these flags with the ones getIntent set, so FLAG_ACTIVITY_NEW_TASK stays
		// when it was added; 0 changes nothing.
		intent.addFlags(intentFlags);
		context.startActivity(intent);
	}

	public static void navigate(String handlerName, String url, Context context)
	{
		// An unknown name, or a name whose class is not a NavigationHandler, gives null; then
		// nothing happens and no toast is shown.
		navigate(CreateHandler(handlerName, url), context);
	}

	public static void navigate(NavigationHandler handler, Context context)
	{
		if (handler != null)
			handler.navigate(context);
	}

	public static void navigateOrShowError(NavigationHandler handler, Context context)
	{
		navigateOrShowError(handler, context, R.string.error_content_is_unavailable, 0);
	}

	public static void navigateOrShowError(NavigationHandler handler, Context context, int failureMessageId, int intentFlags)
	{
		// Unlike the static navigate, a null handler still shows the failure toast unless the id
		// is 0; a null context shows nothing.
		if (context == null)
			return;

		if (handler != null)
			handler.navigate(context, failureMessageId, intentFlags);
		else if (failureMessageId != 0)
			Toast.makeText(context, context.getString(failureMessageId), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Navigation handlers open their screen. Any other handler is shown by the given fragment on
	 * top of the current activity's content.
	 */
	public static void navigateOrShowError(ActionHandler handler, Context context, Fragment fragment, ActionHandlerListener listener)
	{
		// A NavigationHandler with a context opens its screen. Any other non-null handler is shown
		// by adding the fragment over android.R.id.content of a FragmentActivity context, and
		// commitAllowingStateLoss lets that go through even after the activity saved its state.
		// Everything else, a null handler included, reports the unavailable-content error.
		if (handler instanceof NavigationHandler && context != null)
		{
			((NavigationHandler) handler).navigate(context);
			// onSuccess follows the call to navigate even when navigate falls back to its own
			// failure toast.
			if (listener != null)
				listener.onSuccess();
		}
		else if (handler != null && fragment != null && context instanceof FragmentActivity)
		{
			((FragmentActivity) context).getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment).commitAllowingStateLoss();
			if (listener != null)
				listener.onSuccess();
		}
		else
		{
			// With no context there is no message: the listener gets onError(null) and no toast is
			// shown.
			String message = context != null ? context.getString(R.string.error_content_is_unavailable) : null;
			if (context != null)
				Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
			if (listener != null)
				listener.onError(message);
		}
	}

	public static void loadHandler(String tag, NavigationHandler handler, Context context)
	{
		// Logs the handler name, or null, then navigates with the default failure message.
		Log.d(tag, "Loading handler " + (handler != null ? handler.getHandlerName() : null));
		navigateOrShowError(handler, context);
	}

	/**
	 * Queues deep-link handlers for the main screen, which runs them once it is shown. A handler
	 * that must not pop to the main tabs is opened from the current screen instead.
	 */
	public static void queueSapHandlers(List<? extends ActionHandler> handlers)
	{
		if (handlers == null || handlers.isEmpty())
			return;

		// A single handler that must not pop to the main tabs switches the whole batch to direct
		// opening; null entries don't count. For example, with [A pops, B does not], both A and B
		// open from the current screen and nothing is queued.
		boolean popToMainTabs = true;
		for (ActionHandler handler : handlers)
		{
			if (handler != null && !handler.shouldPopToMainTabsBeforeDeepLink())
				popToMainTabs = false;
		}

		if (popToMainTabs)
		{
			// The whole list is queued, nulls and non-navigation handlers included. getIntent adds
			// FLAG_ACTIVITY_NEW_TASK for the home screen when that context is not an Activity.
			TheChurchApp.pendingRequests.addAll(handlers);
			navigate("home", null, TheChurchApp.getAppContext());
		}
		else
		{
			// In this branch non-navigation handlers are skipped, and a null current context makes
			// each navigate return without doing anything.
			Context context = TheChurchApp.getCurrentContext();
			for (ActionHandler handler : handlers)
			{
				if (handler instanceof NavigationHandler)
					((NavigationHandler) handler).navigate(context);
			}
		}
	}

	public static List<ActionHandler> getSapHandlersFromUri(Uri uri)
	{
		// A null uri gives a new empty list rather than null.
		if (uri == null)
			return new ArrayList<>();
		return createSapActionItems(uri);
	}

	/**
	 * The handler of a notification's intent: the first navigation handler of its "actions" JSON.
	 */
	public static NavigationHandler getSapHandlerFromIntent(Intent intent)
	{
		// The JSON string sits in the intent's "actions" extra; a missing or empty one gives null.
		String actions = intent != null ? intent.getStringExtra("actions") : null;
		if (!StringUtils.isNotEmpty(actions))
			return null;

		// Non-navigation handlers among the actions are skipped, and only the first navigation
		// handler is returned.
		for (ActionHandler handler : createSapActionItemsFromJsonString(actions))
		{
			if (handler instanceof NavigationHandler)
				return (NavigationHandler) handler;
		}
		return null;
	}

	public static boolean isPDF(Uri uri)
	{
		// Only the path is checked, ignoring case, so a query string doesn't count:
		// "/files/Guide.PDF?v=2" has path "/files/Guide.PDF" and is a PDF.
		String path = uri != null ? uri.getPath() : null;
		return path != null && path.toLowerCase().endsWith(".pdf");
	}

	// -----------------------
	// Factory

	/**
	 * Builds the handler named by the object's "handler" key with its "url"; null for an unknown
	 * name.
	 */
	public static ActionHandler CreateHandler(JsonObject jObj)
	{
		if (jObj == null)
			return null;

		String handlerName = StringUtils.getJsonString(jObj, JSON_KEY_HANDLER);
		String url = StringUtils.getJsonString(jObj, JSON_KEY_URL);
		// The raw "url" value is parsed and normalised before the handler gets it; with no url the
		// feed URI is null.
		Uri feedUri = url != null ? NetworkUtils.normalizeUri(Uri.parse(url)) : null;
		// The result may be any ActionHandler, whereas the other CreateHandler overloads return
		// only NavigationHandlers.
		return createActionHandler(handlerName, feedUri);
	}

	public static NavigationHandler CreateHandler(String handlerName, String url)
	{
		return CreateHandler(handlerName, url != null ? Uri.parse(url) : null);
	}

	public static NavigationHandler CreateHandler(String handlerName, URL url)
	{
		return CreateHandler(handlerName, url != null ? Uri.parse(url.toString()) : null);
	}

	public static NavigationHandler CreateHandler(String handlerName, Uri uri)
	{
		ActionHandler handler = createActionHandler(handlerName, uri != null ? NetworkUtils.normalizeUri(uri) : null);
		// A known name whose class is not a NavigationHandler gives null here.
		return handler instanceof NavigationHandler ? (NavigationHandler) handler : null;
	}

	private static ActionHandler createActionHandler(String handlerName, Uri feedUri)
	{
		if (handlerName == null)
			return null;

		// The trimmed name is both the lookup key and the stored handler name, so " rss " becomes
		// "rss" while "RSS" keeps its case.
		String name = handlerName.trim();
		String className = HANDLER_CLASSES.get(name.toLowerCase());
		if (className == null)
			return null;

		ActionHandler handler;
		try
		{
			Class<?> handlerClass = Class.forName(className);
			// Only "video" uses the constructor that takes a HandlerType, passing PlayVideo;
			// "audio" builds the same class with no arguments. A class lacking the needed
			// constructor yields null.
			if ("video".equalsIgnoreCase(name))
				handler = (ActionHandler) handlerClass.getConstructor(HandlerType.class).newInstance(HandlerType.PlayVideo);
			else
				handler = (ActionHandler) handlerClass.getConstructor().newInstance();
		}
		catch (Exception | LinkageError e)
		{
			// LinkageError is caught along with exceptions, so a class that fails to load or
			// initialise also yields null, after a warning.
			Log.w(TAG, "No handler for \"" + name + "\": " + e);
			return null;
		}

		// Name and feed URI are set after construction and replace anything a constructor set.
		handler.setHandlerName(name);
		handler.setFeedUri(feedUri);
		return handler;
	}

	// -----------------------
	// Parcel

	@Override
	public void readFromParcel(Parcel parcel)
	{
		super.readFromParcel(parcel);

		// MUST read in the order writeToParcel writes
		String typeName = parcel.readString();
		// Each enum is written with name() or as null and read back with valueOf, so a null comes
		// back as null; topBarStyle and presentationStyle work the same way.
		this.type = typeName != null ? HandlerType.valueOf(typeName) : null;
		this.theme = parcel.readString();
		String topBar = parcel.readString();
		this.topBarStyle = topBar != null ? BarStyle.valueOf(topBar) : null;
		// No null check is needed here, because writeToParcel always writes a name and replaces
		// null with NONE.
		this.customTopBarStyle = BarStyle.valueOf(parcel.readString());
		String presentation = parcel.readString();
		this.presentationStyle = presentation != null ? PresentationMode.valueOf(presentation) : null;
		// Booleans travel as ints, with 1 meaning true.
		this.hasMedia = parcel.readInt() == 1;
		this.title = parcel.readString();
		this.shortUrl = parcel.readString();
		this.isForcedExternal = parcel.readInt() == 1;
		// Extras are cleared first so a reused handler keeps no old keys; the count written before
		// the pairs says how many key and value reads follow.
		this.extras.clear();
		int extraCount = parcel.readInt();
		for (int i = 0; i < extraCount; i++)
			this.extras.put(parcel.readString(), parcel.readString());
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		// Subclasses append their own fields after this class's, as InboxDetailHandler does with
		// its JSON.
		super.writeToParcel(parcel, flags);

		parcel.writeString(type != null ? type.name() : null);
		parcel.writeString(theme);
		parcel.writeString(topBarStyle != null ? topBarStyle.name() : null);
		parcel.writeString((customTopBarStyle != null ? customTopBarStyle : BarStyle.NONE).name());
		parcel.writeString(presentationStyle != null ? presentationStyle.name() : null);
		parcel.writeInt(hasMedia ? 1 : 0);
		parcel.writeString(title);
		parcel.writeString(shortUrl);
		parcel.writeInt(isForcedExternal ? 1 : 0);
		// The count goes before the pairs so readFromParcel knows how many to read; map order
		// doesn't matter, since the pairs go back into a map.
		parcel.writeInt(extras.size());
		for (Map.Entry<String, String> extra : extras.entrySet())
		{
			parcel.writeString(extra.getKey());
			parcel.writeString(extra.getValue());
		}
	}

	/**
	 * Reads the handler name and URL that ActionHandler.writeToParcel writes first, creates the
	 * handler by name, then lets it read the rest.
	 */
	public static class NavigationCreator implements Parcelable.Creator<NavigationHandler>
	{
		public NavigationCreator()
		{
		}

		@Override
		public NavigationHandler createFromParcel(Parcel in)
		{
			String handlerName = in.readString();
			String url = in.readString();
			NavigationHandler handler = CreateHandler(handlerName, url != null ? Uri.parse(url) : null);
			// An unknown name or a class that can't be loaded still yields a plain
			// NavigationHandler, so reading can go on. Its URL is only parsed, without the
			// normalisation CreateHandler applies.
			if (handler == null)
			{
				handler = new NavigationHandler();
				handler.setHandlerName(handlerName);
				handler.setFeedUri(url != null ? Uri.parse(url) : null);
			}
			// Runs the rebuilt class's own override, so subclass fields are read back in the order
			// that class wrote them.
			handler.readFromParcel(in);
			return handler;
		}

		@Override
		public NavigationHandler[] newArray(int size)
		{
			return new NavigationHandler[size];
		}
	}

	/**
	 * Parcel looks this field up by the name CREATOR when unparcelling.
	 */
	public static final Parcelable.Creator<NavigationHandler> CREATOR = new NavigationCreator();

    /**
     * Whether the app's own listeners handle sign-in for this handler; React Native handlers do it in JavaScript.
     */
    public boolean usesNativeAuthListeners() {
        return true;
    }
}
