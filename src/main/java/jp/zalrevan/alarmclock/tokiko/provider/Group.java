package jp.zalrevan.alarmclock.tokiko.provider;

public class Group {
    public String name;
    /**
     * 1 plays the sound once; 0 and 2 loop it.
     */
    public int alarmMode;
    /**
     * In manner mode, 1 does not ring and 2 vibrates silently.
     */
    public int manner;
    /**
     * Minutes, or seconds when 0 or less.
     */
    public int alarmTimeout;
}
