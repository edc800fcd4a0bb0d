/*
 * Decodes the address sub-message of an APS response field by field into public string fields.
 * parse starts a fresh Address, reads each tag's field number and skips numbers it does not know.
 * Field 8 sets the single road, and each field 9 appends one more POI. Several POI names therefore
 * keep their order, while a repeated road keeps only the last one.
 */
package com.autonavi.aps.protocol.aps.response.model.vo.fields;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Address of an APS response. Fields by number: 1 country, 2 adcode, 3 city, 4 district,
 * 5 citycode, 6 province, 7 description, 8 road, 9 POI names, 10 number, 11 street, 12 AOI name.
 */
public class Address {
    /**
     * Each stays null when its field is absent, unlike Semantics, whose strings start empty.
     */
    public String country, adcode, city, district, citycode, province, desc, number, street, aoiname;
    public Name road;
    /**
     * Never null; it is empty when no field 9 arrived.
     */
    public final List<Name> pois = new ArrayList<>();

    /** A named thing: the road, or a POI. */
    public static class Name {
        public final String name;

        public Name(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * A malformed or truncated body throws IOException out to the caller.
     */
    public static Address parse(byte[] data) throws IOException {
        Address c = new Address();
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: c.country = in.readString(); break;
                case 2: c.adcode = in.readString(); break;
                case 3: c.city = in.readString(); break;
                case 4: c.district = in.readString(); break;
                case 5: c.citycode = in.readString(); break;
                case 6: c.province = in.readString(); break;
                case 7: c.desc = in.readString(); break;
                // Wraps the road's string in a Name so that the road and the POIs share one type.
                case 8: c.road = new Name(in.readString()); break;
                case 9: c.pois.add(new Name(in.readString())); break;
                case 10: c.number = in.readString(); break;
                case 11: c.street = in.readString(); break;
                case 12: c.aoiname = in.readString(); break;
                default: in.skipField(tag);
            }
        }
        return c;
    }

    public String getCountry() { return country; }
    public String getAdcode() { return adcode; }
    public String getCity() { return city; }
    public String getDistrict() { return district; }
    public String getCitycode() { return citycode; }
    public String getProvince() { return province; }
    public String getDesc() { return desc; }
    public Name getRoad() { return road; }
    public List<Name> getPois() { return pois; }
    public String getNumber() { return number; }
    public String getStreet() { return street; }
    public String getAoiname() { return aoiname; }
}
