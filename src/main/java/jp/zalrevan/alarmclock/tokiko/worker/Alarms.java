package jp.zalrevan.alarmclock.tokiko.worker;

import android.text.TextUtils;

import jp.zalrevan.alarmclock.tokiko.provider.Group;
import jp.zalrevan.alarmclock.tokiko.provider.Unit;

class Alarms {

    /**
     * @return the group's and the unit's names joined by a space, an empty one left out, or
     * defaultText when both are empty
     */
    static String mergeGroupNameAndUnitName(Group group, Unit unit, String defaultText) {
        if (TextUtils.isEmpty(group.name)) {
            return TextUtils.isEmpty(unit.name) ? defaultText : unit.name;
        }
        return TextUtils.isEmpty(unit.name) ? group.name : group.name + " " + unit.name;
    }
}
