package com.autonavi.aps.protocol.aps.response.model.vo.fields;

/**
 * Body formats of an APS response.
 */
public enum FormatType {
    PB
}
