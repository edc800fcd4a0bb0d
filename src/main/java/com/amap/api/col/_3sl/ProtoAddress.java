package com.amap.api.col._3sl;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Address block of the protobuf response: adcode e, citycode j, country f, province h, city i,
 * district k, road m, street q, number p, AOI name r, description l and the POIs n.
 */
public class ProtoAddress {
    public String e = "", j = "", f = "", h = "", i = "", k = "", m = "", q = "", p = "", r = "", l = "";
    public final List<Poi> n = new ArrayList<>();

    /** A POI near the position, name g. */
    public static class Poi {
        public String g = "";
    }

    public Poi D(int index) {
        return n.get(index);
    }

    public static ProtoAddress parse(byte[] data) throws IOException {
        ProtoAddress a = new ProtoAddress();
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: a.e = in.readString(); break;
                case 2: a.j = in.readString(); break;
                case 3: a.f = in.readString(); break;
                case 4: a.h = in.readString(); break;
                case 5: a.i = in.readString(); break;
                case 6: a.k = in.readString(); break;
                case 7: a.m = in.readString(); break;
                case 8: a.q = in.readString(); break;
                case 9: a.p = in.readString(); break;
                case 10: a.r = in.readString(); break;
                case 11: a.l = in.readString(); break;
                case 12:
                    Poi poi = new Poi();
                    poi.g = in.readString();
                    a.n.add(poi);
                    break;
                default: in.skipField(tag);
            }
        }
        return a;
    }
}
