package org.example.entity;

import lombok.Data;

/**
 * One port of the SMS gateway, as getPortList reads it.
 */
@Data
public class PortInfo {
    private String port;
    private String phone;
    private String countryID;
    private String operator;
    private String imsi;
    private String iccid;
}
