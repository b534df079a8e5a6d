/*
 * Groups fourteen private string settings, one per named task from stats collection to forecast
 * updates, each initialised to an empty string.
 */
package com.bralera.tools.autoconfigure.property.scheduling;

public class RegularScheduleProperties {

    private String collectStats                 = "";

    private String updateStats                 = "";

    private String deviceStates                 = "";

    private String checkDeferredCommands        = "";

    /**
     * The four settings from here on share the Notify suffix: audit, channels, devices and
     * entities.
     */
    private String auditNotify                  = "";

    private String channelsNotify               = "";

    private String devicesNotify                = "";

    private String entitiesNotify               = "";

    private String epgImport                    = "";

    private String checkImageImport             = "";

    private String connectionStats              = "";

    private String channelNames                 = "";

    private String stateUpdate                  = "";

    private String forecastUpdate               = "";
}
