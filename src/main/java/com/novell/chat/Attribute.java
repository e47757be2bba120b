/*
 * Holds one named, tagged field: its value plus integer codes for the operation method, the flag
 * bits and the value type. AttributeList creates these through its add methods, each of which
 * fixes the type code, and ContactHandle.loadAttributes reads them back by name and value. The
 * describe helpers turn each code into its constant name only for toString, which renders one line
 * per attribute, so a list's text is these lines joined together.
 */
package com.novell.chat;

class Attribute
{
    private String name;
    private int tag;
    private int method;
    private int flags;
    private String extra;
    /**
     * The runtime class follows type in the AttributeList helpers: String for 10 and 13, Long for
     * 8, and a nested AttributeList for 9 and 12, while addValue accepts any Object.
     */
    private Object value;
    private int type;
    
    /**
     * Leaves name null, and no member sets it later, so matchesName on such an instance throws
     * NullPointerException. Its zero codes print as METHOD_VALID, No flags and F_TYPE_INVALID.
     */
    public Attribute()
    {
        this.name = null;
        this.tag = 0;
        this.method = 0;
        this.flags = 0;
        this.extra = null;
        this.value = null;
        this.type = 0;
    }
    
    /**
     * objectType is stored as type; extra is not a parameter and stays null.
     */
    public Attribute(String name, int tag, int method, int flags, Object value, int objectType )
    {
        this.name = name;
        this.tag = tag;
        this.method = method;
        this.flags = flags;
        this.extra = null;
        this.value = value;
        this.type = objectType;
    }
    
    /**
     * Codes missing from the switch, such as 7, 11 or 18, and any negative value fall to UNKNOWN
     * METHOD rather than failing.
     */
    private String describeMethod()
    {
        String description = null;
        
        switch(this.method)
        {
            case 0:
                description = "METHOD_VALID";
                break;
            case 1:
                description = "METHOD_IGNORE";
                break;
            case 2:
                description = "METHOD_DELETE";
                break;
            case 3:
                description = "METHOD_DELETE_ALL";
                break;
            case 4:
                description = "METHOD_EQUAL";
                break;
            case 5:
                description = "METHOD_ADD";
                break;
            case 6:
                description = "METHOD_UPDATE";
                break;
            case 10:
                description = "METHOD_GTE";
                break;
            case 12:
                description = "METHOD_LTE";
                break;
            case 14:
                description = "METHOD_NE";
                break;
            case 15:
                description = "METHOD_EXIST";
                break;
            case 16:
                description = "METHOD_NOTEXIST";
                break;
            case 17:
                description = "METHOD_SEARCH";
                break;
            case 19:
                description = "METHOD_MATCHBEGIN";
                break;
            case 20:
                description = "METHOD_MATCHEND";
                break;
            case 40:
                description = "METHOD_NOT_ARRAY";
                break;
            case 41:
                description = "METHOD_OR_ARRAY";
                break;
            case 42:
                description = "METHOD_AND_ARRAY";
                break;
            default:
                description = "UNKNOWN METHOD";
                break;
        }
        return description;
    }
    
    /**
     * Lists the set bits from 1 up to 0x10 in that order, joined by " | ". Flags 6 (bits 2 and 4)
     * give "F_FIELD_FLAGS_LOCKED | F_FIELD_PROCESSED". Bits above 0x10 are not checked, so flags
     * 0x20 alone yields an empty string, unlike 0, which yields "No flags".
     */
    private String describeFlags()
    {
        String description = "";
        if (this.flags == 0)
        {
            description = "No flags";
        }
        else
        {
            if ( (this.flags & 1) != 0)
                description += "F_FIELD_FLAGS_DONT_RETURN";
            if ( (this.flags & 2) != 0)
            {
                // The separator goes in only once a name is already present, so the result never
                // starts with " | ".
                if (description.length() > 0)
                    description += " | ";
                description += "F_FIELD_FLAGS_LOCKED";
            }
            if ( (this.flags & 4) != 0)
            {
                if (description.length() > 0)
                    description += " | ";
                description += "F_FIELD_PROCESSED";
            }
            if ( (this.flags & 8) != 0)
            {
                if (description.length() > 0)
                    description += " | ";
                description += "F_FIELD_REMOVED";
            }
            if ( (this.flags & 0x10) != 0)
            {
                if (description.length() > 0)
                    description += " | ";
                description += "F_FIELD_MARKED";
            }
        }
        return description;
    }
    
    /**
     * Covers codes 0 through 16 without gaps; any other value gives UNKNOWN TYPE.
     */
    private String describeType()
    {
        String description = null;
        
        switch(this.type)
        {
            case 0:
                description = "F_TYPE_INVALID";
                break;
            case 1:
                description = "F_TYPE_NUMBER";
                break;
            case 2:
                description = "F_TYPE_BINARY";
                break;
            case 3:
                description = "F_TYPE_WSBYTE";
                break;
            case 4:
                description = "F_TYPE_WUBYTE";
                break;
            case 5:
                description = "F_TYPE_WSWORD";
                break;
            case 6:
                description = "F_TYPE_WUWORD";
                break;
            case 7:
                description = "F_TYPE_WSDWORD";
                break;
            case 8:
                description = "F_TYPE_WUDWORD";
                break;
            case 9:
                description = "F_TYPE_FIELD_ARRAY";
                break;
            case 10:
                description = "F_TYPE_UNICODE";
                break;
            case 11:
                description = "F_TYPE_BOOL";
                break;
            case 12:
                description = "F_TYPE_MULTIVALUE_ARRAY";
                break;
            case 13:
                description = "F_TYPE_UNICODE_DN";
                break;
            case 14:
                description = "F_TYPE_HANDLE";
                break;
            case 15:
                description = "F_TYPE_NFIELD_ARRAY";
                break;
            case 16:
                description = "F_TYPE_REFERENCE";
                break;
            default:
                description = "UNKNOWN TYPE";
                break;
        }
        return description;
    }
    
    public String getName() { return this.name; }
    
    public void setValue(Object newValue) { this.value = newValue; }
    
    /**
     * Ignores case. A null compareName gives false, but a null name throws NullPointerException.
     */
    public boolean matchesName(String compareName) { return name.equalsIgnoreCase(compareName); }
    
    public int getMethod() { return this.method; }
    
    public int getType() { return this.type; }
    
    public int getFlags() { return this.flags; }
    
    public Object getValue() { return this.value; }
    
    @Override
    public String toString()
    {
        // Fields are comma-separated in the order name, tag, method, flags, type, value. Name "A",
        // tag 0, method 5, flags 0, type 10 and value "x" give "A, 0, METHOD_ADD, No flags,
        // F_TYPE_UNICODE, x" followed by CRLF. A null name prints as "null".
        StringBuffer buffer = new StringBuffer(128);
        
        buffer.append(this.name);
        buffer.append(", ").append(this.tag);
        buffer.append(", ").append(this.describeMethod());
        buffer.append(", ").append(this.describeFlags());
        buffer.append(", ").append(this.describeType());
        
        // A nested AttributeList value prints through its own toString, so its entries each end in
        // CRLF. An empty nested list prints as "null" because that toString returns null.
        if (this.value != null)
            buffer.append(", ").append(this.value.toString());
        else
            buffer.append(", null");
        
        // This CRLF is what separates entries when AttributeList.toString concatenates them.
        buffer.append("\r\n");
        
        return buffer.toString();
    }
    
}
