/*
 * Order matters: Beacon.toString sends each constant's ordinal.
 */
package com.zalnobex.ibeacon;

public enum BeaconRange {
    UNKNOWN,
    FAR,
    NEAR,
    IMMEDIATE;
}
