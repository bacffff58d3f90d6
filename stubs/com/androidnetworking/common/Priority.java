/*
 * Stand-in of Fast Android Networking's request priority (com.androidnetworking is not served).
 */
package com.androidnetworking.common;

public enum Priority {
    LOW, MEDIUM, HIGH, IMMEDIATE
}
