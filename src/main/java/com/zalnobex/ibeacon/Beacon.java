/*
 * Parses an iBeacon advertisement into UUID, major, minor and signed transmit power, then
 * estimates distance from the ratio of received signal to transmit power and buckets it into a
 * BeaconRange. IsBeaconData is the check callers run before the constructor, and toString produces
 * the comma-separated record that BeaconService sends on to Unity.
 */
package com.zalnobex.ibeacon;

public class Beacon
{
    private static final char[] conversionArray = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};

    public Beacon(byte[] data,int rssi)
    {
        // The fields follow the 0x02 0x15 prefix at start + 2, found as in IsBeaconData: start is 5
        // after a flags block and 2 without one
        int start = 2;
        while (start < 5 && !((data[start+2] & 0xff) == 0x02 && (data[start+3] & 0xff) == 0x15)) start++;
        // Major and minor are big-endian 16-bit values: bytes 0x01 0x2C give 256 + 44 = 300.
        this.major=(data[start+20] & 0xff) * 0x100 + (data[start+21] & 0xff);
        this.minor=(data[start+22] & 0xff) * 0x100 + (data[start+23] & 0xff);

        byte[] uuidBytes = new byte[16];
        System.arraycopy(data, start+4, uuidBytes, 0, 16);
        String hexString = this.toHex(uuidBytes);
        this.UUID = hexString.substring(0,8)+ "-"+
                    hexString.substring(8, 12) + "-" +
                    hexString.substring(12, 16) + "-" +
                    hexString.substring(16, 20) + "-" +
                    hexString.substring(20, 32);


        // There is no & 0xff here, so transmit power stays signed: byte 0xC5 becomes -59.
        this.strength= (data[start+24]);
        this.accuracy=calculateAccuracy(this.strength,rssi);
        this.range=calculateRange(this.accuracy);
        this.rssi=rssi;
    }

    public int major;
    public int minor;
    public String UUID;
    public int strength;
    public int rssi;
    public double accuracy;

    public BeaconRange range;

    @Override
    public String toString()
    {
        // Range is sent as its ordinal, so Unity sees 0 for UNKNOWN through 3 for IMMEDIATE.
        return UUID+","+
                Integer.toString(major)+","+
                Integer.toString(minor)+","+
                Integer.toString(range.ordinal())+","+
                Integer.toString(strength)+","+
                Double.toString(accuracy)+","+
                Integer.toString(rssi);
    }

    private double calculateAccuracy(int txPower, double rssi)
    {
        if (rssi == 0)
            return -1.0; // if we cannot determine accuracy, return -1.

        // With both values negative the ratio is positive. Rssi -50 with txPower -59 gives 0.847,
        // and 0.847^10 is about 0.19, which calculateRange calls IMMEDIATE. Equal values give
        // ratio 1 and 0.89976 + 0.111 = 1.01, which is NEAR.
        double ratio = rssi*1.0/txPower;
        if (ratio < 1.0)
            return Math.pow(ratio,10);
        else
        {
            return (0.89976)*Math.pow(ratio,7.7095) + 0.111;
        }
    }

    private BeaconRange calculateRange(double accu)
    {
        if(accu<0)
            return BeaconRange.UNKNOWN;
        if(accu<0.5)
            return BeaconRange.IMMEDIATE;
        if(accu<=4)
            return BeaconRange.NEAR;

        return BeaconRange.FAR;
    }

    public static boolean IsBeaconData(byte[] scanRecord)
    {
        boolean isBeacon = false;
        for(int i =2;i<=5;i++)
        {
            if((scanRecord[i+2] & 0xff) ==0x02&& //identifies an iBeacon
                    (scanRecord[i +3] & 0xff) ==0x15){ //identifies correct data length
                isBeacon = true;
                break;
            }
        }

        return isBeacon;
    }

    private String toHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        int v;
        for (int j = 0; j < bytes.length; j++)
        {
            // Masking with 0xFF stops negative bytes from producing negative table indexes; the
            // high nibble is written first.
            v = bytes[j] & 0xFF;
            hexChars[j * 2] = Beacon.conversionArray[v >>> 4];
            hexChars[j * 2 + 1] = Beacon.conversionArray[v & 0x0F];
        }
        return new String(hexChars);
    }
}
