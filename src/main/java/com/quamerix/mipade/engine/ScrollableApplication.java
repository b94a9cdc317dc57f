/*
 * Application subclass with no members, so it behaves like the platform's default Application.
 */
package com.quamerix.mipade.engine;

import android.app.Application;

public class ScrollableApplication extends Application {
}
