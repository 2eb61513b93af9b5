// Stand-in for the Nokia UI API's DeviceControl, which no registry serves: the emulated phone
// has no backlight to drive, so this does nothing.
package com.nokia.mid.ui;

public class DeviceControl {
    public static void setLights(int light, int level) {
    }
}
