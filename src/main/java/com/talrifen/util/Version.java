package com.talrifen.util;

/**
 * Version of the platform library. Talrifen builds one when the engine asks for the library
 * version.
 */
public class Version {
}
