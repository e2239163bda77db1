// Stand-in for the AWS SDK's Cognito Sync DataStorageException: a dataset could not be read or written.
package com.amazonaws.mobileconnectors.cognito.exceptions;

public class DataStorageException extends RuntimeException {

    public DataStorageException(String message) {
        super(message);
    }
}
