package org.example.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * An incoming SMS read from the gateway, with its text already decoded.
 */
@Data
@AllArgsConstructor
public class Message {
    private String id;
    private String time;
    private String port;
    private String phone;
    private String from;
    private String message;
}
