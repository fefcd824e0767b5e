package com.orange.webcom.sdk;

import java.util.List;
import java.util.Map;

/**
 * Webcom.JSONValue object is returned in callbacks when you read an object's property or the object itself.
 * <p>
 * You can use various format method to read it as the type you want :
 * <ul>
 *     <li>getValue</li> Get either a String, Integer, Long, Double, Boolean, List of JsonObject, Map<String, JsonObject>...
 *     <li>getValueAs(<T></T>)</li> Get the JSON value as an object of any class that can be deserialized
 *     <li>getValueAsListOf(<T></T>)</li> Get the JSON array value as a list of object of any class that can be deserialized
 *     <li>getValueAsMapOf(<T></T>)</li> Get the JSON object value as a Map of object of any class that can be deserialized
 * </ul>
 * You can also get an object's property, either as an Object (with typed values, but JSON is not deserialized deeply):
 * <ul>
 *     <li>getProperty</li> Get the typed value or unserialized JSON object or list of JSON object
 * </ul>
 * or as typed JSON object
 * <ul>
 *     <li>getPropertyAs(<T></T>)</li> Get the JSON value as an object of any class that can be deserialized
 *     <li>getPropertyAsListOf(<T></T>)</li> Get the JSON array value as a list of object of any class that can be deserialized
 *     <li>getPropertyAsMapOf(<T></T>)</li> Get the JSON object value as a Map of object of any class that can be deserialized
 * </ul>
 */

public interface JSONValue {
    /**
     * Get the typed value or unserialized JSON object or list of JSON object
     * @return
     */
    Object getValue();

    /**
     * Get the JSON value as an object of any class that can be deserialized
     * @param clazz
     * @param <T>
     * @return
     */
    <T> T getValueAs(Class<T> clazz);

    /**
     * Get the JSON array value as a list of object of any class that can be deserialized
     * @param clazz
     * @param <T>
     * @return
     */
    <T> List<T> getValueAsListOf(Class<T> clazz);

    /**
     * Get the JSON object value as a map of object of any class that can be deserialized
     * @param clazz
     * @param <T>
     * @return
     */
    <T> Map<String, T> getValueAsMapOf(Class<T> clazz);

    /**
     * Dump the JsonValue as a JSON string
     * @return
     */
    String stringify();

    /**
     * Get value of a property of a JsonObject
     * <p>Ex: use jsonObject.getProperty("myProperty") on <code>{ myProperty: "value", myComplexProperty: { diff: "erentValue" } }</code> will return "value" for myProperty property, or Map ... for myComplexProperty</p>
     * @param propertyName The property name
     * @return The property value, as a typed value or JSON object, or JSON array; or null if property doesn't exist and {@link JSONValue#NULL} if property is null
     */
    Object getProperty(String propertyName);

    /**
     * Get value of a property of a JsonObject as any class that can be deserialized
     * @param propertyName The property name
     * @param clazz The class to use to deserialize
     * @param <T> The class to use to deserialize
     * @return The property value, or null if property doesn't exist and {@link JSONValue#NULL} if property is null
     */
    <T> T getPropertyAs(String propertyName, Class<T> clazz);

    /**
     * Get value of a property of a JsonArray as a list of any class that can be deserialized
     * @param propertyName The property name
     * @param clazz The class to use to deserialize
     * @param <T> The class to use to deserialize
     * @return The property value, as a Java List of provided element type, or null if property doesn't exist
     */
    <T> List<T> getPropertyAsListOf(String propertyName, Class<T> clazz);

    /**
     * Get value of a property of a JsonObject as a map of any class that can be deserialized
     * @param propertyName The property name
     * @param clazz The class to use to deserialize
     * @param <T> The class to use to deserialize
     * @return The property value, as a Java Map of string and provided value type, or null if property doesn't exist
     */
    <T> Map<String, T> getPropertyAsMapOf(String propertyName, Class<T> clazz);

    /**
     * Stands for a property whose JSON value is null, as distinct from a Java null, which means
     * the property is missing.
     */
    JSONValue NULL = new JSONValue() {
        @Override
        public Object getValue() {
            return null;
        }

        @Override
        public <T> T getValueAs(Class<T> clazz) {
            return null;
        }

        @Override
        public <T> List<T> getValueAsListOf(Class<T> clazz) {
            return null;
        }

        @Override
        public <T> Map<String, T> getValueAsMapOf(Class<T> clazz) {
            return null;
        }

        @Override
        public String stringify() {
            // Returns the JSON literal "null" so stringify still gives valid JSON; every other
            // getter returns null.
            return "null";
        }

        @Override
        public Object getProperty(String propertyName) {
            // A property of a null value is treated as missing, so null is returned, never NULL
            // itself.
            return null;
        }

        @Override
        public <T> T getPropertyAs(String propertyName, Class<T> clazz) {
            return null;
        }

        @Override
        public <T> List<T> getPropertyAsListOf(String propertyName, Class<T> clazz) {
            return null;
        }

        @Override
        public <T> Map<String, T> getPropertyAsMapOf(String propertyName, Class<T> clazz) {
            return null;
        }
    };
}
