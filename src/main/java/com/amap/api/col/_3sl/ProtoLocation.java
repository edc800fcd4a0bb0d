package com.amap.api.col._3sl;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * One location of the protobuf response: longitude and latitude in millionths of a degree,
 * accuracy in metres, speed in hundredths of km/h, bearing and altitude.
 */
public class ProtoLocation {
    public long longitude;
    public long latitude;
    public float accuracy;
    public int speed;
    public float bearing;
    public double altitude;

    public static ProtoLocation parse(byte[] data) throws IOException {
        ProtoLocation m = new ProtoLocation();
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: m.longitude = in.readSInt64(); break;
                case 2: m.latitude = in.readSInt64(); break;
                case 3: m.accuracy = in.readFloat(); break;
                case 4: m.speed = in.readInt32(); break;
                case 5: m.bearing = in.readFloat(); break;
                case 6: m.altitude = in.readDouble(); break;
                default: in.skipField(tag);
            }
        }
        return m;
    }
}
