/*
 * An empty model type that declares no fields, constructors or methods.
 */
package com.gardaria.gourmia.model;

public class Timer {

}
