package jp.zalrevan.alarmclock.tokiko.device;

public class VolumeUtil {

    /**
     * Converts a unit's volume, a percentage, into a stream volume from 0 to max. A volume above
     * 0 never becomes 0.
     */
    public static int convFixedVolume(int volume, int max) {
        int fixed = Math.round(volume * max / 100f);
        if (volume > 0 && fixed == 0) {
            fixed = 1;
        }
        return fixed;
    }
}
