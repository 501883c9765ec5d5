// Stand-in for AgentWeb's DefaultWebClient (not served by any registry): only the page-opening choice MainActivity names.
package com.just.agentweb;

public class DefaultWebClient {
    public enum OpenOtherPageWays {DERECT}
}
