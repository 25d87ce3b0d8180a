// Stand-in for the Salesforce Marketing Cloud SDK's log level (not served).
package com.salesforce.marketingcloud.sfmcsdk.components.logging;

public enum LogLevel {
    DEBUG
}
