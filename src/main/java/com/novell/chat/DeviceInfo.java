package com.novell.chat;

/**
 * Holds what the server reports about a device of the user. Only location and state can be read
 * or changed after construction.
 */
public class DeviceInfo
{
    private DeviceLocation location = new DeviceLocation();
    private String name = null;
    private String userAgent = null;
    private String address = null;
    private int state = 0;
    private int build = 0;
    /**
     * The no-argument constructor leaves type at 1 and build and state at 0.
     */
    private int type = 1;
    private long loginTime = 0;
    private boolean current = false;
    
    public DeviceInfo()
    {
        
    }
    
    public DeviceInfo(boolean current, int build, int type,
                           long loginTime, String address, String name, String userAgent)
    {
        this.current = current;
        this.build = build;
        this.type = type;
        this.loginTime = loginTime;
        this.address = address;
        this.name = name;
        this.userAgent = userAgent;
    }
    
    DeviceLocation getLocation()
    {
        return this.location;
    }
    
    void setState(int state)
    {
        this.state = state;
    }
    
    void setLocation(DeviceLocation location)
    {
        this.location = location;
    }
    
    int getState()
    {
        return this.state;
    }
}
