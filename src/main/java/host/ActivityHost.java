/*
 * Implemented by the hosting activity; goBack asks it to navigate back.
 */
package host;

/**
 * An activity that hosts handler screens and can be asked to go back.
 */
public interface ActivityHost
{
	void goBack();
}
