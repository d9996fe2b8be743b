// Stand-in for the Facebook SDK's graph request method.
package com.facebook;

public enum HttpMethod {
    GET
}
