package com.mivorio.dev603083.app845499;

import android.app.Application;

/**
 * Stand-in for the push service's application class (not rebuilt): it does no push registration.
 */
public class AirBopApplication extends Application {
}
