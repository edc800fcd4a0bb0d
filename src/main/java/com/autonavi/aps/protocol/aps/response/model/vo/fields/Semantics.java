/*
 * Decodes one semantics sub-message of an APS response. parse reads the top-level fields, and
 * place fills a POI, building, block or area from its own nested message. The place types share
 * Block's fields through inheritance, with Building extending Poi, so place accepts any of them
 * and sets the floor only for Poi and Building. Strings start empty, while a place object stays
 * null until its field arrives.
 */
package com.autonavi.aps.protocol.aps.response.model.vo.fields;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;

/**
 * A semantics entry of an APS response: where the position lies (POI, building, block, area) and
 * with what confidence. Fields by number: 1 lon, 2 lat, 3 confidence, 4 scenes, 5 scene code,
 * 6 POI, 7 building, 8 block, 9 area; in a place: 1 id, 2 name, 3 lon, 4 lat, 5 category ids,
 * 6 extra confidence, 7 floor.
 */
public class Semantics {
    private double lon, lat;
    private int confidence;
    /**
     * Empty, not null, when field 4 or field 5 is absent.
     */
    private String scenes = "", scode = "";
    private Poi poi;
    private Building building;
    private Block block;
    private Area area;

    public static class Block {
        String id = "", name = "", categoryIds = "";
        double lon, lat;
        int extConfidence;

        public String getId() { return id; }
        public String getName() { return name; }
        public double getLon() { return lon; }
        public double getLat() { return lat; }
        public String getCategoryIds() { return categoryIds; }
        public int getExtConfidence() { return extConfidence; }
    }

    public static class Area extends Block {
    }

    public static class Poi extends Block {
        String floor = "";

        public String getFloor() { return floor; }
    }

    /**
     * Extends Poi, so a building's field 7 floor is kept just as a POI's is.
     */
    public static class Building extends Poi {
    }

    public double getLon() { return lon; }
    public double getLat() { return lat; }
    public int getConfidence() { return confidence; }
    public String getScenes() { return scenes; }
    public String getScode() { return scode; }
    public Poi getPoi() { return poi; }
    public Building getBuilding() { return building; }
    public Block getBlock() { return block; }
    public Area getArea() { return area; }

    public static Semantics parse(byte[] data) throws IOException {
        Semantics s = new Semantics();
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: s.lon = in.readDouble(); break;
                case 2: s.lat = in.readDouble(); break;
                case 3: s.confidence = in.readInt32(); break;
                case 4: s.scenes = in.readString(); break;
                case 5: s.scode = in.readString(); break;
                // Each occurrence gets a new object, so a repeated field 6 replaces the earlier
                // POI rather than merging into it.
                case 6: s.poi = place(new Poi(), in.readByteArray()); break;
                case 7: s.building = place(new Building(), in.readByteArray()); break;
                case 8: s.block = place(new Block(), in.readByteArray()); break;
                case 9: s.area = place(new Area(), in.readByteArray()); break;
                default: in.skipField(tag);
            }
        }
        return s;
    }

    /**
     * Fills the object passed in and returns it, so the stored type is the type given; for
     * example, place(new Building(), b) returns a Building.
     */
    static <T extends Block> T place(T p, byte[] data) throws IOException {
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: p.id = in.readString(); break;
                case 2: p.name = in.readString(); break;
                case 3: p.lon = in.readDouble(); break;
                case 4: p.lat = in.readDouble(); break;
                case 5: p.categoryIds = in.readString(); break;
                case 6: p.extConfidence = in.readInt32(); break;
                // Field 7 is read only when p is a Poi, which includes Building. For Block and
                // Area it is skipped, which still consumes the value so that the stream stays
                // aligned on the next tag.
                case 7:
                    if (p instanceof Poi) {
                        ((Poi) p).floor = in.readString();
                        break;
                    }
                    in.skipField(tag);
                    break;
                default: in.skipField(tag);
            }
        }
        return p;
    }
}
