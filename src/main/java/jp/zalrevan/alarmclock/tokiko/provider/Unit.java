package jp.zalrevan.alarmclock.tokiko.provider;

public class Unit {
    public long id;
    public long groupId;
    public String name;
    /**
     * A file path or a content Uri.
     */
    public String soundPath;
    /**
     * A percentage, 0 to 100.
     */
    public int volume;
    public boolean vibration;
    public boolean fadein;
}
