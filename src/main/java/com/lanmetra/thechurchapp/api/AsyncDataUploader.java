/*
 * Keeps a persistent queue of HTTP uploads, sends them with auth headers, and retries retryable
 * items later. Callers go through upload, queueItem or the metric methods. uploadItem sends an
 * item at once when online, and otherwise queues it if it has a queueId. While its request runs,
 * each QueueItem.transmit records itself in transmitData and removes itself in the response,
 * cancel and error callbacks, so the constructor can move leftovers back into the queue at the
 * next start. Failures re-enter the queue through onUploadFailed; auth errors first start a
 * provider login, and the broadcast receiver flushes the queue with transmitQueuedItems when that
 * login succeeds.
 */
package com.lanmetra.thechurchapp.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.PowerManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.reflect.TypeToken;
import com.lanmetra.thechurchapp.TheChurchApp;
import com.lanmetra.thechurchapp.auth.AuthProvider;
import com.lanmetra.thechurchapp.dataObjects.MetricData;
import com.lanmetra.thechurchapp.dataObjects.MetricsRequestData;
import com.lanmetra.util.AnalyticsTracker;
import com.lanmetra.util.ApplicationInstance;
import com.lanmetra.util.DeviceUtils;
import com.lanmetra.util.EnvironmentLoader;
import com.lanmetra.util.EventTracker;
import com.lanmetra.util.Utils;
import com.lanmetra.util.NetworkUtils;
import com.lanmetra.util.StringUtils;
import com.lanmetra.util.UriHelper;

import http.HttpCallback;
import http.HttpHeader;
import http.HttpUrlOptions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A one-constant enum, so INSTANCE is the single uploader and the constructor runs when the enum
 * class is first used.
 */
public enum AsyncDataUploader {
	INSTANCE;

	private static final String																															TAG												= "AsyncDataUploader";
	private static final String																															ASYNC_DATA_QUEUE									= "AsyncDataQueue";
	private static final String																															ASYNC_TRANSMIT_DATA									= "AsyncTransmitData";

	/**
	 * No-backup preference keys that hold the last reported value of each device status metric,
	 * read by queueMetricIfChanged.
	 */
	private static final String																															KEY_SAVED_STATUS_NOTIFICATION_PERMISSION			= "saved_status_notification_permission";
	private static final String																															KEY_SAVED_STATUS_POWER_SAVER_MODE					= "saved_status_power_saver_mode";
	private static final String																															KEY_SAVED_STATUS_RESTRICT_BACKGROUND				= "saved_status_restrict_background";

	private static final String																															STATUS_ENABLED										= "enabled";
	private static final String																															STATUS_DISABLED										= "disabled";
	private static final String																															STATUS_WHITELISTED									= "whitelisted";

	private ArrayList<QueueItem>																														queue;

	/**
	 * Requests in flight keyed by queueId, persisted under ASYNC_TRANSMIT_DATA; an entry still
	 * here when the process ends is moved back into the queue by the constructor.
	 */
	private HashMap<String, QueueItem>																													transmitData;

	/**
	 * Handles local "authProviderEvent" broadcasts, and acts only on those whose "hash_code" extra
	 * equals the hashCode of the current stack's default provider; a missing extra reads as -1.
	 */
	private BroadcastReceiver																															AUTH_PROVIDER_RECEIVER								= new BroadcastReceiver() {
																																															@Override
																																															public void onReceive(
																																																	Context context,
																																																	Intent intent) {
																																																AuthProvider primaryProvider = EnvironmentLoader.shared
																																																		.getStackManager()
																																																		.getCurrent()
																																																		.getAuthManager()
																																																		.getDefaultProvider();

																																																int providerHashCode = intent
																																																		.getIntExtra(
																																																				"hash_code",
																																																				-1);
																																																if (primaryProvider != null
																																																		&& primaryProvider
																																																				.hashCode() == providerHashCode) {
																																																	AuthProvider.EventType eventType = (AuthProvider.EventType) intent
																																																			.getSerializableExtra("eventType");
																																																	// On FINISHED the receiver is removed first, so
																																																	// later events are ignored until retryWithAuth
																																																	// registers it again; success flushes the queue, and
																																																	// failure is only tracked.
																																																	if (eventType == AuthProvider.EventType.FINISHED) {
																																																			unregisterAuthReceiver();

																																																			boolean success = intent
																																																					.getBooleanExtra(
																																																							"success",
																																																							false);
																																																			if (success) {
																																																				transmitQueuedItems();
																																																			} else {
																																																				AnalyticsTracker.INSTANCE
																																																						.trackEvent(
																																																								"uploader_error",
																																																								new HashMap<String, Object>() {
																																																									{
																																																										put("error_description",
																																																												"Failed to refresh auth credentials");
																																																									}
																																																								});
																																																			}
																																																	}
																																																}
																																															}
																																														};

	/**
	 * Loads both stores; a missing preference gives a null string, for which Gson returns null,
	 * and each null is replaced by an empty collection.
	 */
	AsyncDataUploader() {
		loadQueue();

		if (queue == null) {
			queue = new ArrayList<QueueItem>();
		}

		loadTransmitData();

		if (transmitData == null) {
			transmitData = new HashMap<String, AsyncDataUploader.QueueItem>();
		}

		// Items still in transmitData were sent but got no response before the last exit, so they
		// are appended to the queue without merging by queueId, and both stores are rewritten.
		if (!transmitData.isEmpty()) {
			for (QueueItem item : transmitData.values()) {
				queue.add(item);
			}

			transmitData.clear();

			saveTransmitData();
			saveQueue();
		}
	}

	public static class QueueItem {
		@Expose public String		url;

		@Expose public String		method;

		@Expose public String		authId;

		@Expose public String		body;

		@Expose public String		queueId;

		@Expose public long			timestamp;

		@Expose public boolean		addDeviceOsHeader;

		/**
		 * Only a retryable item with a non-empty queueId is queued again by onUploadFailed.
		 */
		@Expose public boolean		retryable	= true;

		public QueueItemListener	listener;

		/**
		 * Set on the first auth failure, so retryWithAuth starts a login and reports a failure at
		 * most once per item object.
		 */
		private boolean				authRequested;
		/**
		 * Whether the last transmit carried an authorization header; it is reported with each
		 * failure.
		 */
		private boolean				hadAuthorization;

		public QueueItem() {

		}

		/**
		 * Always a POST stamped with the current time; authId stays null, so an auth error on such
		 * an item fails normally without a login.
		 */
		public QueueItem(String url, String body, String queueId, boolean retryable,
				boolean addDeviceOsHeader) {
			this.url = url;
			this.method = "POST";
			this.body = body;
			this.queueId = queueId;
			this.retryable = retryable;
			this.timestamp = System.currentTimeMillis();
			this.addDeviceOsHeader = addDeviceOsHeader;
		}

		/**
		 * Starts a login with the provider matching authId, passing the provider ids from the
		 * failed response, then reports the failure so a retryable item waits in the queue.
		 */
		private void retryWithAuth(List<String> requestedProviders, final int errorCode) {
			if (!authRequested) {
				authRequested = true;

				AuthProvider provider = EnvironmentLoader.shared.getStackManager().getCurrent()
						.getAuthManager().getAuthProvider(authId);
				if (provider != null) {
					getInstance().registerAuthReceiver();

					// The receiver is registered whenever a provider is found, but the login is
					// started only when the app user holds a token.
					if (ApplicationInstance.getCurrentInstance().getAppUser().getSapToken() != null) {
						provider.login(null, requestedProviders, false, null,
								EnvironmentLoader.shared.getStackManager().getCurrent());
					}
				}

				// The failure is reported with or without a provider: a retryable item with a
				// queueId is queued, and sent again when FINISHED arrives with success or at the
				// next flush.
				onUploadFailed(null, errorCode, null);
			}
		}

		/**
		 * Either queues the item for a later flush or, when it can't be retried, hands the
		 * response bytes to the listener; both cases are tracked and logged.
		 */
		public void onUploadFailed(byte[] data, final int errorCode, Exception x) {
			boolean willRetry = false;

			if (StringUtils.isNotEmpty(queueId) && retryable) {
				// If no cache ID, then this is not data that can be retried.
				// queue the item.
				getInstance().queueItem(this);
				willRetry = true;
			} else {
				if (listener != null) {

					listener.onQueueItemFailed(this, data);
				}
			}

			// The exception message takes precedence over the code; with no exception, code 401
			// gives "401", while onError passes code 0 together with its exception.
			final String finalErrorDescription;
			if (x != null) {
				finalErrorDescription = x.getLocalizedMessage();
			} else {
				finalErrorDescription = String.format(Locale.US, "%d", errorCode);
			}

			final boolean finalWillRetry = willRetry;
			AnalyticsTracker.INSTANCE.trackEvent("uploader_error", new HashMap<String, Object>() {
				{
					put("error_code", errorCode);
					put("error_description", finalErrorDescription);
					put("url", url);
					put("method", method == null ? "" : method);
					put("queue_id", queueId != null ? queueId : "");
					put("will_retry", finalWillRetry);
					put("request_had_authorization", hadAuthorization);
				}
			});

			EventTracker.logEvent(TAG,
					String.format("Failed in uploading to: %s, reason: %s, will retry: %s", url,
							finalErrorDescription, willRetry ? "yes" : "no"));
		}

		/**
		 * Sends the request through a downloader; when body is null and the method is not DELETE,
		 * nothing is sent and no callback or listener runs.
		 */
		public void transmit() {
			if (body != null || ("DELETE").equals(method)) {
				HttpUrlOptions requestOptions = new HttpUrlOptions();
				requestOptions.useCache = false;
				requestOptions.contentType = "application/json";
				requestOptions.method = this.method;
				requestOptions.body = body != null ? body.getBytes() : null;
				if (body != null) {
					EventTracker.logEvent(TAG, "Uploading: " + body);
				}

				AuthProvider dataServiceAuthProvider = EnvironmentLoader.shared.getStackManager()
						.getCurrent().getAuthManager().getAuthProvider(authId);

				// Service headers from the authId provider apply only to URLs that provider
				// allows; the user authorization header from the base instance's default provider
				// is then added to whatever list is there, which may be null.
				if (dataServiceAuthProvider != null && dataServiceAuthProvider.isUrlAllowed(url)) {
					requestOptions.headers = dataServiceAuthProvider.getHeaders();
				}

				AuthProvider userAuthProvider = EnvironmentLoader.shared.getStackManager().getBaseInstance()
						.getAuthManager().getDefaultProvider();
				if (userAuthProvider != null && userAuthProvider.isUrlAllowed(url)) {
					requestOptions.headers = TheChurchApp
							.addAuthorizationHeader(requestOptions.headers);
				}

				// Add the device OS header when requested and running on Android Auto.
				if (addDeviceOsHeader && DeviceUtils.isAndroidAuto) {
					HttpHeader osHeader = new HttpHeader("sap-device-os", "android_auto");
					// A new list is built so the list returned by getHeaders is not
					// appended to.
					ArrayList<HttpHeader> headers = new ArrayList<HttpHeader>();
					List<HttpHeader> existingHeaders = requestOptions.headers;
					if (existingHeaders != null) {
						headers.addAll(existingHeaders);
					}

					headers.add(osHeader);

					requestOptions.headers = headers;
				}
				hadAuthorization = TheChurchApp.hasAuthorizationHeader(requestOptions.headers);

				// Recorded before the request starts and removed in each of the three callbacks;
				// an item with an empty queueId is never recorded, so it cannot be recovered at
				// the next start.
				if (StringUtils.isNotEmpty(queueId)) {
					getInstance().getTransmitData().put(queueId, this);
					getInstance().saveTransmitData();
				}

				EnvironmentLoader.createDownloader(new HttpCallback() {
					@Override
					public void onResponse(byte[] output, int statusCode,
							Map<String, List<String>> headerFields, boolean cacheHit,
							boolean notModified) {
						if (StringUtils.isNotEmpty(queueId)) {
							getInstance().getTransmitData().remove(queueId);
							getInstance().saveTransmitData();
						}

						if (UriHelper.isErrorStatus(statusCode)) {
							// An auth error on an item with authId goes to retryWithAuth; the
							// header value "a,b" becomes the list [a, b], and with no header the
							// list is null. The return skips onUploadFailed here, because
							// retryWithAuth reports only the item's first auth failure.
							if (UriHelper.isAuthErrorStatus(statusCode)) {
								if (authId != null) {
									List<String> providers = null;
									String providerIds = Utils.getHeader(
											"sap_login_provider_ids", headerFields);
									if (StringUtils.isNotEmpty(providerIds)) {
										providers = Arrays.asList(providerIds.split(","));
									}

									retryWithAuth(providers, statusCode);
									return;
								}
							}
							// Other error statuses, and auth errors on items without authId, are
							// reported as ordinary failures.
							onUploadFailed(output, statusCode, null);
						} else {
							EventTracker.logEvent(TAG,
									"Succeeded in uploading to: " + url);

							if (listener != null) {
								listener.onQueueItemComplete(QueueItem.this, output);
							}
						}
					}

					@Override
					public void onCancelled() {
						// A cancelled request is only removed from transmitData, with no failure
						// report and no listener call.
						if (StringUtils.isNotEmpty(queueId)) {
							getInstance().getTransmitData().remove(queueId);
							getInstance().saveTransmitData();
						}
					}

					@Override
					public void onError(Exception x) {
						if (StringUtils.isNotEmpty(queueId)) {
							getInstance().getTransmitData().remove(queueId);
							getInstance().saveTransmitData();
						}

						onUploadFailed(null, 0, x);
					}
				}).download(url, null, requestOptions);
			}
		}

		/**
		 * onQueueItemComplete gets the response bytes on success; onQueueItemFailed is called only
		 * for failures that will not be retried.
		 */
		public interface QueueItemListener {
			void onQueueItemComplete(QueueItem queueItem, byte[] output);

			void onQueueItemFailed(QueueItem queueItem, byte[] data);
		}
	}

	public static AsyncDataUploader getInstance() {
		return INSTANCE;
	}

	/**
	 * Get the local queue of items to transmit.
	 */
	public ArrayList<QueueItem> getQueue() {
		return queue;
	}

	public HashMap<String, QueueItem> getTransmitData() {
		return transmitData;
	}

	/**
	 * A parse failure is tracked and leaves queue null, which the constructor then replaces with
	 * an empty list.
	 */
	@SuppressWarnings("serial")
	private void loadQueue() {
		SharedPreferences prefs = TheChurchApp.getDefaultPreferences();

		String savedQueue = prefs.getString(ASYNC_DATA_QUEUE, null);

		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

		Type type = new TypeToken<ArrayList<QueueItem>>() {
		}.getType();

		try {
			queue = gson.fromJson(savedQueue, type);
		} catch (final Exception e) {
			AnalyticsTracker.INSTANCE.trackEvent("uploader_error_loadqueue",
					new HashMap<String, Object>() {
						{
							String errorDescription = ((e != null && e.getLocalizedMessage() != null) ? e
									.getLocalizedMessage() : "");
							put("error_description", errorDescription);
						}
					});
		}
	}

	private void loadTransmitData() {
		SharedPreferences prefs = TheChurchApp.getDefaultPreferences();

		String savedTransmitData = prefs.getString(ASYNC_TRANSMIT_DATA, null);

		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

		Type type = new TypeToken<HashMap<String, QueueItem>>() {
		}.getType();

		transmitData = gson.fromJson(savedTransmitData, type);
	}

	private void registerAuthReceiver() {
		LocalBroadcastManager
				.getInstance(TheChurchApp.getAppContext())
				.registerReceiver(
						AUTH_PROVIDER_RECEIVER,
						new IntentFilter("authProviderEvent"));
	}


	/**
	 * commit writes synchronously, so the stored queue matches memory when this returns.
	 */
	private void saveQueue() {
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		String json = gson.toJson(queue);

		SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
		editor.putString(ASYNC_DATA_QUEUE, json);
		editor.commit();
	}

	private void saveTransmitData() {
		Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
		String json = gson.toJson(transmitData);

		SharedPreferences.Editor editor = TheChurchApp.getDefaultPreferences().edit();
		editor.putString(ASYNC_TRANSMIT_DATA, json);
		editor.commit();
	}

	/**
	 * Returns early only when the device is offline and nothing is in flight; otherwise every
	 * queued item is handed to transmit, and the queue is emptied and saved. Items whose send
	 * fails and can be retried come back through onUploadFailed.
	 */
	public static void transmitQueuedItems() {
		if (!NetworkUtils.isNetworkAvailable() && getInstance().getTransmitData().isEmpty()) {
			// Offline with no transmission pending: keep the queue as it is.
			return;
		}

		ArrayList<QueueItem> queue = getInstance().queue;
		for (QueueItem item : queue) {
			item.transmit();
		}

		queue.clear();
		getInstance().saveQueue();
	}

	private void unregisterAuthReceiver() {
		LocalBroadcastManager.getInstance(TheChurchApp.getAppContext()).unregisterReceiver(
				AUTH_PROVIDER_RECEIVER);
	}

	/**
	 * A null url is ignored; id becomes the queueId that is used for merging, persistence and
	 * retry.
	 */
	public static void upload(String url, String body, String id, boolean retryable,
			boolean addDeviceOsHeader) {
		if (url != null) {
			getInstance().uploadItem(new QueueItem(url, body, id, retryable, addDeviceOsHeader));
		}
	}

	/**
	 * Online, the item is sent at once after one older queued copy with the same queueId is
	 * removed. Offline, it is queued only when queueId is non-null (an empty string counts) and is
	 * otherwise dropped.
	 */
	private void uploadItem(QueueItem item) {
		if (queue == null) {
			queue = new ArrayList<QueueItem>();
		}

		if (NetworkUtils.isNetworkAvailable()) {
			if (StringUtils.isNotEmpty(item.queueId)) {
				// This item needs to exist only once in the queue. Remove any
				// older versions.
				for (int i = queue.size() - 1; i >= 0; --i) {
					QueueItem queuedItem = queue.get(i);

					if (queuedItem.queueId != null
							&& queuedItem.queueId.equals(item.queueId)) {
						// Scanning from the end, the first same-id entry with an older timestamp
						// is removed; if the matching entry is newer or equal, it is kept and the
						// new item is still sent.
						if (queuedItem.timestamp < item.timestamp) {
							// Remove older item.
							queue.remove(i);
							break;
						}
					}
				}
			}

			item.transmit();
		} else if (item.queueId != null) {
			queueItem(item);

		}
	}

	////////////////////////////////////////////////////////////////////////
	//
	// # region Public Methods
	//
	/////////////////////////////////////////////////////////////////////////

	public void queueItem(AsyncDataUploader.QueueItem item) {
		if (item == null) {
			return;
		}

		// If queueID is present, query the queue to see if there is an existing
		// QueueItem for this queueID. If so, update that instead of creating a
		// new one.
		boolean exists = false;

		// A newer item overwrites the url, body, retryable and timestamp of the queued one, which
		// keeps its method, authId and addDeviceOsHeader; an older item changes nothing. An item
		// with a null queueId never matches and is always appended.
		for (AsyncDataUploader.QueueItem queueItem : queue) {
			if (queueItem.queueId != null && queueItem.queueId.equals(item.queueId)) {
				if (queueItem.timestamp < item.timestamp) {
					queueItem.url = item.url;
					queueItem.body = item.body;
					queueItem.retryable = item.retryable;
					queueItem.timestamp = item.timestamp;
				}

				exists = true;
				break;
			}
		}

		if (!exists) {
			queue.add(item);
		}

		// The queue is saved even when the item changed nothing.
		this.saveQueue();
	}

	/**
	 * Adds the metric to the queued item with queueId "metrics", creating that item if needed;
	 * returns false only when neither url nor the "metrics_url" constant is non-empty.
	 */
	public boolean queueMetric(MetricData data, String url) {
		// Use the provided URL, or fall back to the default metrics URL if any.
		if (!StringUtils.isNotEmpty(url)) {
			url = ApplicationInstance.getRootInstance().getConstant("metrics_url");
		}

		if (!StringUtils.isNotEmpty(url)) {
			return false;
		}

		// This should append to an existing metrics queue item, if there is one.
		for (AsyncDataUploader.QueueItem queueItem : getQueue()) {
			if ("metrics".equals(queueItem.queueId)) {
				MetricsRequestData requestData = new MetricsRequestData();
				requestData.parseJson(queueItem.body);
				requestData.addMetric(data);
				queueItem.body = requestData.toJson();
				queueItem.url = url;
				this.saveQueue();

				return true;
			}
		}

		MetricsRequestData requestData = new MetricsRequestData();
		requestData.addMetric(data);
		String body = requestData.toJson();

		AsyncDataUploader.QueueItem item = new AsyncDataUploader.QueueItem();
		AuthProvider authProvider = EnvironmentLoader.shared.getStackManager().getBaseInstance()
				.getAuthManager().getDefaultProvider();
		// authId comes from the base instance's default provider, so an auth error on this item
		// can start a login and retry.
		item.authId = (authProvider == null ? null : authProvider.authProviderId);

		item.body = body;
		item.queueId = "metrics";
		item.method = "POST";
		item.url = url;
		item.retryable = true;

		queueItem(item);

		return true;
	}

	/**
	 * Queues the metric only when its action differs from the action stored under previousValueKey
	 * in no-backup preferences; null data returns false. The new action is stored before queueing,
	 * so it stays recorded even if queueMetric returns false.
	 */
	public boolean queueMetricIfChanged(MetricData data, String previousValueKey) {
		if (data == null) {
			return false;
		}

		String savedAction = TheChurchApp.getNoBackupPreferences().getString(
				previousValueKey, null);
		if (savedAction == null || !savedAction.equals(data.action)) {
			SharedPreferences.Editor editor = TheChurchApp.getNoBackupPreferences().edit();
			editor.putString(previousValueKey, data.action).commit();

			return queueMetric(data, null);
		}

		return false;
	}

	/**
	 * Queues each of up to three status metrics that changed since its last report and flushes
	 * once if any was queued; does nothing when ApiConfig has an SDK instance.
	 */
	public void uploadDeviceStatusMetrics() {
		if (ApiConfig.getSdkInstance() != null) return;

		boolean queued = false;

		// Push notifications permission status metric.

		boolean canPostNotifications = NotificationManagerCompat.from(TheChurchApp.getAppContext()).areNotificationsEnabled();
		// One MetricData is reused; each queueMetricIfChanged call builds the queued body before
		// type and action are changed for the next metric.
		MetricData metricData = new MetricData();
		metricData.type = "notification_permission_status";
		metricData.action = canPostNotifications ? STATUS_ENABLED : STATUS_DISABLED;
		queued |= queueMetricIfChanged(metricData, KEY_SAVED_STATUS_NOTIFICATION_PERMISSION);

		// Power saver mode status metric.

		PowerManager powerManager = (PowerManager) TheChurchApp.getAppContext()
				.getSystemService(Context.POWER_SERVICE);
		if (powerManager != null) {
			metricData.type = "low_power_mode_status";
            metricData.action = powerManager.isPowerSaveMode() ? STATUS_ENABLED : STATUS_DISABLED;
			queued |= queueMetricIfChanged(metricData, KEY_SAVED_STATUS_POWER_SAVER_MODE);
		}

		// Restrict background data status metric.

		ConnectivityManager connectivityManager = (ConnectivityManager) TheChurchApp.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivityManager != null) {
			metricData.type = "restrict_background_status";
			String restrictBackgroundStatus = null;

            // A status value other than the three listed leaves restrictBackgroundStatus null, and
            // then no metric is queued.
            switch (connectivityManager.getRestrictBackgroundStatus()) {
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED:
                    restrictBackgroundStatus = STATUS_DISABLED;
                    break;
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED:
                    restrictBackgroundStatus = STATUS_ENABLED;
                    break;
                case ConnectivityManager.RESTRICT_BACKGROUND_STATUS_WHITELISTED:
                    restrictBackgroundStatus = STATUS_WHITELISTED;
                    break;
            }

			if (restrictBackgroundStatus != null) {
				metricData.action = restrictBackgroundStatus;
				queued |= queueMetricIfChanged(metricData, KEY_SAVED_STATUS_RESTRICT_BACKGROUND);
			}
		}

		// Upload metrics if any changes.

		if (queued) {
			transmitQueuedItems();
		}
	}


	/**
	 * Flushes only when queueMetric accepted the metric, that is, when a metrics URL was found.
	 */
	public void uploadMetric(MetricData data, String url) {
		if (queueMetric(data, url)) {
			transmitQueuedItems();
		}
	}
}
