/*
 * Implemented by the host; the outcome arrives later through the passed callback.
 */
package host;

/**
 * Asks for runtime permissions and reports the result to the given callback.
 */
public interface PermissionRequester
{
	void requestPermissions(String[] permissions, int requestCode, PermissionResultCallback callback);
}
