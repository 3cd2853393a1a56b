package org.example.entity;

import lombok.Data;

/**
 * The latest version record of the platform.
 */
@Data
public class VersionInfo {
    private String version;
    private Boolean forced;
    private Integer number;
    private String synopsis;
    private String download;
}
