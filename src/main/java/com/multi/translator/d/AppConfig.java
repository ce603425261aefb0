/*
 * Gson-mapped configuration record with a version, a reward count, a key and a scan count. Each
 * field carries @Expose and @SerializedName, so it keeps its JSON name even under a Gson that
 * skips unexposed fields.
 */
package com.multi.translator.d;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AppConfig {

    @Expose
    @SerializedName("version")
    int version;

    @Expose
    @SerializedName("reward")
    int reward;

    @Expose
    @SerializedName("key")
    private String key;

    @Expose
    @SerializedName("scans")
    int scans;

    public int getVersion() {
        return version;
    }

    public int getReward() {
        return reward;
    }

    public String getKey() {
        return key;
    }
    public int getScans() {
        return scans;
    }
}
