/*
 * Declares an empty public class with no fields or methods.
 */
package com.orange.labs.mobilecarbonalyser;

public class DataBindingInfo {}
