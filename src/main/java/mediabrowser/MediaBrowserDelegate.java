/*
 * Lets the React Native module ask whether a player is active and reach the media browser service.
 */
package mediabrowser;

/**
 * What the media browser's React Native module asks the app: whether a player is active, and the
 * media browser service to answer through.
 */
public interface MediaBrowserDelegate {
   boolean isActive();

   HeadlessMediaBrowserService getMediaService();
}
