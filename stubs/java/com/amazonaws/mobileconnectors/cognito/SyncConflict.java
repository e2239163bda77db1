// Stand-in for the AWS SDK's Cognito Sync SyncConflict: a record changed both on the device and remotely. With
// no sync service here no conflict ever arises, so nothing creates one.
package com.amazonaws.mobileconnectors.cognito;

public class SyncConflict {
}
