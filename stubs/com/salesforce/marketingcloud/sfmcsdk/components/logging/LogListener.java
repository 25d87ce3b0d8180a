// Stand-in for the Salesforce Marketing Cloud SDK's log listener (not served).
package com.salesforce.marketingcloud.sfmcsdk.components.logging;

public interface LogListener {
    class AndroidLogger implements LogListener {
    }
}
