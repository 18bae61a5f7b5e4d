package com.talrifen.util;

/**
 * Describes the image a plugin view hands back from getBitmap, through TalrifenPluginUtils, to the
 * engine. A view that draws nothing hands back null instead.
 */
public class ImageDescription {
}
