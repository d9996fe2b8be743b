// Stand-in for the billing helper's result: a store response code (0 is success) and a message.
package com.torderen.tool.iapgooglev3;

public class IabResult {
    private final int response;
    private final String message;

    IabResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == IabHelper.RESPONSE_OK;
    }

    @Override
    public String toString() {
        return "IabResult: " + message + " (response: " + response + ")";
    }
}
