/*
 * Holds one attribute record: the customer it belongs to, a key, a value, an action, a value type
 * and an optional added time. Readers substitute defaults for missing fields, so a null type reads
 * as STRING and a null action as the text of NONE. getAttributeFormattedValue reparses the stored
 * value from its string form into the wrapper class of its type, so a value saved as text can come
 * back typed.
 */
package com.dorbevex.android.internal.attribute;

import java.util.Date;

/**
 * Main object representing a attribute.
 */
public class FAAttribute {

    private String customerId;
    private String customerIdType;
    private String attributeKey;
    private Object attributeValue;
    /**
     * Defaults to NONE, and both setters map null to NONE, so hasActionType and isSet compare
     * against a real constant.
     */
    private Action actionType = Action.NONE;
    private AttributeType attributeType;

    /**
     * Milliseconds as taken by Date; zero means unset, and getAddedTime returns null for it.
     */
    private long addedTime;


    public FAAttribute() {

    }

    public FAAttribute(final String customerId, final String customerIdType) {
        this.customerId = customerId;
        this.customerIdType = customerIdType;

    }

    public AttributeType getAttributeType() {
        return attributeType == null ? AttributeType.STRING : attributeType;
    }


    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(final String customerId) {
        this.customerId = customerId;
    }

    public String getCustomerIdType() {
        return customerIdType;
    }

    public void setCustomerIdType(final String customerIdType) {
        this.customerIdType = customerIdType;
    }

    public String getAttributeKey() {
        return attributeKey;
    }

    public void setAttributeKey(final String attributeKey) {
        this.attributeKey = attributeKey;
    }


    public Object getAttributeValue() {
        return attributeValue;
    }

    /**
     * Goes through String.valueOf, so a Long 5 stored with type DOUBLE comes back as Double 5.0.
     * Text that is not a number makes the numeric valueOf calls throw NumberFormatException.
     * BOOLEAN yields false for anything but "true" in any letter case.
     */
    public Object getAttributeFormattedValue() {
        if (attributeValue != null && attributeType != null) {
            if (attributeType == AttributeType.DOUBLE) {
                return Double.valueOf(String.valueOf((attributeValue)));
            } else if (attributeType == AttributeType.LONG) {
                return Long.valueOf(String.valueOf((attributeValue)));
            } else if (attributeType == AttributeType.INTEGER) {
                return Integer.valueOf(String.valueOf((attributeValue)));
            } else if (attributeType == AttributeType.BOOLEAN) {
                return Boolean.valueOf(String.valueOf((attributeValue)));
            }
        }
        return attributeValue;

    }

    public void setAttributeValue(final Object attributeValue) {
        this.attributeValue = attributeValue;
    }

    public String getActionType() {
        // Returns the action's text rather than its name, e.g. SET_EMPTY gives "DEL".
        return (actionType == null ? Action.NONE : actionType).action;
    }

    public void setActionType(final String actionType) {
        this.actionType = Action.fromString(actionType);
    }

    public void setActionType(final Action actionType) {
        this.actionType = actionType == null ? Action.NONE : actionType;
    }

    /**
     * NONE counts as no action, so only SET_ADD, SET_REMOVE and SET_EMPTY return true.
     */
    public boolean hasActionType() {
        return (actionType != null && actionType != Action.NONE);
    }

    @Override
    public String toString() {
        return "FAAttribute {id ='" + customerId + '\'' +
                ", id_type ='" + customerIdType + '\'' +
                ", key ='" + attributeKey + '\'' +
                ", value =" + attributeValue +
                ", action =" + actionType +
                '}';
    }


    public void setAttributeType(final AttributeType attributeType) {
        if (attributeType == null) {
            this.attributeType = AttributeType.STRING;
        }
        this.attributeType = attributeType;
    }

    /**
     * Expects a constant name such as "LONG"; lowercase "long", null or an unknown name makes
     * valueOf throw, and the type falls back to STRING.
     */
    public void setAttributeType(final String attributeType) {
        try {
            this.attributeType = AttributeType.valueOf(attributeType);
        } catch (Exception exception) {
            this.attributeType = AttributeType.STRING;
        }
    }

    /**
     * Return true if this attribute is a set attribute (action set add, set remove).
     *
     * @return true  if this attribute is a set attribute, false otherwise
     */
    public boolean isSet() {
        // SET_EMPTY and NONE are not counted as set changes here.
        return actionType == Action.SET_ADD || actionType == Action.SET_REMOVE;
    }

    public Date getAddedTime() {
        return addedTime == 0 ? null : new Date(addedTime);
    }

    public void setAddedTime(final long addedTime) {
        this.addedTime = addedTime;
    }
}
