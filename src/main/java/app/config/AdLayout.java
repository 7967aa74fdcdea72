/*
 * Ways an ad view can be laid out, including a banner.
 */
package app.config;

public enum AdLayout {
    WITH_MAIN_IMAGE,
    WITH_MAIN_IMAGE_WITH_SIDE_PADDING,
    WITHOUT_MAIN_IMAGE,
    BANNER
}
