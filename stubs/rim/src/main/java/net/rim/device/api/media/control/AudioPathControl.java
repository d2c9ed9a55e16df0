/* Stand-in for the BlackBerry net.rim API (compile-time for the app, run-time only in the BlackBerry tests). */
package net.rim.device.api.media.control;

import javax.microedition.media.Control;

public interface AudioPathControl extends Control {
    void setAudioPath(int path);
}
