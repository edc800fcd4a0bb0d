package com.amap.api.col._3sl;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Address block of the protobuf response: adcode, citycode, country, province, city,
 * district, road, street, number, AOI name, description and the POIs.
 */
public class ProtoAddress {
    public String adcode = "", citycode = "", country = "", province = "", city = "", district = "", road = "", street = "", number = "", aoiname = "", desc = "";
    public final List<Poi> pois = new ArrayList<>();

    /** A POI near the position, by name. */
    public static class Poi {
        public String name = "";
    }

    public Poi getPoi(int index) {
        return pois.get(index);
    }

    public static ProtoAddress parse(byte[] data) throws IOException {
        ProtoAddress a = new ProtoAddress();
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: a.adcode = in.readString(); break;
                case 2: a.citycode = in.readString(); break;
                case 3: a.country = in.readString(); break;
                case 4: a.province = in.readString(); break;
                case 5: a.city = in.readString(); break;
                case 6: a.district = in.readString(); break;
                case 7: a.road = in.readString(); break;
                case 8: a.street = in.readString(); break;
                case 9: a.number = in.readString(); break;
                case 10: a.aoiname = in.readString(); break;
                case 11: a.desc = in.readString(); break;
                case 12:
                    Poi poi = new Poi();
                    poi.name = in.readString();
                    a.pois.add(poi);
                    break;
                default: in.skipField(tag);
            }
        }
        return a;
    }
}
