// Stand-in for the AWS SDK's Regions: the service regions, looked up by their names; here only the one the stand-in
// server's settings name, "us-east-1".
package com.amazonaws.regions;

public enum Regions {

    US_EAST_1("us-east-1");

    private final String mName;

    Regions(String name) {
        mName = name;
    }

    public String getName() {
        return mName;
    }

    /**
     * Throws IllegalArgumentException for a name that is not a known region (null included).
     */
    public static Regions fromName(String regionName) {
        for (Regions region : values()) {
            if (region.mName.equals(regionName)) {
                return region;
            }
        }
        throw new IllegalArgumentException("Cannot create enum from " + regionName + " value!");
    }
}
