package app.sos;

import com.bralaren.help.MainActivity;

/**
 * 职责：更新状态信息的文字<br>
 */
final public class StatusTextUpdater implements Runnable {

    /**
     * Must run on the UI thread. HttpSender posts it through runOnUiThread.
     */
    public final String text;
    public final MainActivity activity;

    public StatusTextUpdater(MainActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    final public void run() {
        activity.stateMessageText.setText(text);
    }
}
