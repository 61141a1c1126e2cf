/*
 * Each getter returns one event setting whose name is a constant on the matching sync class, so
 * this store and that sync agree on a key only through the constant. The class keeps no state of
 * its own, so every call reads the setting again.
 */
package com.pelnenix.util.testing;

import com.pelnenix.bearing.client.eventguide.sync.downsync.AttendeeSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.ContentSync;
import com.pelnenix.bearing.client.eventguide.sync.downsync.DatabaseSync;
import com.pelnenix.bearing.client.eventguide.sync.usersync.UserAggregateSync;
import com.pelnenix.bearing.client.model.EventSetting;

/**
 * When the selected event's syncs last ran, as the server's times; null for one that never ran.
 */
public class CCSyncTimeStampStore {

    public String getAggregateIncrementalSyncTimeStamp() {
        return EventSetting.settingValueForName(DatabaseSync.LAST_SYNC_SETTING);
    }

    public String getAttendeeSyncTimeStamp() {
        return EventSetting.settingValueForName(AttendeeSync.LAST_SYNC_SETTING);
    }

    public String getUserAggregateSyncTimeStamp() {
        return EventSetting.settingValueForName(UserAggregateSync.LAST_SYNC_SETTING);
    }

    /**
     * The big sync's key is ContentSync's BIG_SYNC_SETTING, not a LAST_SYNC_SETTING like the other
     * three.
     */
    public String getBigSyncTimeStamp() {
        return EventSetting.settingValueForName(ContentSync.BIG_SYNC_SETTING);
    }
}
