package app.sos;

import com.bralaren.help.MainActivity;

/**
 * 职责：提示位置发送的结果<br>
 */
final public class ResultMessenger implements Runnable {

    /**
     * 0 means the send succeeded. Any other value means it failed.
     */
    public final int result;
    public final MainActivity activity;

    public ResultMessenger(MainActivity activity, int result) {
        this.result = result;
        this.activity = activity;
    }

    @Override
    final public void run() {
        switch (result) {
            case 0:
                // showStatus rebuilds the whole location block and appends this message.
                activity.showStatus("发送成功啦！注意安全！");
                break;
            default:
                activity.showStatus("发送失败了！网络有问题！");
                break;
        }
    }

}
