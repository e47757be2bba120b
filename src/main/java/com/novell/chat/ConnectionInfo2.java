package com.novell.chat;

/**
 * Holds server connection settings. Only attributes and state can be read or changed after
 * construction.
 */
public class ConnectionInfo2
{
    private DeviceLocation attributes = new DeviceLocation();
    private String userName = null;
    private String password = null;
    private String serverAddress = null;
    private int state = 0;
    private int port = 0;
    /**
     * The no-argument constructor leaves version at 1 and port and state at 0.
     */
    private int version = 1;
    private long lastUpdate = 0;
    private boolean secure = false;
    
    public ConnectionInfo2()
    {
        
    }
    
    public ConnectionInfo2(boolean isSecure, int serverPort, int serverVersion,
                           long lastUpdateTime, String nameOfServer, String user, String pword)
    {
        this.secure = isSecure;
        this.port = serverPort;
        this.version = serverVersion;
        this.lastUpdate = lastUpdateTime;
        this.serverAddress = nameOfServer;
        this.userName = user;
        this.password = pword;
    }
    
    DeviceLocation getAttributes()
    {
        return this.attributes;
    }
    
    void setState(int state)
    {
        this.state = state;
    }
    
    void setAttributes(DeviceLocation attrib)
    {
        this.attributes = attrib;
    }
    
    int getState()
    {
        return this.state;
    }
}
