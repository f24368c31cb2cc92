/*
 * Immutable record of one cloud phone as MainActivity.openControl builds it. Most field names
 * match the device JSON keys, such as DevicesID and ServerToken.
 */
package com.vallenix.cloudphone.entity;

public class Device {
    public final String Name;
    public final int SortOrder;
    public final int ManufacturerType;
    /**
     * Not taken from the device JSON: it holds the last argument passed to openControl, u1 in
     * DeviceScreensTest.
     */
    public final String uuid;
    public final String DevicesID;
    public final String ServerToken;
    public final int GroupID;
    public final String GroupName;
    public final String ProdName;
    public final String ExpirationTime;

    public Device(String name, int sortOrder, int manufacturerType, String uuid, String devicesID, String serverToken,
                  int groupID, String groupName, String prodName, String expirationTime) {
        Name = name;
        SortOrder = sortOrder;
        ManufacturerType = manufacturerType;
        this.uuid = uuid;
        DevicesID = devicesID;
        ServerToken = serverToken;
        GroupID = groupID;
        // Resolved from GroupID through the group list, with a default name when the id isn't
        // listed.
        GroupName = groupName;
        ProdName = prodName;
        ExpirationTime = expirationTime;
    }
}
