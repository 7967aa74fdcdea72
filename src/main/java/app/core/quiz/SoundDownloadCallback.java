package app.core.quiz;

/**
 * Marker interface: the Lifecycle callbacks of the implementor report a sound download.
 */
public interface SoundDownloadCallback {
}
