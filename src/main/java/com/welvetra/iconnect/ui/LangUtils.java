package com.welvetra.iconnect.ui;

/**
 * Final with no members, so there is nothing here to call.
 */
public final class LangUtils {
}
