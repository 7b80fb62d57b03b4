/*
 * Matched via name() against ButtonConfig.type, so spelling must equal the server's.
 */
package com.fenvaza.mallcomm.Helpers;

/** The button types the server sends. */
public enum AppConstants {
    rss,
    my_profile,
    segue_plugin
}
