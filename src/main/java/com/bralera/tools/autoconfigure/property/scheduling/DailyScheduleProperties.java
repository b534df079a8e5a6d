/*
 * Groups seven private string settings, one per named task such as reports or partitioning, each
 * initialised to an empty string.
 */
package com.bralera.tools.autoconfigure.property.scheduling;

public class DailyScheduleProperties {

    private String epgDataCleanup            = "";

    private String fileMongoCleanup          = "";

    private String fileDbCleanup             = "";

    private String reports                   = "";

    private String partitioning              = "";

    private String guessCleanup              = "";

    private String collectAccountStats       = "";
}
