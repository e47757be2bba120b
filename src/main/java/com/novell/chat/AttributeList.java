/*
 * Keeps Attribute objects in insertion order in a Vector. Each add method wraps its arguments in a
 * new Attribute with a fixed type code and, except addValue, tag 0. Entries are read by position
 * (size and getItem, as ContactHandle.loadAttributes does) or by name, and copyTo shares the same
 * Attribute objects with another list.
 */
package com.novell.chat;

import java.util.Vector;

// Container for Attribute objects
class AttributeList
{
    Vector items = null;
    
    public AttributeList()
    {
        this.items = new Vector(3);
    }
    
    private void addItem(Attribute value)
    {
        this.items.addElement(value);
    }
    
    public int size() { return this.items.size(); }
    
    /**
     * Returns the first entry whose name matches ignoring case, or null. item is reset to null on
     * each miss, so a search with no match ends with null. An entry with a null name throws
     * NullPointerException here.
     */
    public Attribute findByName(String name)
    {
        Attribute item = null;
        
        if (!items.isEmpty())
            {
            for (int i = 0; i < this.items.size(); i++)
                {
                item = (Attribute)this.items.elementAt(i);
                if (item.getName().equalsIgnoreCase(name))
                    break;
                else
                    item = null;
            }
        }
        return item;
    }
    
    /**
     * Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to size()-1.
     */
    public Object getItem(int index) { return this.items.elementAt(index); }
    
    /**
     * Attribute does not override equals, so only that same object is removed, and only its first
     * occurrence.
     */
    void removeItem(Attribute item) { this.items.removeElement(item); }
    
    /**
     * Appends without clearing newList, so entries already there stay ahead of the copied ones.
     */
    public void copyTo(AttributeList newList)
    {
        // Copy this object's references to newList
        if (!items.isEmpty())
            {
            for (int i = 0; i < this.items.size(); i++)
                {
                newList.addItem( (Attribute)this.items.elementAt(i));
            }
        }
    }
    
    public void addValue (String nmName, int tag, int method, int flags, Object value, int type)
    {
        Attribute item = new Attribute(nmName, tag, method, flags, value, type);
        this.items.addElement(item);
    }
    
    public void addChildList(String name, int method, int flags, AttributeList children)
    {
        // Wrap the child list in a single attribute
        Attribute parent = new Attribute(name, 0, method, flags, children, 9);
        this.items.addElement(parent);
    }
    
    public void addLong(String name, int method, int flags, Long value)
    {
        Attribute item = new Attribute(name, 0, method, flags, value, 8);
        this.items.addElement(item);
    }
    
    public void addString(String lpszPropName, int method, int flags, String propValue)
    {
        Attribute item = new Attribute(lpszPropName, 0, method, flags, propValue, 10);
        this.items.addElement(item);
    }
    
    public void addNestedList(String name, int method, int flags, AttributeList children)
    {
        Attribute item = new Attribute(name, 0, method, flags, children, 12);
        this.items.addElement(item);
    }
    
    public void addStringMultiValue(String nmName, int method, int flags, String attributeValue)
    {
        Attribute item = new Attribute(nmName, 0, method, flags, attributeValue, 13);
        this.items.addElement(item);
    }
    
    @Override
    public String toString()
    {
        // An empty list yields null, not an empty string, so callers that print or concatenate the
        // result must allow for that.
        String listString = null;
        if (!this.items.isEmpty())
            {
            for (int i = 0; i < this.items.size(); i++)
                {
                Attribute item = (Attribute)this.items.elementAt(i);
                if (listString == null)
                    listString = item.toString();
                else
                    listString += item.toString();
            }
        }
        return listString;
    }
}
