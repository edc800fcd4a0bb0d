/*
 * Decodes an APS response body by hand from protobuf wire format. parse walks the top-level tags,
 * reads scalars directly, and hands length-delimited sub-messages to readState, readPosition,
 * Address.parse or Semantics.parse. Each loop switches on the field number (tag >>> 3) and skips
 * any number it does not know. A repeated scalar field keeps its last value, while positions and
 * semantics collect every occurrence. Fields absent from the body keep their defaults: status
 * FAILURE, null objects and strings, false and 0.
 */
package com.autonavi.aps.protocol.aps.response.model.a;

import com.autonavi.aps.protocol.aps.common.enums.Status;
import com.autonavi.aps.protocol.aps.response.model.vo.fields.Semantics;
import com.autonavi.aps.protocol.aps.response.model.vo.fields.Address;
import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The APS response model. Fields by number: 1 status, 2 state (retype, rdesc), 3 address,
 * 4 locations (lat, lon, accuracy), 5 POI id, 6 floor, 7 Wi-Fi info, 8 main cell, 9 park info,
 * 10 semantics, 11 coordinate flag, 12 server error, 13 scenario confidence, 14 resubtype,
 * 15 control type, 16 placed by known iBeacons (an HD Bluetooth fix).
 */
public class ApsResponseModel {
    /**
     * Stays FAILURE when the body has no field 1, and Status.fromCode also maps an out-of-range
     * code to FAILURE.
     */
    public Status status = Status.FAILURE;
    public State state;
    public Address address;
    /**
     * Never null; it is empty when no field 4 arrived.
     */
    public final List<Position> positions = new ArrayList<>();
    public String poiid, floor, mainCell, controlType;
    public byte[] wifiInfo, parkInfo;
    /**
     * Null until the first field 10 arrives, unlike positions, so callers must check for null as
     * well as for empty.
     */
    public List<Semantics> semantics;
    public boolean coord, serverError, hdBluetooth;
    public int scenarioConfidence, resubtype;

    /** Result type and its description. */
    public static class State {
        public int retype;
        /**
         * Empty rather than null when field 2 is absent.
         */
        public String rdesc = "";

        public int getRetype() {
            return retype;
        }

        public String getRdesc() {
            return rdesc;
        }
    }

    /** A position: latitude, longitude, accuracy in metres. */
    public static class Position {
        public double lat, lon;
        public float accuracy;

        public double getLat() {
            return lat;
        }

        public double getLon() {
            return lon;
        }

        public float getAccuracy() {
            return accuracy;
        }
    }

    public static ApsResponseModel parse(byte[] data) throws IOException {
        ApsResponseModel m = new ApsResponseModel();
        CodedInputStream in = CodedInputStream.newInstance(data);
        // readTag returns 0 at the end of the input, which ends the loop. For example, tag 0x22 is
        // field 4 with wire type 2, so 0x22 >>> 3 gives 4 and a position is read.
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: m.status = Status.fromCode(in.readInt32()); break;
                case 2: m.state = readState(in.readByteArray()); break;
                case 3: m.address = Address.parse(in.readByteArray()); break;
                case 4: m.positions.add(readPosition(in.readByteArray())); break;
                case 5: m.poiid = in.readString(); break;
                case 6: m.floor = in.readString(); break;
                case 7: m.wifiInfo = in.readByteArray(); break;
                case 8: m.mainCell = in.readString(); break;
                case 9: m.parkInfo = in.readByteArray(); break;
                case 10:
                    if (m.semantics == null) {
                        m.semantics = new ArrayList<>();
                    }
                    m.semantics.add(Semantics.parse(in.readByteArray()));
                    break;
                case 11: m.coord = in.readBool(); break;
                case 12: m.serverError = in.readBool(); break;
                case 13: m.scenarioConfidence = in.readInt32(); break;
                case 14: m.resubtype = in.readInt32(); break;
                case 15: m.controlType = in.readString(); break;
                case 16: m.hdBluetooth = in.readBool(); break;
                // skipField uses the wire type in the tag's low 3 bits to step over a value it
                // does not know.
                default: in.skipField(tag);
            }
        }
        return m;
    }

    /**
     * Decodes the field 2 sub-message on its own stream. A malformed body throws IOException,
     * which ApsClient turns into IllegalArgumentException.
     */
    static State readState(byte[] data) throws IOException {
        State s = new State();
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: s.retype = in.readInt32(); break;
                case 2: s.rdesc = in.readString(); break;
                default: in.skipField(tag);
            }
        }
        return s;
    }

    /**
     * Reads lat and lon as 64-bit doubles and accuracy as a 32-bit float; any field that is
     * missing stays 0.
     */
    static Position readPosition(byte[] data) throws IOException {
        Position p = new Position();
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: p.lat = in.readDouble(); break;
                case 2: p.lon = in.readDouble(); break;
                case 3: p.accuracy = in.readFloat(); break;
                default: in.skipField(tag);
            }
        }
        return p;
    }

    public Status getStatus() {
        return status;
    }

    public State getState() {
        return state;
    }

    public Address getAddress() {
        return address;
    }

    public List<Position> getPositions() {
        return positions;
    }

    public String getPoiid() {
        return poiid;
    }

    public String getFloor() {
        return floor;
    }

    public byte[] getWifiInfo() {
        return wifiInfo;
    }

    public String getMainCell() {
        return mainCell;
    }

    public byte[] getParkInfo() {
        return parkInfo;
    }

    public List<Semantics> getSemantics() {
        return semantics;
    }

    public boolean isCoord() {
        return coord;
    }

    public boolean isServerError() {
        return serverError;
    }

    public int getScenarioConfidence() {
        return scenarioConfidence;
    }

    public int getResubtype() {
        return resubtype;
    }

    public String getControlType() {
        return controlType;
    }

    public boolean isHdBluetooth() {
        return hdBluetooth;
    }
}
