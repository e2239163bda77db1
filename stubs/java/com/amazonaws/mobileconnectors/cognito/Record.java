// Stand-in for the AWS SDK's Cognito Sync Record: a key/value entry that a sync brought from the service. With
// no sync service here a sync never brings any, so nothing creates one.
package com.amazonaws.mobileconnectors.cognito;

public class Record {
}
