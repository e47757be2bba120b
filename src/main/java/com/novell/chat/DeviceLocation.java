package com.novell.chat;

/**
 * \addtogroup netmessenger
 * @{
 */

/**
 * This class represents the location of a device. A location is composed of a
 * name, value (its title), and type code.
 *
 * @see DeviceInfo
 */
public class DeviceLocation
{

    /**
     * Default constructor. Creates an empty attribute.
     */
    public DeviceLocation() {
        //Setup the attribute name
        name = null;

        //Setup the attribute value
        value = null;

        //Setup the attribute type
        type = 0;
    }

    /**
     * Initialization constructor. Creates an attribute with the requested
     * name, type code, and value.
     *
     * @param name name of the attribute.
     * @param type type code of the attribute.
     * @param value value of the attribute.
     */
    public DeviceLocation(String name, int type, String value) {
        //Setup the attribute name
        this.name = name;

        //Setup the attribute type
        this.type = type;

        //Setup the attribute value
        this.value = value;
    }

    /**
     * Gets the name of the attribute.
     *
     * @return the attribute name.
     */
    public String getName() {
        // There are no setters, so name, type and value stay as the constructor set them.
        return name;
    }

    /**
     * Gets the type code of the attribute.
     *
     * @return the attribute type code.
     */
    public int getType() {
        return type;
    }

    /**
     * Gets the value of the attribute. The value of an attribute is always
     * of the String type.
     *
     * @return an string containing the attribute value.
     */
    public String getValue() {
        // May be null. The default constructor leaves name and value null and type 0.
        return value;
    }


    /* Private data members */

    //The attribute name
    private String name;

    //The attribute type
    private int type;

    //The attribute value
    private String value;

} //class DeviceLocation

/** @} */
