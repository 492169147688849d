/*
 * Gets the request code, the permissions and one grant result each.
 */
package host;

/**
 * Receives the result of a runtime permission request.
 */
public interface PermissionResultCallback
{
	void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
