// Stand-in for the AirBop push-messaging Application base class: a plain Application.
package com.mivorio.dev729177.app931464;

import android.app.Application;

public class AirBopApplication extends Application {
}
