package io.flutter.plugins.webviewflutter.model;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The pending upload of collected request URLs, so the next request can cancel it.
 */
public class TimerModel {
    public TimerTask timerTask;
    public Timer timer;

    public TimerModel(TimerTask timerTask, Timer timer) {
        this.timerTask = timerTask;
        this.timer = timer;
    }
}
