package com.lanravo.model;

/**
 * One server setting, a name and its value as text, for example "heartbeat.seconds" = "10".
 */
public class SettingCell {
    private String name;
    private String value;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
