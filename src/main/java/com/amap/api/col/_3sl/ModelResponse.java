package com.amap.api.col._3sl;

import com.google.protobuf.CodedInputStream;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the model server: code (200 = OK), message and one entry per algorithm asked for,
 * each with its model parts.
 */
public class ModelResponse {
    public int code;
    public String message = "";
    public final List<Algorithm> algorithms = new ArrayList<>();

    public static ModelResponse parse(byte[] data) throws IOException {
        ModelResponse m = new ModelResponse();
        CodedInputStream in = CodedInputStream.newInstance(data);
        for (int tag; (tag = in.readTag()) != 0; ) {
            switch (tag >>> 3) {
                case 1: m.code = in.readInt32(); break;
                case 2: m.message = in.readString(); break;
                case 3: m.algorithms.add(Algorithm.parse(in.readByteArray())); break;
                default: in.skipField(tag);
            }
        }
        return m;
    }

    public Algorithm getAlgorithm(int index) {
        return algorithms.get(index);
    }

    /** One algorithm's model parts. */
    public static class Algorithm {
        public final List<ModelPart> parts = new ArrayList<>();

        public static Algorithm parse(byte[] data) throws IOException {
            Algorithm m = new Algorithm();
            CodedInputStream in = CodedInputStream.newInstance(data);
            for (int tag; (tag = in.readTag()) != 0; ) {
                if (tag >>> 3 == 1) {
                    m.parts.add(ModelPart.parse(in.readByteArray()));
                } else {
                    in.skipField(tag);
                }
            }
            return m;
        }

        public ModelPart getPart(int index) {
            return parts.get(index);
        }
    }
}
