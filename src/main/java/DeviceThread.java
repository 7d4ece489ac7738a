/*
 * Opens the shared audio device for the first instance, plays it when only one is counted, and
 * halt closes it.
 */
import sun.audio.AudioDevice;

class DeviceThread extends Thread {

    static AudioDevice dev   = AudioDevice.device;
    static int         count = 0;

    public DeviceThread() {
        if (count == 0)
            dev.open();
        count++;
    }

    public void run() {
        if (count == 1)
            dev.play();
        count--;
    }

    public void halt() {
        dev.close();
    }

}
